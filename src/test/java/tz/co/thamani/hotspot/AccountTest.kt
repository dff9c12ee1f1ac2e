/*
 * Robolectric Compose UI tests drive the Billing, Support, Activity, Usage and Operators screens
 * against a stub server. The server's in-memory `world` seeds the data and records what the app
 * sends. Most tests launch the app, sign in as a role and open a row of the More hub through
 * `open`/`openRow`, then assert on text nodes. Several expected figures are derived from `world`
 * so they follow the seed. Some tests change `world` mid-test (mark payments paid, cut SMS
 * credits, disable SMS) and then re-navigate so the screen fetches again. A test that needs a
 * second user closes the first launch with `use` and clears `Session` before signing in anew.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.stubs.World
import tz.co.thamani.hotspot.stubs.markCustomerPaymentPaid
import tz.co.thamani.hotspot.stubs.markInvoicePaid
import tz.co.thamani.hotspot.stubs.suspendForUnpaid
import java.text.DecimalFormat
import java.time.LocalDateTime
import java.time.YearMonth

/**
 * Pins SDK 35 and a 360×780 dp xhdpi screen, so which rows start on screen, and which need
 * `performScrollToNode` first, follows from this size.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class AccountTest {
    @get:Rule
    val compose = appComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and seed, closed
     * again in `stop`.
     */
    private val server = startServer()
    /**
     * A getter, so each read goes through `server.world` rather than a copy taken at construction.
     */
    private val world get() = server.world

    @After
    fun stop() = server.close()

    @Test
    fun billingShowsTheSuspensionMonthFeesAndInvoices() {
        // Suspends operator 1 for an unpaid invoice before the app loads, so Billing opens on the
        // suspension banner.
        world.suspendForUnpaid(1)
        open(OPERATOR, "Billing")
        // `YearMonth` prints as year-month, so the overdue invoice reads INV-<last month>-001 and
        // the older paid one INV-<two months back>-001.
        val m = YearMonth.now()
        compose.waitForText("⚠ SERVICE SUSPENDED")
        compose.onNodeWithText("Invoice INV-${m.minusMonths(1)}-001 is overdue. Pay it to restore service.").assertExists()
        compose.onNodeWithText("THIS MONTH · POSTPAID").assertExists()
        // Commission base: operator 1's non-cash sales whose `paidAt` string starts with this
        // month's year-month prefix.
        val collected = world.sales.filter { it.operatorId == 1L && it.gateway != "CASH" && it.paidAt.startsWith("$m") }.sumOf { it.amountTzs }
        // Expected postpaid total is 10,000 per device of operator 1 plus 5% of that base. For
        // example, 2 devices and 3,000 collected give 20,000 + 150 = 20,150, shown as "20,150".
        shows(tzs(10_000.0 * world.devices.count { it.operatorId == 1L } + collected * 0.05))
        // The due date is the 8th day of next month.
        compose.onNodeWithText("due ${m.plusMonths(1).atDay(8)}").assertExists()
        for (t in listOf("DEVICE FEE", "10,000", "COMMISSION", "5%", "UNPAID", "23,450")) shows(t)
        // Scrolls the first scrollable to the oldest invoice so the invoice rows are in the tree
        // before they are asserted.
        list().performScrollToNode(hasText("INV-${m.minusMonths(2)}-001"))
        compose.onNodeWithText("INV-${m.minusMonths(1)}-001").assertExists()
        compose.onNodeWithText("OVERDUE", substring = true).assertExists()
        compose.onNodeWithText("✓ PAID").assertExists()
    }

    @Test
    fun billingFollowsTheModeAndIsKeptPerOperator() {
        // `use` closes this first scenario before the admin launch below.
        launchApp().use {
            // This operator bills prepaid, so the screen shows a flat 15,000 and no commission or
            // suspension lines.
            compose.signIn("baraka@pwani.test")
            openRow("Billing")
            compose.waitForText("THIS MONTH · PREPAID")
            shows("15,000")
            assertTrue(compose.onAllNodesWithText("COMMISSION").fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodesWithText("⚠ SERVICE SUSPENDED").fetchSemanticsNodes().isEmpty())
            list().performScrollToNode(hasText("PREPAID:", substring = true))
        }
        // Clearing the stored session makes the next launch start at sign-in.
        Session(appContext()).clear()
        open(ADMIN, "Billing")
        // An admin has no billing of its own and gets this message with a Retry button.
        compose.waitForText("Billing is kept per operator.")
        compose.onNodeWithText("Retry").assertExists()
    }

    @Test
    fun payingAnInvoiceRestoresTheService() {
        world.suspendForUnpaid(1)
        open(OPERATOR, "Billing")
        compose.waitForText("⚠ SERVICE SUSPENDED")
        list().performScrollToNode(hasText("Pay now"))
        // Holds the world lock while tapping and waiting for the transient "sending prompt…" text.
        // Per the comment, the stub replies only after that, so the reply cannot replace the text
        // before it is seen.
        synchronized(world) { // the server answers once the prompt has been seen
            compose.onNodeWithText("Pay now").performClick()
            compose.waitForText("sending prompt…")
        }
        compose.waitForText("waiting for approval…")
        // Seven seconds of virtual time let the app poll. The payment is still PENDING, so the
        // screen keeps waiting.
        compose.mainClock.advanceTimeBy(7_000)
        compose.waitForText("waiting for approval…")
        val pay = world.invoicePayments.single()
        assertEquals("PENDING", pay.status)
        // Stops the clock so the transient "✓ PAID — service restored" text is caught before the
        // screen moves on; it is turned back on after.
        compose.mainClock.autoAdvance = false
        world.markInvoicePaid(pay.orderId)
        compose.waitForText("✓ PAID — service restored")
        compose.mainClock.autoAdvance = true
        compose.waitUntilShown { compose.onAllNodesWithText("⚠ SERVICE SUSPENDED").fetchSemanticsNodes().isEmpty() }
        // Two paid badges: the invoice already paid in the seed plus the one just settled.
        compose.waitUntilShown { compose.onAllNodesWithText("✓ PAID").fetchSemanticsNodes().size == 2 }
        assertFalse(world.users.first { it.login == OPERATOR }.serviceBlocked)
    }

    @Test
    fun lookupShowsPurchasesIgnoresBlankAndReportsUnknown() {
        open(OPERATOR, "Support")
        compose.waitForText("LOOKUP")
        // A search with the field still blank must not reach the server, which `server.requests`
        // confirms by its lack of a "customer" request.
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForIdle()
        assertFalse("customer" in server.requests)
        search("0754000111")
        compose.waitForText("PURCHASES")
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("2,000").assertExists()
        compose.onNodeWithText("1 Day").assertExists()
        compose.onAllNodesWithText("MPESA · SUCCESS · code V", substring = true)[0].assertExists()
        search("0799999999")
        // The local number 0799999999 is reported in the form 255799999999, with the leading 0
        // replaced by 255.
        compose.waitForText("• No purchases found for 255799999999.")
        assertTrue(compose.onAllNodesWithText("PURCHASES").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun resendSendsTheVoucherSmsUntilCreditsRunOut() {
        open(OPERATOR, "Support")
        search("0754000111")
        compose.waitForText("Resend SMS")
        compose.onAllNodesWithText("Resend SMS")[0].performClick()
        compose.waitForText("✓ SMS resent")
        // `smsOut` holds (recipient, text) pairs in send order.
        val (to, text) = world.smsOut.last()
        assertEquals("255754000111", to)
        assertTrue(world.vouchers.any { it.soldTo == to && it.code in text })
        // Searching another number clears the previous resend result.
        search("0765000222")
        compose.waitForText("CASH · SUCCESS · code", substring = true)
        assertTrue(compose.onAllNodesWithText("✓ SMS resent").fetchSemanticsNodes().isEmpty())
        // Sets the credits equal to the count already sent, leaving none, so the next resend fails
        // and `smsOut` stays at one entry.
        world.smsCredits = world.smsOut.size
        compose.onAllNodesWithText("Resend SMS")[0].performClick()
        compose.waitForText("✗ resend failed")
        assertEquals(1, world.smsOut.size)
    }

    @Test
    fun aSellerLooksUpAndResendsOnlyItsOwnSales() {
        // The one voucher that seller 4 sold to this number, so the seller's own lookup has
        // exactly one row.
        val v = world.vouchers.single { it.soldBy == 4L && it.soldTo == "255765000222" }
        launchApp().use {
            compose.signIn(SELLER, SELLER_PASSWORD)
            openRow("Support")
            search("0754000111")
            // This customer's purchases were sold by others, so the seller's lookup finds none.
            compose.waitForText("• No purchases found for 255754000111.")
            // The spaced form is accepted and matches 255765000222.
            search("0765 000 222")
            compose.waitForText("CASH · SUCCESS · code ${v.code}", substring = true)
            compose.onNodeWithText("Resend SMS").performClick()
            compose.waitForText("✓ SMS resent")
            assertEquals("255765000222" to "WiFi voucher ${v.code} · log in at http://login.wifi/login?username=${v.code}",
                world.smsOut.single())
        }
        // The operator then sees the seller's sale too.
        Session(appContext()).clear()
        open(OPERATOR, "Support")
        search("0765000222")
        compose.waitForText("CASH · SUCCESS · code ${v.code}", substring = true)
    }

    @Test
    fun pendingPaymentsAreRescuedOnceThePaymentLands() {
        open(OPERATOR, "Support")
        // Switches the Support screen to its PENDING tab, which at first lists no stuck payments.
        compose.waitForText("PENDING")
        compose.onNodeWithText("PENDING").performClick()
        compose.waitForText("No stuck payments.")
        // Builds a PENDING customer payment for the same phone, stamped `hoursAgo` hours before
        // now.
        fun pending(order: String, hoursAgo: Long) = World.Payment(world.id(), 1, order, 500.0, "PENDING", "255744000555", 31,
            World.stamp(LocalDateTime.now().minusHours(hoursAgo)))
        // The 72-hour payment falls outside the 48-hour window, so two of the three are counted.
        world.payments += listOf(pending("ORD-A", 1), pending("ORD-B", 2), pending("ORD-OLD", 72))
        // Going to LOOKUP and back to PENDING reloads the list after `world` changed.
        compose.onNodeWithText("LOOKUP").performClick()
        compose.onNodeWithText("PENDING").performClick()
        compose.waitForText("2 PENDING · last 48h")
        compose.onAllNodesWithText("0744•••555 · MPESA", substring = true)[0].assertExists()
        compose.onAllNodesWithText("Check now")[0].performClick()
        compose.waitForText("bado — no payment yet")
        world.markCustomerPaymentPaid("ORD-B")
        // `onNodeWithText` fails on more than one match, so this relies on exactly one "Check now"
        // being left after the first check.
        compose.onNodeWithText("Check now").performClick()
        compose.waitForText("✓ IMELIPWA — voucher granted")
        assertTrue(world.vouchers.any { it.soldTo == "255744000555" })
        compose.onNodeWithText("LOOKUP").performClick()
        compose.onNodeWithText("PENDING").performClick()
        // Only ORD-A is still pending after ORD-B was paid.
        compose.waitForText("1 PENDING · last 48h")
    }

    @Test
    fun smsBalanceShowsCreditsOrDisabled() {
        open(ADMIN, "Support")
        compose.waitForText("SMS")
        compose.onNodeWithText("SMS").performClick()
        compose.waitForText("SMS CREDIT")
        compose.onNodeWithText("500").assertExists()
        compose.onNodeWithText("AVAILABLE").assertExists()
        compose.onNodeWithText("gateway live · resend & send_sms cost one credit each").assertExists()
        // Disables SMS on the server; the tab is reopened so the screen fetches the new state.
        world.smsEnabled = false
        compose.onNodeWithText("LOOKUP").performClick()
        compose.onNodeWithText("SMS").performClick()
        compose.waitForText("DISABLED")
        compose.onNodeWithText("SMS is disabled for this platform").assertExists()
    }

    @Test
    fun activityListsSalesActivationsStockAndOfflineDevicesNewestFirst() {
        // The voucher of the first cash sale, whose code appears in both its Sale and Activated
        // rows.
        val cash = world.sales.first { it.gateway == "CASH" }.let { s -> world.vouchers.first { it.id == s.voucherId } }
        open(OPERATOR, "Activity")
        compose.waitForText("Sale · ${cash.code}")
        compose.onNodeWithText("1 Hour · Kariakoo Router · Juma Seller").assertExists()
        compose.onNodeWithText("Activated · ${cash.code}").assertExists()
        list().performScrollToNode(hasText("Hostel AP offline"))
        // Matches every Stock row plus the offline-device row.
        val rows = compose.onAllNodes(hasText("Stock ·", substring = true) or hasText("Hostel AP offline")).fetchSemanticsNodes()
        // Picks the row lowest on screen by its top bound and expects it to be the offline device,
        // last in the newest-first list.
        assertEquals("Hostel AP offline", rows.maxBy { it.boundsInRoot.top }.config[SemanticsProperties.Text][0].text)
        assertTrue(rows.size > 1)
    }

    @Test
    fun usageFollowsTheWindowOrShowsNoData() {
        launchApp().use {
            compose.signIn(OPERATOR)
            openRow("Usage")
            compose.waitForText("SIGHTINGS")
            // Totals for the default window; the 7d and 90d chips below change them to other
            // seeded values.
            for (t in listOf("810", "1.87 GB", "CATEGORIES", "Video")) compose.onNodeWithText(t).assertExists()
            list().performScrollToNode(hasText("YouTube"))
            compose.onNodeWithText("850.0 MB  ·  45.5%").assertExists()
            list().performScrollToNode(hasText("Kariakoo Router"))
            compose.onNodeWithText("DNS · MIKROTIK").assertExists()
            compose.onNodeWithText("7d").performClick()
            compose.waitForText("660")
            compose.onNodeWithText("1.27 GB").assertExists()
            compose.onNodeWithText("90d").performClick()
            compose.waitForText("2.07 GB")
        }
        Session(appContext()).clear()
        // This operator has a reporting device but no application data.
        open("baraka@pwani.test", "Usage")
        compose.waitForText("No application data in the last 30 days", substring = true)
        compose.onNodeWithText("REPORTING").assertExists()
        compose.onNodeWithText("Beach Router").assertExists()
        compose.onNodeWithText("NO DATA").assertExists()
    }

    @Test
    fun operatorsListsEachTenantWithDevicesAndLifetimeTotal() {
        open(ADMIN, "Operators")
        compose.waitForText("Mwanga WiFi")
        for (o in world.operators) {
            // Lifetime is the sum of every sale of that operator, formatted as the screen shows
            // it.
            val lifetime = tzs(world.sales.filter { it.operatorId == o.id }.sumOf { it.amountTzs })
            compose.onNodeWithText("${world.devices.count { it.operatorId == o.id }} devices · lifetime $lifetime").assertExists()
            compose.onNodeWithText("&operator=${o.id}").assertExists()
        }
        compose.onNodeWithText("Pwani Net").assertExists()
    }

    /**
     * Rounds to whole shillings with thousands separators. DecimalFormat rounds half-even by
     * default, so 1234.5 becomes "1,234" and 20150.0 becomes "20,150".
     */
    private fun tzs(x: Double) = DecimalFormat("#,##0").format(x)
    /**
     * Counts all matches, so text that appears more than once still passes; the text itself is the
     * failure message.
     */
    private fun shows(text: String) = assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
    /**
     * The first scrollable node is taken as the screen's list.
     */
    private fun list() = compose.onAllNodes(hasScrollAction())[0]

    /**
     * Unlike the `use` blocks, this launch is left open for the rest of the test.
     */
    private fun open(login: String, row: String) {
        launchApp()
        compose.signIn(login)
        openRow(row)
    }

    /** Opens the More tab and the hub row [row]. */
    private fun openRow(row: String) {
        compose.onNodeWithContentDescription("More").performClick()
        // Waits for the hub list to exist before scrolling it, since `list()` indexes the first
        // scrollable node.
        compose.waitUntilShown { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        list().performScrollToNode(hasText(row))
        compose.onNodeWithText(row).performClick()
    }

    private fun search(phone: String) {
        // `onNode` needs exactly one text field on screen, so this helper suits screens with a
        // single search field.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNodeWithContentDescription("Search").performClick()
    }
}
