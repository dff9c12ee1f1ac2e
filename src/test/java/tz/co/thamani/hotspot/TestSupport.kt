package tz.co.thamani.hotspot

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.stubs.ApiServer
import tz.co.thamani.hotspot.stubs.FakeAndroidKeyStore
import tz.co.thamani.hotspot.stubs.World

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Starts the replacement server and points the app at it through its own setting, as the start command does. */
fun startServer(): ApiServer {
    FakeAndroidKeyStore.install()
    return ApiServer().also { Session(appContext()).baseUrl = it.url }
}

/**
 * Waits until [text] shows, advancing the compose clock (the splash holds for 1.1 s of it) while the app's
 * requests run on their own threads, then lets animations settle.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntilShown(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Seeded sign-ins (stubs/World.kt). */
const val OPERATOR = "amina@mwanga.test"
const val SELLER = "juma@mwanga.test"
const val SELLER_PASSWORD = "juma4567"
const val ADMIN = "admin@platform.test"

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Signs in through the login screen, as a user does, and waits for the shell's Home tab. */
fun ComposeTestRule.signIn(login: String, password: String = World.PASSWORD) {
    waitForText("Sign in")
    onAllNodes(hasSetTextAction())[0].performTextInput(login)
    onAllNodes(hasSetTextAction())[1].performTextInput(password)
    onNodeWithText("Sign in").performClick()
    waitUntilShown { onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
}

/** Like [waitForText], for any condition. */
fun ComposeTestRule.waitUntilShown(timeoutMs: Long = 10_000, shown: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!shown()) {
        check(System.currentTimeMillis() < end) { "the screen never showed what was awaited" }
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
    mainClock.advanceTimeBy(1000)
}
