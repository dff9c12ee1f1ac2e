package tz.co.thamani.hotspot

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import tz.co.thamani.hotspot.data.Session

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startServer()

    @After
    fun stop() = server.close()

    @Test
    fun signInReachesHome() {
        launchApp()
        compose.signIn(OPERATOR)
        compose.onNodeWithContentDescription("Home").assertExists()
        assertEquals(1, server.world.tokens.size)
    }

    @Test
    fun wrongPasswordShowsServerMessageAndBlankFieldsDisable() {
        launchApp()
        compose.waitForText("Sign in")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(OPERATOR)
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("nope")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("• Wrong login or password.")
        assertFalse(Session(appContext()).isSignedIn)
    }
}
