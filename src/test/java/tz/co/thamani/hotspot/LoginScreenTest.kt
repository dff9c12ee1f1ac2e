/*
 * Starts MainActivity with no stub server and checks that, without a stored session, the login
 * form comes first. It expects LOGIN and PASSWORD labels and a Sign in button that is shown but
 * disabled before anything is typed.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class LoginScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun noStoredSessionStartsAtLogin() {
        compose.waitForText("Sign in")
        compose.onNodeWithText("LOGIN").assertIsDisplayed()
        compose.onNodeWithText("PASSWORD").assertIsDisplayed()
        compose.onNodeWithText("Sign in").assertIsDisplayed().assertIsNotEnabled()
    }
}
