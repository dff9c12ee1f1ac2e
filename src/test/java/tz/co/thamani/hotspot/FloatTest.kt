/*
 * Tests the seller float flow. An agent settles by a mobile-money prompt, and an operator records
 * cash, writes off balances and sets agent and team limits. The stub server's `world` holds the
 * float ledger and limits, and changing it mid-test stands for the payment network answering.
 * Balance figures follow from the seed, where the agent sold 500 in cash with 10% commission,
 * leaving 450 owed. The `field` index follows the order of text fields on the current sheet.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.test.assertIsNotEnabled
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
import tz.co.thamani.hotspot.stubs.markSettlementPaid

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class FloatTest {
    @get:Rule
    val compose = appComposeRule()
    private val server = startServer()
    /**
     * Read fresh from `world` each time, so a limit set here before launch is the one the server
     * uses.
     */
    private val juma get() = server.world.users.first { it.login == SELLER }

    @After
    fun stop() = server.close()

    /**
     * Clears and types into the i-th text field on screen: in the agent sheet 0 is the amount, 1
     * the note, 2 the limit.
     */
    private fun field(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].run {
        performTextClearance(); performTextInput(text)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits until the first list holds [text] (it loads in parts) and scrolls to it. */
    private fun scrollTo(text: String) {
        compose.waitUntilShown {
            runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    /** Signs the operator in and opens More → Float. */
    private fun openTeamFloat() {
        launchApp()
        compose.signIn(OPERATOR)
        compose.onNodeWithContentDescription("More").performClick()
        scrollTo("Float")
        tap("Float")
        compose.waitForText("TZS OWED BY TEAM")
    }

    @Test
    fun agentSettlesByPromptOnlyOncePaid() {
        launchApp()
        compose.signIn(SELLER, SELLER_PASSWORD)
        scrollTo("Settle now")
        // 500 cash sold less 10% commission is 450 owed.
        compose.waitForText("450") // 500 cash sold less 10 % commission
        // "none" is the limit shown when no limit is set.
        compose.onNodeWithText("none").assertExists() // no limit
        tap("Settle now")
        compose.waitForText("Settle float")
        // The amount field is prefilled with the full balance.
        compose.onNode(hasSetTextAction() and hasText("450")).assertExists()
        field(0, "200")
        tap("Send prompt")
        compose.waitForText("waiting for approval…")
        // The mobile-money network answers unpaid: polls keep the sheet waiting.
        compose.mainClock.advanceTimeBy(10_000)
        // Waits for at least two status polls so the sheet's waiting state has lived through the
        // network's unpaid replies.
        compose.waitUntilShown { server.requests.count { it == "settle_status" } >= 2 }
        compose.onNodeWithText("waiting for approval…").assertExists()
        val order = server.world.floatLedger.single()
        assertEquals("PENDING" to 200.0, order.status to order.amountTzs)
        assertEquals("255712000004", order.phone) // a blank phone defaults to the agent's
        // Marks the order paid in the stub, so the next poll confirms the payment.
        server.world.markSettlementPaid(order.orderId)
        compose.waitForText("✓ Payment confirmed. Your float is settled.")
        tap("Done")
        // 450 − 200 settled leaves 250.
        compose.waitForText("250")
    }

    @Test
    fun blockedAgentPaysToReopenAndSheetNeedsAnAmount() {
        // A 300 limit against 450 owed blocks selling until 150 is paid.
        juma.floatLimitTzs = 300.0
        launchApp()
        compose.signIn(SELLER, SELLER_PASSWORD)
        scrollTo("Pay to reopen")
        compose.waitForText("⚠ Selling is blocked. Pay 150 to reopen (0 paid so far).")
        // Headroom is the limit minus what is owed: 300 − 450 = −150.
        compose.onNodeWithText("-150").assertExists() // headroom
        tap("Pay to reopen")
        compose.waitForText("Settle float")
        compose.onNode(hasSetTextAction() and hasText("150")).assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        // A blank or zero amount keeps Send prompt disabled, so no "settle_start" request is sent.
        compose.onNodeWithText("Send prompt").assertIsNotEnabled()
        field(0, "0")
        compose.onNodeWithText("Send prompt").assertIsNotEnabled()
        assertFalse("settle_start" in server.requests)
    }

    @Test
    fun teamFloatShowsOwedLimitAndOneRowPerAgent() {
        openTeamFloat()
        compose.onNodeWithText("team limit none · tap an agent to settle").assertExists()
        compose.onNodeWithText("Juma Seller").assertExists()
        compose.onNodeWithText("owed 450 · limit team").assertExists()
        // 450 appears twice: once as the team total and once as the agent row's balance.
        assertEquals(2, compose.onAllNodesWithText("450").fetchSemanticsNodes().size) // team owed, row balance
    }

    @Test
    fun recordCashThenWriteOffEmptiesTheTeam() {
        openTeamFloat()
        tap("Juma Seller")
        // Balance and owed both start at 450.
        compose.waitForText("balance 450 · owed 450")
        field(0, "200")
        field(1, "handed over at the market")
        tap("Record cash")
        compose.waitForText("250")
        tap("Juma Seller")
        // Recording 200 in cash drops the balance to 250; owed stays at 450.
        compose.waitForText("balance 250 · owed 450")
        field(0, "250")
        tap("Write off")
        // Writing off the remaining 250 clears the agent from the team list.
        compose.waitForText("No agents holding cash.")
        // The ledger holds the cash entry and then the write-off, in that order.
        assertEquals(listOf("CASH" to 200.0, "WRITEOFF" to 250.0), server.world.floatLedger.map { it.kind to it.amountTzs })
        assertEquals("handed over at the market", server.world.floatLedger[0].note)
    }

    @Test
    fun sellerSheetRefusesBadAmountsAndLimits() {
        openTeamFloat()
        tap("Juma Seller")
        compose.waitForText("balance 450 · owed 450")
        tap("Record cash")
        // An empty amount is refused on the client.
        compose.waitForText("• Enter a positive TZS amount.")
        field(0, "-5")
        // Any edit of the field clears the error.
        compose.onNodeWithText("• Enter a positive TZS amount.").assertDoesNotExist() // an edit clears it
        tap("Write off")
        compose.waitForText("• Enter a positive TZS amount.")
        tap("Save limit")
        compose.waitForText("• Enter a limit in TZS, or 0 to follow the team.")
        // None of the refused actions reached the server.
        assertTrue(server.requests.none { it in setOf("seller_settle_cash", "seller_writeoff", "set_seller_limit") })
    }

    @Test
    fun agentLimitShowsOnRowAndZeroFollowsTeam() {
        openTeamFloat()
        tap("Juma Seller")
        compose.waitForText("THIS AGENT'S LIMIT · 0 = follow team")
        // Field 2 is the agent's own limit.
        field(2, "300")
        tap("Save limit")
        compose.waitForText("owed 450 · limit 300")
        // With 450 owed over a 300 limit, the row shows BLOCKED.
        compose.onNodeWithText("BLOCKED  ").assertExists()
        tap("Juma Seller")
        compose.onNode(hasSetTextAction() and hasText("300")).assertExists()
        // Zero sets the agent back to the team limit, stored as 0.0.
        field(2, "0")
        tap("Save limit")
        compose.waitForText("owed 450 · limit team")
        assertEquals(0.0, juma.floatLimitTzs, 0.0)
    }

    @Test
    fun teamLimitShowsOnTheLine() {
        openTeamFloat()
        tap("Team limit")
        compose.waitForText("Team float limit")
        field(0, "1000")
        tap("Save")
        // The new limit shows with thousands separators, 1000 as "1,000".
        compose.waitForText("team limit 1,000 · tap an agent to settle")
        assertEquals(1000.0, server.world.operator(1).teamFloatLimitTzs, 0.0)
    }
}
