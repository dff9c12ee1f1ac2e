package tz.co.thamani.hotspot

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The start command (README): starts the replacement server (stubs/), stores its URL as the app's base URL,
 * launches MainActivity under Robolectric, the app's host here, and prints what the screen shows as its
 * semantics tree.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = appComposeRule()

    @Test
    fun start() {
        startServer().use {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.mainClock.advanceTimeBy(2000) // past the splash
                compose.waitForIdle()
                println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
            }
        }
    }
}
