/*
 * Checks the Insights modes (revenue, sales, payments and the computed report) and the Live tab
 * against a stub server's world. Tests add sales or payments straight into the world, launch, sign
 * in as the operator, and compare what is shown with totals recomputed from the same world.
 * Records added after the screen loads are only expected to appear after a tab switch or, on Live,
 * after polling. tzs formats amounts the way the screens show them. tap only matches clickable
 * nodes, so a label that also appears as plain text is not picked.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import tz.co.thamani.hotspot.stubs.World
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.Locale

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class InsightsTest {
    @get:Rule
    val compose = appComposeRule()
    private val server = startServer()
    private val w = server.world

    @After
    fun stop() = server.close()

    @Test
    fun revenueShowsTotalsChartAndDevicesPerGrouping() {
        // A hostel sale 40 days back, which shows under the default grouping and YEAR but drops
        // out under DAY's 14 days.
        sell(packageId = 33, tzs = 5000.0, phone = "255700000999", at = LocalDateTime.now().minusDays(40))
        launchApp()
        compose.signIn(OPERATOR)
        openInsights()
        compose.waitForText("Hostel AP")
        val month = YearMonth.now().toString()
        assertTrue(shown("1,000")) // today: the MPESA sale and the seller's cash sale
        // The month and year totals are recomputed from the world, so they hold whether or not the
        // 40-day-old sale falls in the current month or year.
        assertTrue(shown(tzs(w.sales.filter { it.paidAt.startsWith(month) }.sumOf { it.amountTzs })))
        assertTrue(shown(tzs(w.sales.filter { it.paidAt.startsWith(month.take(4)) }.sumOf { it.amountTzs })))
        assertTrue(shown("cash") && shown("gateway + cash"))
        // Device lines read amount · number of sales; 5,000 · 1 is the hostel sale added above.
        assertTrue(shown("2,500 · 4") && shown("5,000 · 1"))
        tap("DAY") // 14 days: the 40-day-old sale drops out
        compose.waitForText("2,500 · 4")
        assertFalse(shown("Hostel AP"))
        tap("YEAR")
        compose.waitForText("5,000 · 1")
    }

    @Test
    fun salesListsRowsAndMonthTotalAndShowsANewSale() {
        launchApp()
        compose.signIn(OPERATOR)
        openInsights("SALES")
        compose.waitForText("TZS · MONTH")
        val month = YearMonth.now().toString()
        // Re-reads the world on each call, so after the new sale its total includes it.
        fun monthTotal() = tzs(w.sales.filter { it.paidAt.startsWith(month) }.sumOf { it.amountTzs })
        assertTrue(shown(monthTotal()))
        assertTrue(shown("1 Hour · ${w.vouchers.first { it.soldBy == 4L }.code}"))
        // Four sales rows carry Kariakoo Router as the start of their line.
        assertEquals(4, compose.onAllNodesWithText("Kariakoo Router · ", substring = true).fetchSemanticsNodes().size)
        // The sale is written after the list loaded; switching to REVENUE and back makes the
        // screen load again and show it.
        val code = sell(packageId = 32, tzs = 1000.0, phone = "255788000555", at = LocalDateTime.now())
        tap("REVENUE"); compose.waitForText("MONEY IN")
        tap("SALES")
        compose.waitForText("1 Day · $code")
        assertTrue(shown(monthTotal()) && shown("Kariakoo Router · just now"))
    }

    @Test
    fun paymentsShowStatusPillsAndFilterByChip() {
        // A pending payment for package 32, so the PENDING chip has a row to show.
        w.payments += World.Payment(w.id(), 1, "ORD-PEND-1", 1000.0, "PENDING", "255744000444", 32, World.now())
        launchApp()
        compose.signIn(OPERATOR)
        openInsights("PAYMENTS")
        compose.waitForText("ORD-PEND-1")
        assertTrue(shown("ORD-FAIL-1") && shown("255711000333 · 1 Day · ", substring = true))
        assertEquals(4, count("SUCCESS")) // the chip and three pills
        tap("FAILED")
        compose.waitForText("ORD-FAIL-1")
        assertFalse(shown("ORD-PEND-1"))
        // After FAILED only the SUCCESS chip remains, while FAILED counts its chip and one pill.
        assertEquals(listOf(1, 2), listOf(count("SUCCESS"), count("FAILED")))
        tap("PENDING")
        compose.waitForText("ORD-PEND-1")
        assertFalse(shown("ORD-FAIL-1"))
        tap("EXPIRED")
        compose.waitForText("No payments for “EXPIRED”.")
    }

    @Test
    fun insightsReportComputesFindingsPeakPackagesDevicesAndCustomers() {
        // the repeat customer also buys at the hostel (another place) two days ago, through the now-offline AP
        sell(packageId = 33, tzs = 5000.0, phone = "255754000111", at = LocalDateTime.now().minusDays(2).withHour(10).withMinute(30))
        launchApp()
        compose.signIn(OPERATOR)
        openInsights("INSIGHTS")
        compose.waitForText("★ WHAT TO DO")
        assertTrue(shown("Bring Hostel AP back online") && shown("it sold TZS 5,000 in 7d", substring = true))
        assertTrue(shown("Follow up 1 failed payment"))
        assertTrue(shown("TZS 1,000 did not go through in 7d, mostly: Insufficient balance"))
        scrollTo("PEAK BUYING WINDOW")
        // The 10:30 sale added above falls inside the 09:00–11:00 window reported as the peak.
        assertTrue(shown("09:00–11:00") && shown("100% of sales"))
        scrollTo("1 Hour")
        assertTrue(shown("Hostel Week") && shown("3 sales"))
        scrollTo("WITH PHONE")
        assertTrue(shown("2,500 · 4") && shown("5,000 · 1") && shown("50%"))
        // 255754000111 bought through both devices, which makes it the one customer counted across
        // sites.
        assertTrue(shown("1 customers use more than one of your sites"))
        scrollTo("255765000222")
        assertTrue(shown("255754000111") && shown("4 visits") && shown("7,000"))
    }

    @Test
    fun liveListsSessionsAndFollowsThemByPolling() {
        launchApp()
        compose.signIn(OPERATOR)
        compose.onNodeWithContentDescription("Live").performClick()
        compose.waitForText("AA:BB:CC:00:11:22")
        assertTrue(shown("SESSIONS") && shown("1") && shown("10.5.50.23") && shown("25m") && shown("radius"))
        // The voucher column shows the code of the first seeded session.
        assertTrue(shown(w.online[0].voucher))
        // A session started three hours ago on a second device, added while the Live screen is
        // already open.
        w.online += World.OnlineSession(1, 101, "V77777", System.currentTimeMillis() - 3 * 3_600_000, "DE:AD:BE:EF:00:01",
            "10.5.50.40", "ruijie")
        // The longer timeout lets the screen pick up the new session on a later poll.
        compose.waitForText("DE:AD:BE:EF:00:01", timeoutMs = 20_000)
        assertTrue(shown("2") && shown("3h 0m") && shown("ruijie"))
        // Emptying the list must also reach the screen by polling, leaving the count at 0.
        w.online.clear()
        compose.waitForText("No active sessions.", timeoutMs = 20_000)
        assertTrue(shown("0"))
    }

    @Test
    fun operatorWithoutSalesSeesEmptyStates() {
        launchApp()
        compose.signIn("baraka@pwani.test")
        openInsights()
        compose.waitForText("BY DEVICE")
        assertFalse(shown("Beach Router") || shown("Kariakoo Router"))
        tap("SALES")
        compose.waitForText("No sales yet.")
        tap("PAYMENTS")
        compose.waitForText("No payments for “ALL”.")
        tap("INSIGHTS")
        compose.waitForText("REVENUE · 7d")
        assertFalse(shown("★ WHAT TO DO") || shown("PEAK BUYING WINDOW") || shown("TOP CUSTOMERS"))
        compose.onNodeWithContentDescription("Live").performClick()
        compose.waitForText("No active sessions.")
    }

    /** Records a sale of a fresh voucher of [packageId] as the server does when one is paid for; gives its code. */
    private fun sell(packageId: Long, tzs: Double, phone: String, at: LocalDateTime): String {
        // Picks an UNUSED voucher of the package that no user created, so seller-made codes are
        // left alone; first throws if none is left.
        val v = w.vouchers.first { it.packageId == packageId && it.status == "UNUSED" && it.createdBy == null }
        v.status = "ACTIVE"; v.soldTo = phone; v.firstUsedAt = World.stamp(at)
        // The sale has no seller (null) and MPESA as its gateway, and it is stamped at the given
        // time.
        w.sales += World.Sale(w.id(), 1, v.id, null, tzs, "MPESA", phone, World.stamp(at))
        return v.code
    }

    private fun openInsights(mode: String? = null) {
        compose.onNodeWithContentDescription("Insights").performClick()
        compose.waitForText("MONEY IN")
        // Without a mode the default Insights view stays selected.
        mode?.let { tap(it) }
    }

    /**
     * Exactly one clickable node with the label must exist, or the lookup fails.
     */
    private fun tap(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Requires exactly one scrollable node on screen.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    /**
     * Locale.US keeps comma grouping whatever the default locale, so 12345.6 becomes 12,346.
     */
    private fun tzs(x: Double) = String.format(Locale.US, "%,.0f", x)
}
