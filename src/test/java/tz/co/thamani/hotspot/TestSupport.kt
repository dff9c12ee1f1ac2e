package tz.co.thamani.hotspot

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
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

/**
 * Waits until [text] shows, advancing the compose clock (the splash holds for 1.1 s of it) while the app's
 * requests run on their own threads, then lets animations settle.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
    mainClock.advanceTimeBy(1000)
}
