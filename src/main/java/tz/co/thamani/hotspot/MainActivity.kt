package tz.co.thamani.hotspot

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.ui.theme.ThamaniTheme

/**
 * AppApi and AppRoot share this one Session instance; both are built again each time the activity
 * is created.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val session = Session(this)
        val api = AppApi(session)
        setContent {
            ThamaniTheme {
                AppRoot(session = session, api = api)
            }
        }
    }
}
