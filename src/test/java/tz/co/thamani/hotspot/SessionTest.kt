/*
 * Robolectric UI tests of sign-in and the stored session, driven through the real screens. Each
 * test gets its own server from startServer, which runs as the instance is built and is closed in
 * stop. launchApp starts MainActivity against that server. Each test then checks three things: the
 * screen, the server's World (mainly its token set) and a fresh Session read from the app context.
 * appComposeRule closes every launched activity after the test, so scenarios that are not closed
 * with use are still torn down.
 */
package tz.co.thamani.hotspot

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import tz.co.thamani.hotspot.stubs.World
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import tz.co.thamani.hotspot.data.Session

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class SessionTest {
    @get:Rule
    val compose = appComposeRule()
    /**
     * startServer also writes the server's URL into Session.baseUrl, so it has to run before any
     * launchApp in the test.
     */
    private val server = startServer()

    @After
    fun stop() = server.close()

    @Test
    fun signInReachesHome() {
        launchApp()
        compose.signIn(OPERATOR)
        compose.onNodeWithContentDescription("Home").assertExists()
        // Exactly one token exists, so the single sign-in created one token on the server.
        assertEquals(1, server.world.tokens.size)
    }

    @Test
    fun wrongPasswordShowsServerMessageAndBlankFieldsDisable() {
        launchApp()
        compose.waitForText("Sign in")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        // The login field is the first editable node and the password field is the second. With
        // only the login filled, the button must stay disabled.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(OPERATOR)
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("nope")
        compose.onNodeWithText("Sign in").performClick()
        // The bullet line is how the app shows the message the server sent with its refusal.
        compose.waitForText("• Wrong login or password.")
        // A refused sign-in must leave no session stored.
        assertFalse(Session(appContext()).isSignedIn)
    }

    @Test
    fun storedSessionRestoresAtStartOrFallsBack() {
        // Each use block closes its scenario, so the next launchApp starts a new activity that can
        // only rely on what Session stored.
        launchApp().use { compose.signIn(OPERATOR) }
        // a stored token goes straight into the shell
        launchApp().use { compose.waitUntilShown { hasTab("More") } }
        // a server that can't be reached falls back to the cached account
        server.close()
        // The server is closed here, so the app cannot reach it and must keep the cached account.
        launchApp().use { compose.waitUntilShown { hasTab("More") } }
        // an unauthorized answer clears the session and shows login
        startServer().use { fresh ->
            launchApp().use { compose.waitForText("Sign in") }
            assertFalse(Session(appContext()).isSignedIn)
            // The fresh server issued no token, so the app did not sign itself in again.
            assertTrue(fresh.world.tokens.isEmpty())
        }
    }

    @Test
    fun revokedTokenReturnsToLogin() {
        launchApp()
        compose.signIn(OPERATOR)
        // Clearing the server's tokens revokes the session; the next request, made by opening
        // Vouchers, is refused.
        server.world.tokens.clear()
        compose.onNodeWithContentDescription("Vouchers").performClick()
        compose.waitForText("Sign in")
        assertFalse(Session(appContext()).isSignedIn)
    }

    @Test
    fun signOutRevokesTheTokenAndShowsLogin() {
        launchApp()
        compose.signIn(OPERATOR)
        // The hub is scrolled to its Sign out row so that the click below finds that node on
        // screen.
        openMore("Sign out")
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in")
        assertTrue(server.world.tokens.isEmpty())
        assertFalse(Session(appContext()).isSignedIn)
    }

    @Test
    fun tabsFollowTheRoleAndBackReturnsHome() {
        launchApp().use { scenario ->
            compose.signIn(OPERATOR)
            assertEquals(listOf(true, true, true, true, true), Tab.entries.map { hasTab(it.label) })
            compose.onNodeWithContentDescription("Live").performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // This matches text only, not content descriptions. Once no "Live" text remains, the
            // Live screen has left even though the tab still exists.
            compose.waitUntilShown { compose.onAllNodesWithText("Live", substring = true).fetchSemanticsNodes().isEmpty() }
            openMore("Sign out")
            compose.onNodeWithText("Sign out").performClick()
            compose.signIn(SELLER, SELLER_PASSWORD)
            assertEquals(listOf(true, true, false, false, true), Tab.entries.map { hasTab(it.label) })
        }
    }

    @Test
    fun moreHubShowsTheRowsOfTheRole() {
        launchApp()
        compose.signIn(OPERATOR)
        openMore()
        compose.onNodeWithText("Amina Mwanga").assertExists()
        compose.onNodeWithText("Mwanga WiFi").assertExists()
        // performScrollToNode fails when no row matches. The loop therefore checks that every
        // operator row exists in the lazily built hub.
        for (row in listOf("Sites", "Devices", "Packages", "Sellers", "Billing", "Sign out")) hub().performScrollToNode(hasText(row))
        assertTrue(compose.onAllNodesWithText("Operators").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Sign out").performClick()
        compose.signIn(SELLER, SELLER_PASSWORD)
        openMore()
        compose.onNodeWithText("COMMISSION").assertExists()
        compose.onNodeWithText("devices: all operator devices").assertExists()
        hub().performScrollToNode(hasText("Sign out"))
        assertTrue(compose.onAllNodesWithText("Sellers").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Sign out").performClick()
        compose.signIn(ADMIN)
        openMore("Sign out")
        hub().performScrollToNode(hasText("Operators"))
    }

    @Test
    fun updateBannerShowsOnlyForANewerRelease() {
        // The first release must give no banner. The second, with a higher number and notes, must
        // show one on the next launch.
        server.world.release = World.Release("1.0.0", 1, "https://example.test/app-1.apk", null)
        launchApp().use {
            compose.signIn(OPERATOR)
            assertTrue(compose.onAllNodesWithText("Update now").fetchSemanticsNodes().isEmpty())
        }
        server.world.release = World.Release("1.1.0", 2, "https://example.test/app-2.apk", "Faster sync")
        launchApp().use {
            compose.waitForText("UPDATE AVAILABLE · v1.1.0")
            compose.onNodeWithText("Update now").performClick()
            // Robolectric records the activity the app started, which lets the test read the view
            // intent the app built for the release URL.
            val started = shadowOf(appContext() as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://example.test/app-2.apk", started.dataString)
        }
    }

    private fun hasTab(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
    /**
     * This takes the hub to be the first scrollable node on the More screen.
     */
    private fun hub() = compose.onAllNodes(hasScrollAction())[0]

    /** Opens the More tab, and scrolls its hub to [row] if one is named. */
    private fun openMore(row: String? = null) {
        compose.onNodeWithContentDescription("More").performClick()
        // The hub appears only after the More tab loads, so the test waits for a scrollable node
        // before scrolling.
        compose.waitUntilShown { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        row?.let { hub().performScrollToNode(hasText(it)) }
    }
}
