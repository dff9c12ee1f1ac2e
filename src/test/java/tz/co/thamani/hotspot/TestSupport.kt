package tz.co.thamani.hotspot

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.stubs.ApiServer
import tz.co.thamani.hotspot.stubs.FakeAndroidKeyStore

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Starts the replacement server and points the app at it through its own setting, as the start command does. */
fun startServer(): ApiServer {
    FakeAndroidKeyStore.install()
    return ApiServer().also { Session(appContext()).baseUrl = it.url }
}
