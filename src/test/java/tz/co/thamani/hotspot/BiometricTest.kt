/*
 * Tests the biometric app lock through Robolectric's biometric shadows. `sensor` sets whether
 * authentication is possible before launch, and the More screen's switch writes
 * `Session.biometricEnabled`. Moving the scenario to CREATED and back to RESUMED stands for
 * leaving and returning to the app. `ShadowBiometricPrompt` then decides each prompt's outcome.
 * Each second `launchApp` in a test reuses the session stored by the first, so it starts signed
 * in.
 */
package tz.co.thamani.hotspot

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import tz.co.thamani.hotspot.data.Session

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class BiometricTest {
    @get:Rule
    val compose = appComposeRule()
    private val server = startServer()

    @After
    fun stop() = server.close()

    /** The device's sensor (Robolectric's biometric shadow), available only where a test says so. */
    private fun sensor(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(appContext().getSystemService(BiometricManager::class.java)).apply {
            // Sets whether the manager reports that authentication is possible.
            setCanAuthenticate(available)
            // When available, reports weak biometrics or the device credential as the
            // authenticator; otherwise 0, no authenticator.
            setAuthenticatorType(if (available) BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 0)
        }

    /**
     * Idles Compose on each check so the prompt, launched after composition, can appear before
     * `getCurrentPrompt` is read.
     */
    private fun promptShown() = compose.waitUntilShown { compose.waitForIdle(); ShadowBiometricPrompt.getCurrentPrompt() != null }

    private fun openMore() {
        compose.onNodeWithContentDescription("More").performClick()
        compose.waitUntilShown { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun switchShowsOnlyWithASensorAndArmsTheLockInTheRunningApp() {
        sensor(available = false)
        launchApp().use {
            compose.signIn(OPERATOR)
            openMore()
            // Without a sensor, the More screen shows no BIOMETRIC UNLOCK switch.
            assertTrue(compose.onAllNodesWithText("BIOMETRIC UNLOCK").fetchSemanticsNodes().isEmpty())
        }
        sensor(available = true)
        // Still signed in from the first launch, so it only waits for the More tab.
        launchApp().use { scenario ->
            compose.waitUntilShown { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
            openMore()
            compose.onNodeWithText("BIOMETRIC UNLOCK").assertExists()
            // `onNode` expects the single toggleable on the screen, the unlock switch.
            compose.onNode(isToggleable()).performClick()
            assertTrue(Session(appContext()).biometricEnabled)
            // switched on, the next return from the background is locked until the prompt succeeds
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("LOCKED")
            promptShown()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitUntilShown { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
            openMore()
            compose.onNode(isToggleable()).performClick()
            // Tapping the switch again turns the lock off in `Session`.
            assertTrue(!Session(appContext()).biometricEnabled)
            // switched off, a return shows the shell at once
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            // With the lock off, the return shows no LOCKED screen.
            assertTrue(compose.onAllNodesWithText("LOCKED").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("BIOMETRIC UNLOCK").assertExists()
        }
    }

    @Test
    fun lockGuardsColdStartAndReturnUntilThePromptSucceeds() {
        sensor(available = true)
        launchApp().use {
            compose.signIn(OPERATOR) // a fresh sign-in is not locked
            // Written straight to `Session` so the next launch is a cold start with the lock on.
            Session(appContext()).biometricEnabled = true
        }
        launchApp().use { scenario ->
            compose.waitForText("LOCKED")
            compose.onNodeWithText("Unlock").assertExists()
            promptShown()
            // A failed prompt leaves the lock in place and offers "Try again", which opens a new
            // prompt.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
            compose.waitForText("Try again")
            compose.onNodeWithText("Try again").performClick()
            promptShown()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitUntilShown { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
            // leaving the foreground locks it again
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("LOCKED")
            // A new prompt is raised on return.
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        }
    }
}
