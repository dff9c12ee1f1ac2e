/*
 * Covers the package and seller management screens reached from the More tab, against a stub
 * server whose world each test seeds and later inspects. The operator creates, edits and archives
 * packages and manages sellers, while the seller account is checked for the read-only views it
 * gets. field addresses text fields by index in tree order. tap scrolls the scrollable container
 * that holds a label before clicking it. sellerToken and status call the server's API over HTTP to
 * stand for the seller's other phone, so tests can see which sessions survive a change.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class PackagesSellersTest {
    @get:Rule
    val compose = appComposeRule()
    private val server = startServer()

    @After
    fun stop() = server.close()

    /**
     * A getter, so each read finds seller 4 in the current world and sees the server's changes.
     */
    private val juma get() = server.world.users.first { it.id == 4L }

    @Test
    fun packagesListFiltersByChipAndSellerOnlyReads() {
        launchApp()
        compose.signIn(OPERATOR)
        open("Packages", "1 Hour")
        compose.onNodeWithText("1h  ·  shared  ·  stock 8").assertExists()
        // Nothing is archived at the start, so the ARCHIVED chip shows the empty state.
        compose.onNodeWithText("ARCHIVED").performClick()
        compose.waitForText("No packages here.")
        compose.onNodeWithText("ALL").performClick()
        compose.waitForText("Hostel Week")
        compose.onNodeWithText("prices/limits are editable here; archived codes keep working to expiry").assertExists()
        // Signing out through the More hub lets the same launch sign in again as the seller.
        signOut()
        compose.signIn(SELLER, SELLER_PASSWORD)
        open("Packages", "1 Hour")
        compose.waitForText("prices are portal-only — the app reads price_tzs")
        // The seller gets neither a New button nor status chips.
        assertTrue(compose.onAllNodesWithText("New").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("ARCHIVED").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("1 Day").performClick()
        // Waiting for idle first, so that any sheet the tap could open would already be on screen
        // when its absence is asserted.
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Edit package").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun createPackageNeedsNamePriceAndMinutes() {
        launchApp()
        compose.signIn(OPERATOR)
        open("Packages", "1 Hour")
        compose.onNodeWithText("New").performClick()
        compose.waitForText("New package")
        val create = compose.onNodeWithText("Create package")
        create.assertIsNotEnabled()
        // Name and price alone leave Create disabled; it enables only once minutes go into field
        // 2.
        listOf("Weekend", "3000").forEachIndexed { i, v -> field(i).performTextInput(v) }
        create.assertIsNotEnabled()
        field(2).performTextInput("2880")
        create.assertIsEnabled()
        field(3).performTextInput("1M/1M")
        field(4).performTextInput("500")
        // Locks the package to the Hostel AP device, stored as device id 102.
        tap("Hostel AP")
        tap("Create package")
        // the name field holds "Weekend" too: wait for the list row the reload brings
        compose.waitForText("2 days  ·  1M/1M  ·  500MB  ·  locked · Hostel AP  ·  stock 0")
        compose.onNodeWithText("Weekend").assertExists()
        val p = server.world.packages.first { it.name == "Weekend" }
        // The package keeps the minutes as typed, 2880, which the list line shows as 2 days (2880
        // / 1440).
        assertEquals(listOf(1L, 3000.0, 2880, 102L), listOf(p.operatorId, p.priceTzs, p.durationMinutes, p.deviceId))
    }

    @Test
    fun editedPriceAndDurationShowInTheList() {
        launchApp()
        compose.signIn(OPERATOR)
        open("Packages", "1 Hour")
        compose.onNodeWithText("1 Day").performClick()
        compose.waitForText("Edit package")
        // Field 1 is the price and field 2 the minutes; each is cleared first so the typed value
        // replaces the old one instead of being appended.
        field(1).performTextClearance(); field(1).performTextInput("1200")
        field(2).performTextClearance(); field(2).performTextInput("720")
        // An emptied rate-limit field stores the limit as null, checked below.
        field(3).performTextClearance()
        tap("Save package")
        compose.waitForText("1,200")
        // 720 minutes show as 12h.
        compose.onNodeWithText("12h  ·  shared  ·  stock 4").assertExists()
        assertEquals(null, server.world.packages.first { it.id == 32L }.rateLimit)
    }

    @Test
    fun archiveAndUnarchiveMoveAPackageBetweenChips() {
        launchApp()
        compose.signIn(OPERATOR)
        open("Packages", "1 Hour")
        compose.onNodeWithText("Hostel Week").performClick()
        tap("Archive · remove from sale")
        // Archived packages leave the default list, so the wait ends when no Hostel Week node
        // remains.
        compose.waitUntilShown { compose.onAllNodesWithText("Hostel Week").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.world.packages.first { it.id == 33L }.archived)
        compose.onNodeWithText("ARCHIVED").performClick()
        compose.waitForText("Hostel Week")
        compose.onNodeWithText("Hostel Week").performClick()
        tap("Unarchive · put back on sale")
        // Unarchiving empties the ARCHIVED list again.
        compose.waitForText("No packages here.")
        compose.onNodeWithText("ACTIVE").performClick()
        compose.waitForText("Hostel Week")
        assertFalse(server.world.packages.first { it.id == 33L }.archived)
    }

    @Test
    fun sellersListShowsOwedCommissionStockAndSales() {
        juma.apply { salesMode = "BOTH"; stockLimit = 50 }
        // A cash sale by seller 4 dated two months back, outside the current month.
        server.world.sales += World.Sale(server.world.id(), 1, server.world.vouchers.last().id, 4, 1000.0, "CASH", "",
            World.stamp(LocalDateTime.now().minusMonths(2)))
        launchApp()
        compose.signIn(OPERATOR)
        open("Sellers", "TZS COMMISSION OWED")
        compose.onNodeWithText("1 sellers · tap to manage").assertExists()
        // Each text must appear on some node, and the assertion message names the missing one.
        for (t in listOf("Juma Seller", "10%  ", "BOTH", "255712000004  ·  stock 2/50", "2", "500", "150")) {
            assertTrue(t, compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty())
        }
        signOut()
        // An operator with no sellers of their own gets the empty state.
        compose.signIn("baraka@pwani.test")
        open("Sellers")
        compose.waitForText("No sellers yet.\nCreate your first below.")
    }

    @Test
    fun createdSellerIsListedAndSignsIn() {
        launchApp()
        compose.signIn(OPERATOR)
        open("Sellers", "Juma Seller")
        compose.onNodeWithText("New").performClick()
        compose.waitForText("New seller")
        val create = compose.onNodeWithText("Create seller")
        // Fields in tree order: name, login, phone, password; abc12 is five characters and keeps
        // Create disabled.
        listOf("Neema Seller", "neema@mwanga.test", "255713000111", "abc12").forEachIndexed { i, v -> field(i).performTextInput(v) }
        create.assertIsNotEnabled()
        // Appending 3 turns abc12 into abc123, six characters, which enables Create.
        field(3).performTextInput("3")
        create.assertIsEnabled()
        field(4).performTextInput("12")
        compose.onNodeWithText("GENERATE").performClick()
        field(5).performTextInput("40")
        tap("Hostel AP")
        tap("Create seller")
        compose.waitForText("255713000111  ·  stock 0/40")
        compose.onNodeWithText("Neema Seller").assertExists()
        val s = server.world.users.first { it.login == "neema@mwanga.test" }
        // Commission 12 is stored as 12.0, the role is SALES, and Hostel AP is the only device.
        assertEquals(listOf<Any?>("SALES", 12.0, listOf(102L)), listOf(s.role, s.commissionPct, s.deviceIds))
        signOut()
        // The new account signs in with the six-character password typed above.
        compose.signIn("neema@mwanga.test", "abc123")
    }

    @Test
    fun editSellerChangesTermsAndSuspends() {
        // Taken before the edit, so the final status call shows whether this other session
        // survives the suspension.
        val token = sellerToken()
        launchApp()
        compose.signIn(OPERATOR)
        open("Sellers", "Juma Seller")
        compose.onNodeWithText("Juma Seller").performClick()
        compose.waitForText("Manage seller")
        val commission = field(0)
        commission.performTextClearance(); commission.performTextInput("15")
        // Clicks the last node with BOTH in tree order.
        compose.onAllNodesWithText("BOTH").onLast().performClick()
        field(1).performTextInput("20")
        tap("Kariakoo Router")
        // Scrolls the sheet to its only toggle, the one that suspends the seller, before clicking
        // it.
        sheetScroll(isToggleable())
        compose.onNode(isToggleable()).performClick()
        tap("Save changes")
        compose.waitForText("  SUSPENDED")
        for (t in listOf("15%  ", "BOTH", "255712000004  ·  stock 2/20")) compose.onNodeWithText(t).assertExists()
        assertEquals(listOf(101L), juma.deviceIds)
        // The seller's other session is refused with HTTP 401 after the suspension.
        assertEquals(401, status(token))
    }

    @Test
    fun resetPasswordReplacesTheOldOneAndShortIsRefused() {
        juma.commissionPct = 12.5
        launchApp()
        compose.signIn(OPERATOR)
        open("Sellers", "Juma Seller")
        compose.onNodeWithText("Juma Seller").performClick()
        compose.waitForText("Manage seller")
        // Field 1 on this sheet is the new password.
        val password = field(1)
        password.performTextInput("abc")
        tap("Save changes")
        // abc has three characters and is refused against the six-character minimum.
        compose.waitForText("• Password must be at least 6 characters.")
        // Typing appends, so the field now holds abcdefgh.
        password.performTextInput("defgh")
        tap("Save changes")
        compose.waitUntilShown { compose.onAllNodesWithText("Manage seller").fetchSemanticsNodes().isEmpty() }
        // Saving a new password leaves the commission as it was.
        assertEquals(12.5, juma.commissionPct)
        signOut()
        // After sign-out field 0 is the login and field 1 the password.
        field(0).performTextInput(SELLER); field(1).performTextInput(SELLER_PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("• Wrong login or password.")
        field(1).performTextClearance(); field(1).performTextInput("abcdefgh")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntilShown { compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("More").assertExists()
    }

    @Test
    fun signOutSellerDevicesRevokesOnlyTheSellersSessions() {
        // the seller signs in on their phone (this app stands in for it) and on another one
        launchApp().use { compose.signIn(SELLER, SELLER_PASSWORD) }
        // The token the app stored for the seller's first session, kept so it can be put back
        // later.
        val phone = Session(appContext()).token!!
        // A second seller session, made directly against the API.
        sellerToken()
        Session(appContext()).clear()
        launchApp().use {
            compose.signIn(OPERATOR)
            open("Sellers", "Juma Seller")
            compose.onNodeWithText("Juma Seller").performClick()
            tap("Sign out all their devices")
            compose.waitForText("✓ Signed out 2 session(s)")
            // The operator's own session is not logged out; only the seller-devices request was
            // made.
            assertTrue("logout" !in server.requests && "logout_seller_devices" in server.requests)
            // The values of the tokens map are user ids; only the operator's session, user 2,
            // remains.
            assertEquals(listOf(2L), server.world.tokens.values.toList())
        }
        // the seller's stored session is refused on its next request
        Session(appContext()).token = phone
        // Putting the revoked token back makes the launch use it; the app ends at Sign in and no
        // longer counts as signed in.
        launchApp().use { compose.waitForText("Sign in") }
        assertFalse(Session(appContext()).isSignedIn)
    }

    /**
     * The index is the position among editable text nodes in tree order.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** Opens the More tab and the hub row [row]. */
    private fun open(row: String, until: String? = null) {
        compose.onNodeWithContentDescription("More").performClick()
        // Waits until a scrollable list exists, then scrolls the first one to the row before
        // clicking it.
        compose.waitUntilShown { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(row))
        compose.onNodeWithText(row).performClick()
        until?.let { compose.waitForText(it) }
    }

    /** Scrolls the open sheet to [text] and taps it. */
    private fun tap(text: String) {
        sheetScroll(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Targets the one vertically scrollable container that has a matching descendant, so a sheet's
     * content is scrolled and not the list behind it; two such containers fail the lookup.
     */
    private fun sheetScroll(to: SemanticsMatcher) =
        compose.onNode(keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyDescendant(to)).performScrollToNode(to)

    private fun signOut() {
        // Back leaves the current sub-screen so that the More hub with its Sign out row can be
        // reached.
        compose.onNodeWithContentDescription("Back").performClick()
        open("Sign out")
        compose.waitForText("Sign in")
    }

    /** A session of the seller on another phone (signed in there), its token. */
    private fun sellerToken(): String = URL("${server.url}/api/v1/").openConnection().let { it as HttpURLConnection }.run {
        // POSTs a form body with the login action and the seller's credentials, then returns the
        // token field of the JSON reply.
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write("action=login&login=$SELLER&password=$SELLER_PASSWORD".toByteArray()) }
        org.json.JSONObject(inputStream.reader().readText()).getString("token")
    }

    /**
     * GETs the me query with the token as a Bearer header and returns only the HTTP status code.
     */
    private fun status(token: String): Int = (URL("${server.url}/api/v1/?q=me").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer $token") }.responseCode
}
