/*
 * Drives the home screen and the Vouchers tab against a stub server whose in-memory world each
 * test edits before launching and reads back afterwards. A test seeds users or records, launches
 * the app, signs in with a role, taps and waits for text, then compares on-screen figures with
 * totals recomputed from the same world. A session stored by one launch carries into the next
 * unless Session is cleared. That is how later launches in a test skip signing in, or switch role
 * after a clear. The private helpers find nodes by text, scroll the first scrollable container,
 * and read a statistic as the text that follows its label.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.stubs.World
import java.time.YearMonth

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class HomeVouchersTest {
    @get:Rule
    val compose = appComposeRule()
    /**
     * Each test instance builds its own server here, and stop closes it, so each test starts from
     * a fresh world.
     */
    private val server = startServer()
    /**
     * A getter, so every use reads the current world of this server.
     */
    private val world get() = server.world

    @After
    fun stop() = server.close()

    @Test
    fun operatorHomeShowsFiguresFromTheStateAndAccountAlerts() {
        // Operator 2 with payments off and five KYC days left should show the not-connected banner
        // and the verification countdown checked below.
        user(2).apply { paymentsReady = false; kycStatus = "NONE"; kycDaysLeft = 5 }
        // One pending payment, so the PENDING figure below is 1.
        world.payments += World.Payment(world.id(), 1, "ORD-P", 500.0, "PENDING", "255700000001", 31, World.now())
        launchApp().use {
            compose.signIn(OPERATOR)
            compose.waitForText("OPERATOR · TENANT 1")
            compose.onNodeWithText("PAYMENTS NOT CONNECTED").assertExists()
            compose.onNodeWithText("Verify within 5 days", substring = true).assertExists()
            // The expected month total is recomputed from sales whose paidAt string starts with
            // YearMonth's yyyy-MM form, so it follows whatever the world holds.
            val month = world.sales.filter { it.paidAt.startsWith(YearMonth.now().toString()) }.sumOf { it.amountTzs }
            assertEquals("1,000", stat("COLLECTIONS · TODAY"))
            assertEquals("%,.0f".format(month), stat("MONTH"))
            // The label carries the cash share: 500 * 100 divided by the month total, then
            // truncated by toInt. With a month of 1,500 that is 33.3, so the label reads CASH 33%.
            assertEquals("500", stat("CASH ${(500 * 100 / month).toInt()}%"))
            val devs = world.devicesOf(user(2))
            // Online over total devices of this operator only; the admin check below counts every
            // device in the world.
            assertEquals("${devs.count { it.online }}/${devs.size}", stat("DEVICES"))
            assertEquals("2", stat("ACTIVATED"))
            assertEquals("1", stat("PENDING"))
            assertEquals("${world.vouchersOf(user(2)).size}", stat("VOUCHERS"))
        }
        // Dropping the stored session sends the next launch back to sign-in, so it can sign in as
        // a different role.
        Session(appContext()).clear()
        launchApp().use {
            compose.signIn(ADMIN)
            compose.waitForText("ADMIN · PLATFORM")
            assertEquals("${world.devices.count { it.online }}/${world.devices.size}", stat("DEVICES"))
            // The payments banner follows operator 2's payment state and does not appear on the
            // admin home.
            assertTrue(none("PAYMENTS NOT CONNECTED"))
        }
    }

    @Test
    fun sellerHomeShowsSalesCommissionStockAndTheActionsItMayTake() {
        // A limit of 2 is filled by the two unsold codes this seller holds, which gives the
        // holding 2/2 line.
        user(4).stockLimit = 2
        launchApp().use {
            compose.signIn(SELLER, SELLER_PASSWORD)
            compose.waitForText("SALES · ID 4")
            assertEquals(listOf("500", "500", "1"), listOf(stat("SALES · TODAY"), stat("ALL TIME"), stat("COUNT")))
            assertEquals("10%", stat("COMMISSION · MONTH"))
            // The handover is cash minus commission: 500 − 10% of 500 = 450, matching the
            // breakdown line below.
            assertEquals("450", stat("HANDOVER · END OF DAY"))
            compose.onNodeWithText("cash 500 − commission 50").assertExists()
            scrollTo("holding 2/2 unsold codes")
            scrollTo("Sell a voucher")
            // This seller may sell but not generate until the second launch turns generation on.
            assertTrue(none("Generate stock"))
        }
        // Mode BOTH with generation allowed adds Generate stock, and a null commission removes the
        // commission figure.
        user(4).apply { salesMode = "BOTH"; canGenerate = true; commissionPct = null }
        // No signIn: the session stored by the first launch is reused.
        launchApp().use {
            compose.waitForText("SALES · ID 4")
            scrollTo("Generate stock")
            scrollTo("Sell a voucher")
            assertTrue(none("COMMISSION · MONTH"))
        }
    }

    @Test
    fun sellWithoutPhoneThenLinkTheBuyer() {
        launchApp()
        compose.signIn(OPERATOR)
        scrollTo("Sell vouchers")
        tap("Sell vouchers")
        compose.waitForText("1 Hour · 500")
        tap("1 Hour · 500")
        // Selling without a phone records the sale first and offers to link the buyer afterwards.
        tap("Sell · TZS 500")
        compose.waitForText("LINK BUYER PHONE")
        // single throws unless exactly one voucher is sold by user 2, so this also checks that the
        // sale made one code.
        val v = world.vouchers.single { it.soldBy == 2L }
        compose.onNodeWithText(v.code).assertExists()
        compose.onNodeWithText("http://login.wifi/login?username=${v.code}").assertExists()
        val sale = world.sales.last()
        // A phone-less sale is stored as CASH with an empty msisdn, and no SMS goes out yet.
        assertEquals(listOf(v.id, 500.0, "CASH", ""), listOf(sale.voucherId, sale.amountTzs, sale.gateway, sale.msisdn))
        assertTrue(world.smsOut.isEmpty())
        // The phone field is the last text field on the sheet.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("0712345678")
        tap("Link & send SMS")
        compose.waitForText("Linked to 0712345678 · SMS sent")
        // The local number is stored in 255 form: the leading 0 of 0712345678 becomes 255, giving
        // 255712345678.
        assertEquals("255712345678", v.soldTo)
        // smsOut holds pairs whose first element is the recipient.
        assertEquals("255712345678", world.smsOut.single().first)
    }

    @Test
    fun sellerSellsWithPhoneAndIsRefusedOnceSuspended() {
        launchApp().use {
            compose.signIn(SELLER, SELLER_PASSWORD)
            openSellSheet()
            // The spaces in 0712 345 678 do not matter; the number still ends up as 255712345678.
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("0712 345 678")
            tap("Sell · TZS 500")
            compose.waitForText("SMS sent to 255712345678")
            val v = world.vouchers.single { it.soldTo == "255712345678" }
            // The seller mints and sells the code in one step, so createdBy and soldBy are both 4.
            assertEquals(listOf(4L, 4L), listOf(v.createdBy, v.soldBy))
            assertEquals("255712345678", world.smsOut.single().first)
        }
        // The block is set in the world between launches and shows on the next launch, which
        // reuses the stored session.
        user(4).apply { serviceBlocked = true; blockedMessage = "Call the office before selling." }
        // The sale count before the refused attempt, used to show that nothing was recorded.
        val sold = world.sales.size
        launchApp().use {
            compose.waitForText("⚠ SERVICE SUSPENDED")
            openSellSheet()
            tap("Sell · TZS 500")
            compose.waitForText("• Call the office before selling.")
            assertEquals(sold, world.sales.size)
        }
    }

    @Test
    fun generateVouchersFromTheVouchersTab() {
        launchApp()
        compose.signIn(OPERATOR)
        // Tabs are reached by their content description.
        compose.onNodeWithContentDescription("Vouchers").performClick()
        compose.waitForText("Generate")
        tap("Generate")
        compose.waitForText("1 Day · 1,000")
        tap("1 Day · 1,000")
        // Replacement rather than input, so the quantity field holds exactly 3 and not 3 appended
        // to a default.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("3")
        tap("Generate 3 codes")
        compose.waitForText("3/3")
        // Three 1 Day codes at 1,000 each total 3,000.
        compose.onNodeWithText("3,000").assertExists()
        val made = world.vouchers.filter { it.createdBy == 2L }
        assertEquals(3, made.size)
        // Every new code belongs to package 32, is UNUSED and is not a demo code.
        made.forEach { assertEquals(listOf(32L, "UNUSED", false), listOf(it.packageId, it.status, it.isDemo)) }
        made.forEach { compose.onNodeWithText(it.code).assertExists() }
    }

    @Test
    fun stockLimitedSellerGetsFewerCodesThenARefusal() {
        // A limit of 3 against the two unsold codes the seller already holds leaves room for one,
        // as the sheet says.
        user(4).apply { salesMode = "BOTH"; canGenerate = true; stockLimit = 3 }
        launchApp()
        compose.signIn(SELLER, SELLER_PASSWORD)
        compose.waitForText("FLOAT · CASH TO HAND OVER")
        // Round 0 asks for more than the room left and is capped; round 1 asks once the limit is
        // full and is refused.
        repeat(2) { round ->
            scrollTo("Generate stock")
            tap("Generate stock")
            compose.waitForText("room for 1 more unsold codes")
            tap("1 Hour · 500")
            if (round == 0) {
                compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("2")
                tap("Generate 2 codes")
                // Asking for 2 with room for 1 makes 1, shown as 1/2.
                compose.waitForText("Capped by your stock limit: 1 of 2 made.")
                compose.onNodeWithText("1/2").assertExists()
                tap("Done")
            } else {
                tap("Generate 1 code")
                compose.waitForText("• Stock limit reached: you hold 3/3 unsold codes. Sell some first.")
            }
        }
        // Two codes held before plus one made equals the limit of 3; the refused round added none.
        assertEquals(3, world.vouchers.count { it.createdBy == 4L && it.status == "UNUSED" && it.soldBy == null })
    }

    @Test
    fun browseFilterSearchAndDrillIntoAPackage() {
        launchApp()
        compose.signIn(OPERATOR)
        compose.onNodeWithContentDescription("Vouchers").performClick()
        compose.waitForText("INVENTORY BY PACKAGE")
        compose.onNodeWithText("8 left · 11 total · unsold value 4,000").assertExists()
        scrollTo("18 CODES")
        // chip clicks the first node in tree order with this text, so the chip must come before
        // any row showing the same status word.
        chip("EXPIRED")
        compose.waitForText("2 CODES")
        world.vouchers.filter { it.status == "EXPIRED" }.forEach { compose.onNodeWithText(it.code).assertExists() }
        chip("BLOCKED")
        compose.waitForText("No vouchers match this filter.")
        chip("ALL")
        // The search text has spaces around it and is lower case, yet it still brings up the codes
        // of package 33, Hostel Week.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("  hostel ")
        val hostel = world.vouchers.filter { it.packageId == 33L }.map { it.code }
        // Searching hides the inventory summary; the wait ends once every hostel code is on
        // screen.
        compose.waitUntilShown { none("INVENTORY BY PACKAGE") && hostel.none { none(it) } }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        compose.waitForText("Hostel Week")
        tap("Hostel Week")
        compose.waitForText("package: Hostel Week")
        // Picking the package filters by package with the same result as the search: the summary
        // is hidden and all its codes are shown.
        compose.waitUntilShown { none("INVENTORY BY PACKAGE") && hostel.none { none(it) } }
        compose.onNodeWithText("2 CODES").assertDoesNotExist()
        tap("clear ✕")
        compose.waitForText("INVENTORY BY PACKAGE")
    }

    @Test
    fun blockThenUnblockAVoucher() {
        // The voucher object lives in the world, so its status changes when the server acts on it.
        val v = world.vouchers.first { it.packageId == 33L }
        launchApp()
        compose.signIn(OPERATOR)
        find(v.code)
        // Each pass finds the row by code and by v.status read afresh, so the second pass finds
        // the row in the state the first pass left it.
        for ((button, status) in listOf("Block" to "BLOCKED", "Unblock" to "UNUSED")) {
            compose.onNode(hasText(v.code) and hasText(v.status)).performClick()
            compose.waitForText(button)
            tap(button)
            // The wait needs a node holding both the code and the new status, because the old row
            // also holds the code.
            compose.waitUntilShown { compose.onAllNodes(hasText(v.code) and hasText(status)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(status, v.status)
        }
    }

    @Test
    fun refusedBlockKeepsTheListAndSellersCannotBlock() {
        val expired = world.vouchers.first { it.status == "EXPIRED" }
        launchApp().use {
            compose.signIn(OPERATOR)
            find(expired.code)
            compose.onNode(hasText(expired.code) and hasText("EXPIRED")).performClick()
            compose.waitForText("Block")
            tap("Block")
            // The refusal appears as a message, and the voucher stays EXPIRED in the world.
            compose.waitForText("• ⚠ Voucher ${expired.code} has expired; there is nothing to block.")
            assertEquals("EXPIRED", expired.status)
        }
        Session(appContext()).clear()
        launchApp().use {
            compose.signIn(SELLER, SELLER_PASSWORD)
            compose.onNodeWithContentDescription("Vouchers").performClick()
            compose.waitForText("INVENTORY BY PACKAGE")
            // The seller's Vouchers tab carries a note that a SALES user sees only its own codes.
            scrollTo("SALES sees only its own codes")
            val own = world.vouchers.first { it.createdBy == 4L }
            compose.onNode(hasText(own.code) and hasText(own.status)).performClick()
            // Tapping one of the seller's own codes shows a note instead of a Block button.
            compose.waitForText("Blocking is portal-only — sits outside this token.")
            assertTrue(none("Block"))
        }
    }

    /**
     * Throws if no user has the id.
     */
    private fun user(id: Long) = world.users.first { it.id == id }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun chip(text: String) = compose.onAllNodes(hasText(text))[0].performClick()
    /**
     * True when no node's text equals the given text exactly; hasText matches whole text by
     * default.
     */
    private fun none(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    /**
     * Waits until a scrollable list exists, then scrolls the first one until a node with the text
     * is composed.
     */
    private fun scrollTo(text: String) {
        compose.waitUntilShown { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text))
    }

    /** The text shown right after [label] (a StatColumn's or BigStat's value), scrolled into view. */
    private fun stat(label: String): String {
        scrollTo(label)
        // Collects every text node of the unmerged tree in tree order and returns the one after
        // the label's first occurrence. If the label is absent, indexOf gives -1 and the first
        // text on screen is returned.
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        return texts[texts.indexOf(label) + 1]
    }

    private fun openSellSheet() {
        compose.waitForText("FLOAT · CASH TO HAND OVER") // loads last and shifts the list: tap after it
        scrollTo("Sell a voucher")
        tap("Sell a voucher")
        compose.waitForText("1 Hour · 500")
        tap("1 Hour · 500")
    }

    /** Opens the Vouchers tab and searches for [code]. */
    private fun find(code: String) {
        compose.onNodeWithContentDescription("Vouchers").performClick()
        compose.waitForText("INVENTORY BY PACKAGE")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(code)
        // The search field itself holds the code, so more than one node with it means a list row
        // matched too.
        compose.waitUntilShown { none("INVENTORY BY PACKAGE") && compose.onAllNodes(hasText(code)).fetchSemanticsNodes().size > 1 }
    }
}
