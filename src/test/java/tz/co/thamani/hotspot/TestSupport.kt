package tz.co.thamani.hotspot

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.stubs.ApiServer
import tz.co.thamani.hotspot.stubs.FakeAndroidKeyStore
import tz.co.thamani.hotspot.stubs.World
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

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
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
    waitUntilShown(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Seeded sign-ins (stubs/World.kt). */
const val OPERATOR = "amina@mwanga.test"
const val SELLER = "juma@mwanga.test"
const val SELLER_PASSWORD = "juma4567"
const val ADMIN = "admin@platform.test"

private val opened = mutableListOf<ActivityScenario<MainActivity>>()

/** Launches the app; [appComposeRule] closes it after the test if the test has not. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { opened += it }

/**
 * The compose rule the app runs under. Its effects run on a StandardTestDispatcher, as they run on the main thread
 * under Android: code that resumes after the app's `withContext(Dispatchers.IO)` waits for the main thread instead
 * of recomposing on the IO worker. Each idle check (every wait, find and action) runs what is due on it.
 * After the test, every app the test launched is closed.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun appComposeRule(): ComposeTestRule {
    val effects = StandardTestDispatcher()
    val due = object : IdlingResource {
        override fun getName() = "app effects"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }
    val rule = createEmptyComposeRule(DispatcherOnly(effects))
    return object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description) = rule.apply(object : Statement() {
            override fun evaluate() {
                IdlingRegistry.getInstance().register(due)
                try {
                    base.evaluate()
                } finally {
                    opened.forEach { it.close() }
                    opened.clear()
                    shadowOf(Looper.getMainLooper()).idle() // applies what closing wrote, before the next test's rule starts
                    IdlingRegistry.getInstance().unregister(due)
                }
            }
        }, description)
    }
}

/** Signs in through the login screen, as a user does, and waits for the shell's Home tab. */
fun ComposeTestRule.signIn(login: String, password: String = World.PASSWORD) {
    waitForText("Sign in")
    onAllNodes(hasSetTextAction())[0].performTextInput(login)
    onAllNodes(hasSetTextAction())[1].performTextInput(password)
    onNodeWithText("Sign in").performClick()
    waitUntilShown { onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
}

/** Like [waitForText], for any condition. */
fun ComposeTestRule.waitUntilShown(timeoutMs: Long = 30_000, shown: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!shown()) {
        check(System.currentTimeMillis() < end) { "the screen never showed what was awaited" }
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
    mainClock.advanceTimeBy(1000)
}

/**
 * Names [dispatcher] as the compose rule's test dispatcher and adds nothing to the composition's context, whose own
 * interceptor dispatches through it. Passed as a plain context, the dispatcher would stay in the composition's
 * context beside that interceptor, and the app's `withContext(Dispatchers.IO)` would replace only one of the two:
 * its requests would run on the main thread.
 */
private class DispatcherOnly(private val dispatcher: TestDispatcher) : CoroutineContext {
    @Suppress("UNCHECKED_CAST")
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>) =
        if (key == ContinuationInterceptor) dispatcher as E else null
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R) = initial
    override fun plus(context: CoroutineContext) = context
    override fun minusKey(key: CoroutineContext.Key<*>) = this
}
