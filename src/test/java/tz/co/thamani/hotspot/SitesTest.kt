/*
 * Robolectric UI tests of the Sites screens, which are reached through the More hub. Each test
 * first edits the server's World directly: adding devices, removing places, or setting IPs and
 * traffic. It then launches the app, so the first load already sees that state. After acting, a
 * test checks both the screen and the World. In the seed, place 11 is Kariakoo Market and place 12
 * is Mlimani Hostel; device 101 is Kariakoo Router and device 102 stands at place 12.
 */
package tz.co.thamani.hotspot

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tz.co.thamani.hotspot.stubs.WifiNet
import tz.co.thamani.hotspot.stubs.World

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
class SitesTest {
    @get:Rule
    val compose = appComposeRule()
    private val server = startServer()
    /**
     * The getter reads server.world on every access, so each test sees the state its own server
     * holds.
     */
    private val world get() = server.world

    @After
    fun stop() = server.close()

    @Test
    fun sitesListShowsTheOperatorsPlacesWithCountsMixAndConflict() {
        // This adds a second device, running its own portal, at Kariakoo, which gives the site a
        // conflict and a two-vendor mix.
        addReyeePortalAtKariakoo()
        openSites()
        compose.onNodeWithText("Kariakoo Market").assertExists()
        compose.onNodeWithText("⚠ CONFLICT", substring = true).assertExists()
        // "2 dev" means the seeded Kariakoo Router plus the Reyee added above.
        compose.onNodeWithText("2 dev").assertExists()
        compose.onNodeWithText("Dar es Salaam  ·  1 MikroTik + 1 Reyee  ·  1 online").assertExists()
        compose.onNodeWithText("Ubungo  ·  1 Omada").assertExists()
        compose.onNodeWithText("New").assertExists()
        assertTrue(compose.onAllNodesWithText("Bagamoyo Beach").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aSellerWithNoSitesSeesTheEmptyStateAndNoNew() {
        // The seller's operator is left with no places. The seller must then see the empty state,
        // and no New button in any case.
        world.places.removeIf { it.operatorId == 1L }
        openSites(SELLER, SELLER_PASSWORD)
        compose.waitForText("No sites yet")
        assertTrue(compose.onAllNodesWithText("New").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun placeDetailShowsStatsUsageMapsActionsDevicesAccessPointsAndAddresses() {
        addReyeePortalAtKariakoo()
        world.devices.first { it.id == 101L }.nasIp = "41.59.10.20"
        // The online session's traffic is 500,000 up plus 1,000,000 down, which gives 1,500,000
        // bytes, shown as 1.5 MB.
        world.online.first().apply { upBytes = 500_000; downBytes = 1_000_000 }
        openSites()
        openSite("Kariakoo Market")
        compose.onNodeWithText("Dar es Salaam").assertExists()
        compose.onNodeWithText("SITE USAGE · 30d").assertExists()
        // four vouchers used at the router in 30 days, by two customers, 2,500 sold, 1.5 MB now online
        for (t in listOf("2", "1", "ACTIVE", "2,500", "4", "1.5 MB")) compose.onAllNodesWithText(t).onFirst().assertExists()
        compose.onNodeWithText("⚠ PORTAL CONFLICT").assertExists()
        for (t in listOf("Edit", "Move device here", "Register new device")) compose.onNodeWithText(t).assertExists()
        compose.onNodeWithText("Open in Maps").performClick()
        val maps = shadowOf(appContext() as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // The Maps link is a search query built from the site's latitude and longitude.
        assertEquals("https://www.google.com/maps/search/?api=1&query=-6.819,39.274", maps.dataString)
        // The device rows, access points and addresses sit below the fold, so each is found by
        // scrolling the detail.
        for (t in listOf("Kariakoo Router", "Gate Reyee", "ACCESS POINTS", "Stall Row AP", "G1QH4CX002", "41.59.10.20"))
            scrollTo(t)
    }

    @Test
    fun creatingASiteAddsItToTheList() {
        openSites()
        compose.onNodeWithText("New").performClick()
        compose.waitForText("New site")
        // The button stays disabled until the name is filled. The second field is the location.
        compose.onNodeWithText("Create site").assertIsNotEnabled()
        field(0).performTextInput("Mbezi Mall")
        field(1).performTextInput("Mbezi Beach")
        compose.onNodeWithText("Create site").performClick()
        // The new site's row shows its location and "no devices"; this confirms the list reloaded
        // after the create.
        compose.waitForText("Mbezi Beach  ·  no devices")
        assertEquals("Mbezi Beach", world.places.single { it.name == "Mbezi Mall" }.location)
    }

    @Test
    fun editingASiteShowsTheNewNameAndLocation() {
        openSites()
        openSite("Mlimani Hostel")
        compose.onNodeWithText("Edit").performClick()
        compose.waitForText("Edit site")
        field(0).performTextInput("Mlimani Hall")
        field(1).performTextInput("Ubungo Hill")
        compose.onNodeWithText("Save").performClick()
        // The test waits for the sheet to close so that the texts checked next come from the
        // reloaded detail.
        compose.waitUntilShown { compose.onAllNodesWithText("Edit site").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Mlimani Hall")
        compose.onNodeWithText("Ubungo Hill").assertExists()
        assertEquals("Ubungo Hill", world.places.first { it.id == 12L }.location)
    }

    @Test
    fun deletingASiteReturnsToTheListWithoutIt() {
        openSites()
        openSite("Mlimani Hostel")
        compose.onNodeWithText("Edit").performClick()
        compose.waitForText("Delete site")
        compose.onNodeWithText("Delete site").performClick()
        compose.waitForText("WHERE YOUR HARDWARE STANDS")
        compose.waitForText("Kariakoo Market")
        assertTrue(compose.onAllNodesWithText("Mlimani Hostel").fetchSemanticsNodes().isEmpty())
        assertTrue(world.places.none { it.id == 12L })
        // Deleting the site removes the place but keeps its device, with no place set.
        assertNull(world.devices.first { it.id == 102L }.placeId)
    }

    @Test
    fun registeringADeviceShowsItsKeyAndSecretOnceThenListsIt() {
        openSites()
        openSite("Kariakoo Market")
        compose.onNodeWithText("Register new device").performClick()
        compose.waitForText("Register device")
        compose.onNodeWithText("Register").assertIsNotEnabled()
        field(0).performTextInput("Gate Router")
        // Tapping OMADA picks the device type. The second editable field is the NAS IP.
        compose.onNodeWithText("OMADA").performClick()
        field(1).performTextInput("41.59.10.21")
        compose.onNodeWithText("Register").performClick()
        compose.waitForText("DEVICE REGISTERED")
        val made = world.devices.single { it.name == "Gate Router" }
        // The device must be created with the chosen type and IP at place 11, the Kariakoo site
        // that was open.
        assertEquals(listOf("OMADA", "41.59.10.21", 11L), listOf(made.type, made.nasIp, made.placeId))
        // The key and secret are looked up from the World, so the screen must show the exact
        // values the server made.
        compose.onNodeWithText(made.deviceKey).assertExists()
        compose.onNodeWithText("RADIUS SECRET · shown once").assertExists()
        compose.onNodeWithText(made.radiusSecret).assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.waitUntilShown { compose.onAllNodesWithText("DEVICE REGISTERED").fetchSemanticsNodes().isEmpty() }
        scrollTo("Gate Router")
        scrollTo("41.59.10.21")
    }

    @Test
    fun movingADeviceHereListsItAtThisSite() {
        openSites()
        openSite("Mlimani Hostel")
        compose.onNodeWithText("Move device here").performClick()
        compose.waitForText("Kariakoo Router")
        // The picker must offer Kariakoo Router and must not offer Beach Router.
        assertTrue(compose.onAllNodesWithText("Beach Router").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Kariakoo Router").performClick()
        compose.waitUntilShown { compose.onAllNodesWithText("Move a device here").fetchSemanticsNodes().isEmpty() }
        scrollTo("Kariakoo Router")
        // Moving the device reassigns device 101 to place 12, Mlimani Hostel.
        assertEquals(12L, world.devices.first { it.id == 101L }.placeId)
    }

    @Test
    fun sheetsRefuseWhatTheServerRefuses() {
        openSites()
        compose.onNodeWithText("New").performClick()
        compose.waitForText("New site")
        // A name of only spaces counts as blank, so the button stays disabled.
        field(0).performTextInput("   ")
        compose.onNodeWithText("Create site").assertIsNotEnabled()
        field(0).performTextInput("kariakoo market")
        compose.onNodeWithText("Create site").assertIsEnabled().performClick()
        // A name that differs only in case is refused as a duplicate. The operator keeps its two
        // seeded sites.
        compose.waitForText("• A site named kariakoo market already exists.")
        assertEquals(2, world.places.count { it.operatorId == 1L })
        pressBack()
        openSite("Kariakoo Market")
        compose.onNodeWithText("Register new device").performClick()
        compose.waitForText("Register device")
        field(0).performTextInput("Gate Router")
        // 300 is out of range for an IPv4 octet. The server refuses the address and no device is
        // created.
        field(1).performTextInput("41.59.10.300")
        compose.onNodeWithText("Register").performClick()
        compose.waitForText("• NAS IP must be an IPv4 address like 41.59.10.20.")
        assertTrue(world.devices.none { it.name == "Gate Router" })
    }

    /** A Reyee AP registered at Kariakoo whose Wi-Fi still runs its own portal: two sign-ins at one site. */
    private fun addReyeePortalAtKariakoo() {
        // The device is added before launch, so the first load of the list and the detail includes
        // it.
        world.devices += World.Device(150, 1, "Gate Reyee", "dk-gate-150", "RUIJIE_AP", 11, radiusSecret = "rs-150")
        world.wifiNetworks += WifiNet(151, 150, "Kariakoo Free", "PORTAL")
    }

    private fun openSites(login: String = OPERATOR, password: String = World.PASSWORD) {
        launchApp()
        compose.signIn(login, password)
        compose.onNodeWithContentDescription("More").performClick()
        compose.waitUntilShown { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Sites"))
        compose.onNodeWithText("Sites").performClick()
        compose.waitForText("WHERE YOUR HARDWARE STANDS")
        // The list is loaded once it shows either the empty state or a row with a device count.
        compose.waitUntilShown { compose.onAllNodesWithText("No sites yet").fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithText(" dev", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openSite(name: String) {
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        // "ONLINE NOW" appears once the detail has loaded.
        compose.waitForText("ONLINE NOW")
    }

    /**
     * The index counts editable fields in the order they appear on the current screen.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** Scrolls the detail to [text], waiting for a reload to bring it. */
    private fun scrollTo(text: String) = compose.waitUntilShown {
        // runCatching turns a failed scroll, where the row is not yet present, into false, so
        // waitUntilShown keeps retrying until the reload brings the row.
        runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun pressBack() {
        androidx.test.espresso.Espresso.pressBack()
        // Back closes the New site sheet. The test waits for it to go so the list can be tapped
        // again.
        compose.waitUntilShown { compose.onAllNodesWithText("New site").fetchSemanticsNodes().isEmpty() }
    }
}
