/*
 * Tests the Devices list and device sheets against the stub server's `world`. `openDevices` signs
 * in and opens More → Devices, and `openSheet` taps a row and waits for its sheet. Each test then
 * acts and checks both the screen and what `world` recorded. Sheets are dismissed with `pressBack`
 * before another device is opened, and reopening a sheet shows the saved state.
 */
package tz.co.thamani.hotspot

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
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

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class DevicesTest {
    @get:Rule
    val compose = appComposeRule()
    private val server = startServer()

    @After
    fun stop() = server.close()

    /** Launches, signs in and opens More → Devices. */
    private fun openDevices(login: String = OPERATOR, password: String = World.PASSWORD) {
        launchApp()
        compose.signIn(login, password)
        compose.onNodeWithContentDescription("More").performClick()
        compose.waitForText("Devices")
        // Scrolls the first scrollable, the More hub, to the Devices row.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Devices"))
        compose.onNodeWithText("Devices").performClick()
        // ONLINE appears once the device list has loaded.
        compose.waitForText("ONLINE")
    }

    /** Taps the device row named [name] and waits for its sheet to show [shows]. */
    private fun openSheet(name: String, shows: String) {
        // Device rows render the name after two spaces, so the exact match needs them.
        compose.onNodeWithText("  $name").performClick()
        compose.waitForText(shows)
    }

    private fun scrollTo(text: String) = compose.onNodeWithText(text).performScrollTo()

    private fun pressBack() {
        // Back closes the open sheet; waiting for idle lets the list settle before the next tap.
        Espresso.pressBack()
        compose.waitForIdle()
    }

    @Test
    fun listShowsOnlineCountRowsCaptiveAndVitals() {
        openDevices()
        // One of the operator's two devices is online.
        compose.onNodeWithText("1/2").assertExists()
        compose.onNodeWithText("id 101  ·  MIKROTIK  ·  1 sessions").assertExists()
        compose.waitForText("portal SELLING  ·  Kariakoo WiFi  ·  checked", substring = true)
        compose.onNodeWithText("up 3d 4h  ·  cpu 12%  ·  ros 7.14.2  ·  agent 1.8.0").assertExists()
        compose.onNodeWithText("id 102  ·  OMADA  ·  last seen", substring = true).assertExists()
        compose.onNodeWithText("OFFLINE").assertExists()
        // Beach Router is not among this operator's devices and must not be listed.
        assertTrue(compose.onAllNodesWithText("  Beach Router").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("tap a device with actions to manage it").assertExists()
    }

    @Test
    fun sellerSeesDeviceStateOnly() {
        openDevices(SELLER, SELLER_PASSWORD)
        compose.onNodeWithText("device state only — no control actions").assertExists()
        compose.onNodeWithText("  Kariakoo Router").performClick()
        compose.waitForIdle()
        // A seller's tap opens no control sheet, so the Wi-Fi name field never shows.
        assertTrue(compose.onAllNodesWithText("WI-FI NAME").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun runJobQueuesItAndCloudManagedDeviceHasNone() {
        openDevices()
        openSheet("Kariakoo Router", "Push branded captive-portal pages")
        compose.onNodeWithText("Update the on-router agent").assertExists()
        compose.onNodeWithText("Push branded captive-portal pages").performClick()
        compose.waitForText("✓ Queued: PORTAL_PAGES")
        val job = server.world.deviceJobs.single()
        // The tap queued one job for device 101 of the PORTAL_PAGES kind.
        assertEquals(101L to "PORTAL_PAGES", job.deviceId to job.job)

        pressBack()
        // Hostel AP is cloud-managed, so its sheet has a notice instead of actions.
        openSheet("Hostel AP", "This device is cloud-managed — no on-device actions available here.")
        assertTrue(compose.onAllNodesWithText("Rebuild the allow-list").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun renameWifiSavesNewNameSkipsBlankAndShowsRefusal() {
        openDevices()
        openSheet("Kariakoo Router", "WI-FI NAME")
        compose.onNodeWithText("Rename Wi-Fi").performClick() // blank: nothing is sent
        compose.waitForIdle()
        assertFalse("set_ssid" in server.requests)

        // The first text field in the sheet is the Wi-Fi name.
        val field = compose.onAllNodes(hasSetTextAction()).onFirst()
        // 33 characters, one over the 32 allowed, so the server refuses and the name stays
        // unchanged.
        field.performTextInput("K".repeat(33))
        compose.onNodeWithText("Rename Wi-Fi").performClick()
        compose.waitForText("• A Wi-Fi name is 1 to 32 characters.")
        assertEquals("Kariakoo WiFi", server.world.wifiNetworks.first().name)

        field.performTextClearance()
        field.performTextInput("Kariakoo Free")
        compose.onNodeWithText("Rename Wi-Fi").performClick()
        compose.waitForText("✓ Saved — admin API still deferred")
        assertEquals("Kariakoo Free", server.world.wifiNetworks.first().name)

        // Reopening the sheet reloads the networks and shows the saved name.
        pressBack()
        openSheet("Kariakoo Router", "WI-FI NETWORKS")
        scrollTo("WI-FI NETWORKS")
        compose.waitForText("Kariakoo Free")
    }

    @Test
    fun portalModeIsSavedPerNetworkAndReloaded() {
        // With no portal binding, SELL is disabled and the sheet explains why.
        server.world.portalBound.clear()
        openDevices()
        openSheet("Kariakoo Router", "WI-FI NETWORKS")
        compose.waitForText("SELLING")
        compose.onNodeWithText("Kariakoo Staff").assertExists()
        scrollTo("SELL is disabled until the portal binding is learned (portal side: Sites → the site → Learn binding).")
        // The first OPEN chip belongs to the selling network; tapping it sets that network to
        // FREE.
        compose.onAllNodesWithText("OPEN")[0].performScrollTo().performClick()
        compose.waitForText("✓ set to FREE")
        compose.waitUntilShown { compose.onAllNodesWithText("SELLING").fetchSemanticsNodes().isEmpty() }
        // After the change, OPEN appears three times.
        assertEquals(3, compose.onAllNodesWithText("OPEN").fetchSemanticsNodes().size) // two chips and the state
        // Only the first network changed; the second was already DOWN.
        assertEquals(listOf("FREE", "DOWN"), server.world.wifiNetworks.map { it.mode })
    }

    @Test
    fun accessPointsEmptyUntilSyncThenListed() {
        // Marks every access point as not yet mirrored, so the list starts empty.
        server.world.accessPoints.forEach { it.mirrored = false } // the cloud has them; the mirror hasn't caught up
        openDevices()
        openSheet("Kariakoo Router", "ACCESS POINTS")
        scrollTo("Reyee is mirrored from Ruijie Cloud (~10 min).")
        compose.waitForText("No access points reported.")
        compose.onNodeWithText("Sync now").performClick()
        // Sync now sends "sync_aps", after which the access points are listed.
        compose.waitForText("Stall Row AP")
        scrollTo("Reyee is mirrored from Ruijie Cloud (~10 min).")
        compose.onNodeWithText("ADOPTED").assertExists()
        // The client count is rendered after two spaces.
        compose.onNodeWithText("  7 cl").assertExists()
        compose.onNodeWithText("RAP2200 · RUIJIE · 10.5.50.11").assertExists()
        compose.onNodeWithText("G1QH4CX002").assertExists() // no name: the serial
        assertTrue("sync_aps" in server.requests)
    }
}
