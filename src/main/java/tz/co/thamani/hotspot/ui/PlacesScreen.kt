/*
 * Renders the sites part of the app with Jetpack Compose: a list of places, a detail view for one
 * place, and bottom sheets that create, edit or delete a place, move an existing device to it, or
 * register a new device and show its credentials. PlacesScreen holds the selected place id and
 * swaps between PlacesList and PlaceDetailView, so that id is the only navigation state. Each
 * screen gets its data through ResourcePane from an AppApi call and keeps an integer reload key,
 * which it passes to ResourcePane. A sheet closes through a callback that reports whether anything
 * changed, and only a true report increments the key. Sheet requests run in coroutines launched
 * from a remembered scope and write their outcome back into Compose state as busy flags, inline
 * error text or a created-device result.
 */
package tz.co.thamani.hotspot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AccessPoint
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.NewDevice
import tz.co.thamani.hotspot.data.Place
import tz.co.thamani.hotspot.data.PlaceDetail
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

// Entry composable that switches between the places list and a single place's detail view,
// and handles the back action while a detail is open.
@Composable
fun PlacesScreen(
    api: AppApi,
    account: Account,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means the list is shown, and a non-null id names the place the detail view loads. The
    // id is held with remember, so it survives recomposition but not a configuration change.
    var detailId by remember { mutableStateOf<Long?>(null) }
    // The handler is enabled only while a detail is open. On the list, system back is left to
    // handlers further up instead of being consumed here.
    BackHandler(enabled = detailId != null) { detailId = null }

    // The id is copied to a local val because a delegated var cannot be smart-cast. The null check
    // then gives PlaceDetailView a plain Long.
    val id = detailId
    if (id == null) {
        PlacesList(api = api, account = account, onBack = onBack, onOpen = { detailId = it }, modifier = modifier)
    } else {
        // The detail's own back arrow clears the id the same way system back does, so both routes
        // return to the list.
        PlaceDetailView(api = api, account = account, id = id, onBack = { detailId = null }, modifier = modifier)
    }
}

// The PlacesList screen: a top bar with a back arrow, the "Sites" heading,
// a New button for non-sales accounts, and the list of places with a form
// sheet for creating one.
@Composable
private fun PlacesList(
    api: AppApi,
    account: Account,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
    modifier: Modifier,
) {
    // creating decides whether PlaceFormSheet is composed, and reload counts successful saves. The
    // count goes to ResourcePane as its reloadKey.
    var creating by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clickable comes before padding in the chain, so the tap target includes the 8 dp
            // padding around the arrow.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                modifier = Modifier.clickable(onClick = onBack).padding(8.dp),
                tint = T.textDim,
            )
            Column(Modifier.weight(1f)) {
                MicroLabel("WHERE YOUR HARDWARE STANDS")
                Text("Sites", color = T.text, style = MaterialTheme.typography.titleLarge)
            }
            // Sales accounts get no New button, so they cannot open the create sheet from this
            // screen.
            if (!account.isSales) {
                GhostButton("New", { creating = true }, icon = Icons.Filled.Add)
            }
        }
        // The load lambda is remembered per api instance, so recompositions hand ResourcePane the
        // same lambda object until api changes.
        ResourcePane(load = remember(api) { suspend { api.places() } }, reloadKey = reload) { places ->
            if (places.isEmpty()) {
                // The empty state covers an empty list; the places are only laid out when at least
                // one exists.
                EmptyState(
                    "No sites yet",
                    "A site is one location — a street, a mall, a hotel — where a router, programmable device, or " +
                        "merchant lives.",
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by place id, which lets animateItem follow a row across
                    // reloads. LazyColumn throws when two items share a key, so ids must be unique
                    // within the list.
                    items(places, key = { it.id }) { place ->
                        PlaceRow(place, modifier = Modifier.animateItem()) { onOpen(place.id) }
                    }
                }
            }
        }
    }
    // The sheet is composed after the Column, and passing null for the existing place opens it in
    // create mode. A true result increments reload, while false only hides the sheet.
    if (creating) {
        PlaceFormSheet(api, account, null,
            onDone = { saved -> creating = false; if (saved) reload++ },
        )
    }
}

/**
 * A plainer list that passes the whole Place to onOpen rather than its id. It has no back arrow
 * and no account check around the New button.
 */
@Composable
fun PlacesListAlt(api: AppApi, account: Account, onOpen: (Place) -> Unit) {
    var creating by remember { mutableStateOf(false) }
    // Bumped after a site is created so the list loads again
    var reloadKey by remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MicroLabel("SITES", modifier = Modifier.weight(1f))
            GhostButton("+ New", { creating = true })
        }
        ResourcePane(load = { api.places() }, reloadKey = reloadKey) { places ->
            if (places.isEmpty()) {
                EmptyState("No sites yet. Tap New to add one.")
                // The early return leaves the content lambda after the empty state, so the
                // LazyColumn below is built only for a non-empty list.
                return@ResourcePane
            }
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                // These items carry no key, so rows are tracked by position.
                items(places) { place ->
                    PlaceRow(place) { onOpen(place) }
                }
            }
        }
    }
    if (creating) PlaceFormSheet(api, account, null, onDone = { changed ->
        creating = false
        // Any close hides the sheet, but the list reloads only when the sheet reports a change,
        // so a cancel costs no fetch.
        if (changed) reloadKey++
    })
}

/**
 * Draws one place row: an online dot, the name taking the remaining width, an optional conflict
 * tag and the device count. A second line of details follows, then a hairline divider.
 */
@Composable
private fun PlaceRow(p: Place, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(p.online, size = 7)
            Spacer(Modifier.width(10.dp))
            Text(p.name, color = T.text, fontSize = 17.sp, fontFamily = grotesk, modifier = Modifier.weight(1f))
            // The conflict tag ends in two spaces to leave a gap before the device count in the
            // same row.
            if (p.portalConflict) Text("⚠ CONFLICT  ", color = T.fault, fontSize = 10.sp, fontFamily = mono)
            Text("${p.devices} dev", color = T.textFaint, fontSize = 11.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(4.dp))
        // The detail line joins up to three parts with a spaced dot: the location when not blank,
        // the device mix, and the active-user count only when the place is online and has users.
        // For example, a blank location, no devices, online with 3 users gives "no devices  ·  3
        // online"; the same place offline gives just "no devices".
        val line = buildList {
            if (p.location.isNotBlank()) add(p.location)
            add(deviceMix(p))
            if (p.online && p.activeUsers > 0) add("${p.activeUsers} online")
        }.joinToString("  ·  ")
        Text(line, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
    }
    // The divider is emitted after the Column, not inside it, so it sits outside the clickable and
    // padded area.
    Hairline()
}

/**
 * Adds each of the three vendor counts that is above zero, in a fixed order, joined by " + ". When
 * none is above zero the join is empty and ifBlank turns it into "no devices". The text holds no
 * other device types.
 */
private fun deviceMix(p: Place): String = buildList {
    if (p.mikrotik > 0) add("${p.mikrotik} MikroTik")
    if (p.reyee > 0) add("${p.reyee} Reyee")
    if (p.omada > 0) add("${p.omada} Omada")
}.joinToString(" + ").ifBlank { "no devices" }

// The place detail the screen shows: the placeDetail header block, the device rows, the access
// points and the public addresses, with the edit, register and move sheets.
@Composable
private fun PlaceDetailView(
    api: AppApi,
    account: Account,
    id: Long,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Each flag keeps one sheet open until that sheet's finish helper clears it.
    val editing = remember { mutableStateOf(false) }
    val registering = remember { mutableStateOf(false) }
    val moving = remember { mutableStateOf(false) }
    // Bumped only when a sheet reports a change; passed to ResourcePane as reloadKey.
    val reloadKey = remember { mutableIntStateOf(0) }
    // This scope is handed to RegisterDeviceSheet, which launches its register request in it.
    val scope = rememberCoroutineScope()
    // The context is read once here and passed into placeDetail for the maps button.
    val ctx = LocalContext.current
    // Sales accounts may not manage the place.
    val canManage = !account.isSales
    // The place is requested with a second argument of 30, whose meaning lies with AppApi. The
    // flags and the counter are passed around as state objects rather than values, so placeDetail
    // and the helpers below can change them.
    ResourcePane(load = { api.place(id, 30) }, reloadKey = reloadKey.intValue, modifier = modifier) { d ->
        LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            // placeDetail adds the header item, which ends with the DEVICES label, so the device
            // rows added next sit under it.
            placeDetail(d, canManage, onBack, ctx, editing, moving, registering)
            // Device items have no key and are placed by index.
            items(d.devices) { dev -> PlaceDeviceRow(dev) }
            // The access point section, label included, is added only when at least one access
            // point exists.
            if (d.accessPoints.isNotEmpty()) {
                item { Spacer(Modifier.height(16.dp)); MicroLabel("ACCESS POINTS") }
                items(d.accessPoints) { ap -> AccessPointRow(ap) }
            }
            // publicAddresses adds its own label and spacing, so nothing is added when the list is
            // empty.
            if (d.publicIps.isNotEmpty()) publicAddresses(d)
            // A trailing spacer keeps the last row clear of the list's end.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // editId puts the sheet in edit mode, and passing onDeleted as well makes its delete button
    // available.
    if (editing.value) {
        // After a delete, onBack leaves this screen.
        PlaceFormSheet(api, account = account, existing = null, editId = id,
            onDone = { changed -> finishEditing(editing, reloadKey, changed) },
            onDeleted = onBack)
    }
    // The register sheet reports dismiss and finish separately. A dismiss closes it without a
    // reload, and its finish always counts as a change whatever value it passes.
    if (registering.value) {
        RegisterDeviceSheet(api, id, account, scope,
            onDismiss = { finishRegistering(registering, reloadKey, false) },
            onDone = { finishRegistering(registering, reloadKey, true) })
    }
    // The move sheet reports a Boolean, which finishMoving uses to decide whether to bump the key.
    if (moving.value) {
        MoveDeviceSheet(api, placeId = id, onDone = { changed -> finishMoving(moving, reloadKey, changed) })
    }
}

/**
 * A detail variant that uses Material Buttons and ListItem rows with local var flags rather than
 * state objects passed to helpers. It builds its header inline and opens RegisterDeviceSheetAlt
 * for registration.
 */
@Composable
private fun PlaceDetailViewAlt(
    api: AppApi,
    account: Account,
    id: Long,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    var editing by remember { mutableStateOf(false) }
    var registering by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    // Sales accounts may not edit the place.
    val canManage = !account.isSales
    ResourcePane(load = { api.place(id, 30) }, reloadKey = reloadKey, modifier = modifier) { d ->
        LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            item {
                // Falls back to the id only when the name is blank. For example, a blank name and
                // id 42 give "Place #42".
                ScreenHeader(kicker = d.place.status, title = d.place.name.ifBlank { "Place #${d.place.id}" })
                if (d.place.location.isNotBlank()) {
                    Text("Location: ${d.place.location}", style = MaterialTheme.typography.bodySmall)
                }
                d.place.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Manager accounts get Edit next to the move button; the else branch gives the
                // move button alone.
                if (canManage) {
                    Row {
                        Button(onClick = { editing = true }) { Text("Edit") }
                        Spacer(Modifier.size(8.dp))
                        Button(onClick = { moving = true }) { Text("Add/Remove Hotspot") }
                    }
                } else {
                    // Sales can still move devices; only place editing is withheld.
                    Button(onClick = { moving = true }) { Text("Add/Remove Hotspot") }
                }
            }
            items(d.devices) { dev ->
                DeviceRow(dev)
            }
            if (d.accessPoints.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(12.dp))
                    Text("Access points", style = MaterialTheme.typography.titleSmall)
                }
                // A null client count shows as "0 clients" here, whereas AccessPointRow hides the
                // count when it is null.
                items(d.accessPoints) { ap ->
                    ListItem(
                        headlineContent = { Text(ap.localIp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(ap.vendor) },
                        trailingContent = { Text("${ap.clients ?: 0} clients") },
                    )
                }
            }
            if (d.publicIps.isNotEmpty()) {
                publicAddresses(d)
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // Each sheet's onDone clears its own flag and increments the key only for a true result, the
    // same rule the finish helpers follow.
    if (editing) {
        PlaceFormSheet(api, account = account, existing = null, editId = id,
            onDone = { changed -> editing = false; if (changed) reloadKey++ },
            onDeleted = onBack)
    }
    if (registering) {
        RegisterDeviceSheetAlt(api, account = account, placeId = id,
            onDone = { changed -> registering = false; if (changed) reloadKey++ })
    }
    if (moving) {
        MoveDeviceSheet(api, placeId = id,
            onDone = { changed -> moving = false; if (changed) reloadKey++ })
    }
}

/**
 * Starts an ACTION_VIEW activity for the parsed URL from the given context, so the system chooses
 * the app that opens it.
 */
private fun openUrl(ctx: Context, url: String) {
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
    )
}

/**
 * One-line setters and a getter over the passed state objects. The start and finish helpers below
 * go through them rather than writing .value themselves.
 */
private fun setEditing(editing: MutableState<Boolean>, value: Boolean) { editing.value = value }
private fun setMoving(moving: MutableState<Boolean>, value: Boolean) { moving.value = value }
private fun setRegistering(registering: MutableState<Boolean>, value: Boolean) { registering.value = value }
private fun setReloadKey(reloadKey: MutableIntState, value: Int) { reloadKey.intValue = value }
private fun getReloadKey(reloadKey: MutableIntState): Int = reloadKey.intValue

/**
 * startEditing, startMoving and startRegistering each raise one flag. PlaceDetailView then
 * composes the matching sheet on its next recomposition.
 */
private fun startEditing(editing: MutableState<Boolean>) {
    setEditing(editing, true)
}

private fun startMoving(moving: MutableState<Boolean>) {
    setMoving(moving, true)
}

private fun startRegistering(registering: MutableState<Boolean>) {
    setRegistering(registering, true)
}

/** Public addresses of the place, one per line. */
private fun LazyListScope.publicAddresses(d: PlaceDetail) {
    // All addresses go into one lazy item, so the label and every address are composed together
    // rather than one item per address.
    item {
        Spacer(Modifier.height(16.dp))
        MicroLabel("PUBLIC ADDRESSES")
        Spacer(Modifier.height(6.dp))
        d.publicIps.forEach { ip ->
            Text(ip, color = T.textDim, fontSize = 12.sp, fontFamily = mono,
                modifier = Modifier.padding(vertical = 2.dp))
        }
    }
}

/** Leave edit mode; [changed] bumps the reload key so the place is fetched again. */
private fun finishEditing(editing: MutableState<Boolean>, reloadKey: MutableIntState, changed: Boolean) {
    // The flag always drops, and the key rises only for a change. For example, key 3 with changed
    // true becomes 4, while with false it stays 3 and the sheet simply closes.
    setEditing(editing, false)
    if (changed) setReloadKey(reloadKey, getReloadKey(reloadKey) + 1)
}

/**
 * Same rule as finishEditing, for the register sheet: the flag always drops, and the key goes up
 * by one only on a change.
 */
private fun finishRegistering(registering: MutableState<Boolean>, reloadKey: MutableIntState, changed: Boolean) {
    setRegistering(registering, false)
    if (changed) setReloadKey(reloadKey, getReloadKey(reloadKey) + 1)
}

/**
 * Same rule for the move sheet: hide it, then increment the key only when a device was moved.
 */
private fun finishMoving(moving: MutableState<Boolean>, reloadKey: MutableIntState, changed: Boolean) {
    setMoving(moving, false)
    if (changed) setReloadKey(reloadKey, getReloadKey(reloadKey) + 1)
}

@Composable
private fun PlaceDeviceRow(d: Device) {
    Column(Modifier.padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(d.online, size = 7)
            Spacer(Modifier.width(10.dp))
            Text(d.name, color = T.text, fontSize = 16.sp, fontFamily = grotesk, modifier = Modifier.weight(1f))
            // The same status string is built for the text and for statusColor, so the tag and its
            // colour always agree.
            Text(
                if (d.online) "ONLINE" else "OFFLINE",
                color = statusColor(if (d.online) "ONLINE" else "OFFLINE"),
                fontSize = 10.sp, fontFamily = mono,
            )
        }
        // The id is always shown; type and model only when set.
        val line = listOfNotNull(d.type, d.model, "id ${d.id}").joinToString("  ·  ")
        // The 17 dp start indent lines the detail up with the name: a 7 dp dot plus a 10 dp
        // spacer.
        Text(line, color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
            modifier = Modifier.padding(start = 17.dp, top = 3.dp))
        // The captive line is indented the same 17 dp and appears only when captive is non-null.
        d.captive?.let { Column(Modifier.padding(start = 17.dp)) { CaptiveLine(it) } }
    }
    Hairline()
}

// Draws a single access point row: its status dot, name, client count, adoption tag,
// and a line of model, vendor and address details.
@Composable
private fun AccessPointRow(ap: AccessPoint) {
    Column(Modifier.padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(ap.online, size = 7)
            Spacer(Modifier.width(10.dp))
            // A blank name falls back to sn, so the row still has a title.
            Text(
                ap.name.ifBlank { ap.sn },
                color = T.text, fontSize = 15.sp, fontFamily = grotesk,
                modifier = Modifier.weight(1f),
            )
            // The client count and adoption tag appear only when they are non-null; a null hides
            // them rather than showing zero.
            ap.clients?.let {
                Text("$it clients", color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
            }
            ap.adoption?.let {
                Text("  $it", color = T.accent, fontSize = 10.sp, fontFamily = mono)
            }
        }
        // The detail line keeps model, upper-cased vendor and local IP in that order and drops
        // blank ones. For example, a blank model and blank IP with vendor "abc" give just "ABC".
        val details = listOf(ap.model, ap.vendor.uppercase(), ap.localIp)
            .filter { it.isNotBlank() }
            .joinToString("  ·  ")
        Text(
            details,
            color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
            modifier = Modifier.padding(start = 17.dp, top = 3.dp),
        )
    }
    Hairline()
}

// This part of the screen file draws one place's detail items: the header row with
// back action and status, the stats, the usage block, the maps button, the manage
// actions and the portal conflict warning.
private fun LazyListScope.placeDetail(
    d: PlaceDetail,
    canManage: Boolean,
    onBack: () -> Unit,
    ctx: Context,
    editing: MutableState<Boolean>,
    moving: MutableState<Boolean>,
    registering: MutableState<Boolean>,
) {
    // Everything in the header is one lazy item, so the title, stats, usage, buttons and warning
    // scroll as a single block ahead of the device rows.
    item {
        Row(Modifier.fillMaxWidth().padding(start = 0.dp, top = 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                tint = T.textDim,
                modifier = Modifier.clickable { onBack() }.padding(end = 8.dp),
            )
            Column(Modifier.weight(1f)) {
                // The small label above the name is the location, or SITE when the location is
                // blank.
                MicroLabel(d.place.location.ifBlank { "SITE" })
                Text(d.place.name, color = T.text, style = MaterialTheme.typography.titleLarge)
            }
            StatusDot(d.place.online, 8)
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            StatColumn("DEVICES", d.place.devices.toString(), modifier = Modifier.weight(1f))
            // ONLINE NOW takes the accent colour only when at least one user is active; zero uses
            // the normal text colour.
            StatColumn("ONLINE NOW", d.place.activeUsers.toString(), color = if (d.place.activeUsers > 0) T.accent else T.text, modifier = Modifier.weight(1f))
            StatColumn("STATUS", d.place.status, modifier = Modifier.weight(1f))
        }
        // The usage block appears only when the detail carries usage. Its days value labels the
        // window, for example 7 gives "SITE USAGE · 7d".
        d.usage?.let { u ->
            Spacer(Modifier.height(16.dp)); Hairline(); Spacer(Modifier.height(12.dp))
            MicroLabel("SITE USAGE · ${u.days}d")
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                StatColumn("REVENUE", money(u.revenueTzs), modifier = Modifier.weight(1f))
                StatColumn("SESSIONS", u.sessions.toString(), modifier = Modifier.weight(1f))
                StatColumn("CUSTOMERS", u.customers.toString(), modifier = Modifier.weight(1f))
                StatColumn("DATA", bytes(u.bytes), modifier = Modifier.weight(1f))
            }
        }
        // The maps button is added only when mapsUrl is non-null, and it opens that URL through
        // openUrl.
        d.place.mapsUrl?.let { url ->
            Spacer(Modifier.height(12.dp))
            GhostButton("Open in Maps", onClick = { openUrl(ctx, url) }, modifier = Modifier.fillMaxWidth())
        }
        // The manage buttons appear only for non-sales accounts. Each one flips one of the state
        // objects passed in, and PlaceDetailView then shows the matching sheet.
        if (canManage) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                GhostButton("Edit", onClick = { startEditing(editing) }, modifier = Modifier.weight(1f))
                GhostButton("Move device here", onClick = { startMoving(moving) }, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            GhostButton("Register new device", onClick = { startRegistering(registering) }, modifier = Modifier.fillMaxWidth(), icon = Icons.Filled.Add)
        }
        // The warning box appears when portalConflict is non-null. The detail's own text is shown
        // as it is, between a fixed title and a fixed instruction line.
        d.portalConflict?.let { warn ->
            Spacer(Modifier.height(16.dp))
            Column(
                Modifier.fillMaxWidth()
                    .border(1.dp, T.fault.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text("⚠ PORTAL CONFLICT", color = T.fault, fontFamily = mono, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text(warn, color = T.text, fontFamily = grotesk, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text("Fix: set the Reyee AP's Wi-Fi to OPEN (Devices → the AP → OPEN) so it bridges into the MikroTik hotspot.", color = T.textFaint, fontFamily = mono, fontSize = 10.sp)
            }
        }
        // The header closes with the DEVICES label, and PlaceDetailView adds the device rows right
        // after this item.
        Spacer(Modifier.height(20.dp))
        MicroLabel("DEVICES")
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * A form sheet with fields, validation and both requests in one composable, using local var state.
 * Any dismiss reports false, so closing never triggers a reload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlaceFormSheetAlt(api: AppApi, account: Account, existing: Place?, editId: Long? = null, onDone: (Boolean) -> Unit, onDeleted: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    // Edit mode turns on when either editId or existing is given, and it switches the title, the
    // button text and the request.
    val editMode = editId != null || existing != null
    // Fields start from existing when it is given and are empty otherwise. remember keeps them
    // only while the sheet stays composed.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var location by remember { mutableStateOf(existing?.location ?: "") }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState = sheetState,
        containerColor = T.surface
    ) {
        Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp).navigationBarsPadding().imePadding()) {
            Text(if (editMode) "Edit Place" else "New Place", color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            LabeledTextField("Place name", name, { name = it })
            Spacer(Modifier.height(8.dp))
            Text("Default location (optional: used when printing vouchers)", color = T.textDim, fontSize = 11.sp)
            LabeledTextField("Anytime, Morning, Off peak…", location, { location = it })
            Spacer(Modifier.height(8.dp))
            Text("Notes / instructions (optional: shown in the receipt)", color = T.textDim, fontSize = 11.sp)
            LabeledTextField("Phone or access details", notes, { notes = it })
            err?.let { Spacer(Modifier.height(6.dp)); Text(it, color = T.fault, fontSize = 11.sp) }
            Spacer(Modifier.height(12.dp))
            // The delete button needs both edit mode and an onDeleted callback.
            if (editMode && onDeleted != null) {
                GhostButton("Delete place", color = T.fault, onClick = {
                    busy = true; err = null
                    scope.launch {
                        val r = api.deletePlace(editId!!)
                        busy = false
                        // Anything but Ok(true) counts as failure; the fixed message is shown when
                        // the result carries no error message.
                        if (r is ApiResult.Ok && r.data) onDeleted() else err = (r as? ApiResult.Err)?.message ?: "Could not delete"
                    }
                })
                Spacer(Modifier.height(10.dp))
            }
            // A blank name stops the save with an inline message before busy is set, so no request
            // is sent.
            PrimaryButton(if (editMode) "Save Changes" else "Add Place", enabled = !busy, onClick = {
                if (name.isBlank()) { err = "Enter a place name."; return@PrimaryButton }
                // While busy, this button is disabled, so the same save cannot be sent twice.
                busy = true; err = null
                scope.launch {
                    // Location and notes are sent as typed, even when empty. The last two
                    // arguments are always null here.
                    val r =
                        if (editMode) api.updatePlace(editId!!, name, location, notes, null, null)
                        else api.createPlace(name, location, notes, null, null)
                    busy = false
                    // Only Ok carrying true closes the sheet with a change. Any other result keeps
                    // the sheet open and shows the Err message or the fixed fallback.
                    if (r is ApiResult.Ok && r.data) onDone(true) else err = (r as? ApiResult.Err)?.message ?: "Could not save"
                }
            })
            // The spinner is shown below the button for as long as busy is true.
            if (busy) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = T.accent, modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp) }
            }
            Spacer(Modifier.height(14.dp))
        }
    }
}

/**
 * The create/edit site sheet the screen opens: the PlaceFormSheetAlt signature around the
 * PlaceFormSheetContent body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlaceFormSheet(api: AppApi, account: Account, existing: Place?, editId: Long? = null, onDone: (Boolean) -> Unit, onDeleted: (() -> Unit)? = null) {
    // The five state holders are created here and passed into PlaceFormSheetContent. Field values,
    // busy and error therefore live as long as this sheet stays composed.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val location = remember { mutableStateOf(existing?.location ?: "") }
    val notes = remember { mutableStateOf(existing?.notes ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet fully expanded. Dismissing it reports false.
    ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.surface,
    ) {
        // Edit mode is derived from editId or existing for the title and button text. The save and
        // delete branches below decide on editId alone.
        PlaceFormSheetContent(editId != null || existing != null, scope, editId, api, account, onDone, onDeleted,
            name, error, location, notes, busy)
    }
}

/** Body of the create/edit site bottom sheet. */
@Composable
private fun ColumnScope.PlaceFormSheetContent(
    editMode: Boolean, scope: CoroutineScope, editId: Long?,
    api: AppApi, account: Account,
    onDone: (Boolean) -> Unit, onDeleted: (() -> Unit)?,
    nameState: MutableState<String>, errorState: MutableState<String?>,
    locationState: MutableState<String>, notesState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // heightIn caps the body at 600 dp, and verticalScroll lets the fields scroll within that cap.
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
    ) {
        Text(if (editMode) "Edit site" else "New site", color = T.text, fontFamily = grotesk, fontSize = 22.sp)
        Spacer(Modifier.height(14.dp))
        // Every edit clears the error, so a stale message disappears as soon as the user types in
        // any field.
        LabeledTextField("NAME", nameState.value, { nameState.value = it; errorState.value = null })
        LabeledTextField("LOCATION", locationState.value, { locationState.value = it; errorState.value = null })
        LabeledTextField("NOTES · optional", notesState.value, { notesState.value = it; errorState.value = null })
        Text(
            "The pin comes from a device's GPS fix, not a typed address — no address search here.",
            color = T.textGhost, fontFamily = mono, fontSize = 10.sp
        )
        val error = errorState.value
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text("• $error", color = T.fault, fontFamily = mono, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only with a non-blank name. busy is passed through for
        // PrimaryButton's own display.
        PrimaryButton(
            text = if (editMode) "Save" else "Create site",
            onClick = {
                busyState.value = true
                errorState.value = null
                scope.launch {
                    // A failure becomes inline text: an Err shows its own message, a refused save a
                    // generic line.
                    val r =
                        if (editId != null) {
                            // With an editId this updates that place, and without one it creates a
                            // new place. The two trailing null arguments are fixed here.
                            api.updatePlace(editId, nameState.value, locationState.value, notesState.value, null, null)
                        } else {
                            api.createPlace(nameState.value, locationState.value, notesState.value, null, null)
                        }
                    // onDone(true) runs before busy is cleared, so the caller hides the sheet
                    // while busy is still true.
                    if (r is ApiResult.Ok && r.data) onDone(true)
                    else errorState.value = (r as? ApiResult.Err)?.message ?: "Couldn't save"
                    busyState.value = false
                }
            },
            enabled = nameState.value.isNotBlank(),
            busy = busyState.value,
        )
        // Delete appears only when editing an existing id and the caller gave an onDeleted
        // callback.
        if (editId != null && onDeleted != null) {
            Spacer(Modifier.height(8.dp))
            GhostButton(
                "Delete site",
                {
                    // busy and error are set before launch, so the request starts with the error
                    // already cleared.
                    busyState.value = true
                    errorState.value = null
                    scope.launch {
                        // onDeleted runs before onDone(false); false tells the caller that nothing
                        // remains to reload.
                        val r = api.deletePlace(editId)
                        if (r is ApiResult.Ok && r.data) { onDeleted(); onDone(false) }
                        else errorState.value = (r as? ApiResult.Err)?.message ?: "Couldn't delete"
                        busyState.value = false
                    }
                },
                Modifier.fillMaxWidth(), color = T.fault
            )
        }
    }
}

/**
 * Move an already-registered device to this place by updating it. Lists the
 * account's devices that are not already at this place and re-parents the
 * chosen one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoveDeviceSheet(api: AppApi, placeId: Long, onDone: (Boolean) -> Unit) {
    // error and busy are local to this sheet. busy turns off every row's click while a move is
    // running.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var busy  by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState       = sheetState,
        containerColor   = T.surface,
    ) {
        // heightIn caps the sheet body at 560 dp. The device list inside ResourcePane scrolls on
        // its own.
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
            .heightIn(max = 560.dp)) {
            Text("Move a device here", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text("• $error", color = T.fault, fontSize = 12.sp, fontFamily = mono)
            }
            Spacer(Modifier.height(12.dp))
            ResourcePane(
                load = { api.devices() },
            ) { devices ->
                LazyColumn {
                    // Devices already at this place are filtered out, so a row never moves a
                    // device onto its current place. The filter runs again on each recomposition
                    // of the list builder.
                    val movable = devices.filterNot { it.placeId == placeId }
                    items(movable) { d ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = !busy) {
                                    busy = true; error = null
                                    // Ok closes the sheet as a change. An Err keeps it open and
                                    // shows the message above the list.
                                    scope.launch {
                                        // Only the device id and the new placeId are sent.
                                        when (val r = api.placeDevice(d.id, placeId)) {
                                            is ApiResult.Ok -> onDone(true)
                                            is ApiResult.Err -> error = r.message
                                        }
                                        // busy is cleared after either outcome, so a failed move
                                        // leaves the rows tappable again.
                                        busy = false
                                    }
                                }
                                .padding(12.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = T.text, fontSize = 14.sp, fontFamily = grotesk)
                                // The MAC on the second line tells apart devices that share a
                                // name.
                                Text(d.mac, color = T.textFaint, fontSize = 11.sp, fontFamily = mono)
                            }
                        }
                        Hairline()
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceFact(label: String, value: String) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            label.uppercase(),
            style = TextStyle(fontFamily = mono, fontSize = 9.sp),
            color = T.textFaint,
        )
        Text(value, style = TextStyle(fontFamily = mono, fontSize = 12.sp), color = T.textDim)
    }
}

@Composable
private fun FormLabel(text: String) =
    Text(
        text,
        style = TextStyle(fontFamily = mono, fontSize = 10.sp),
        color = T.textDim,
        modifier = Modifier.padding(bottom = 6.dp),
    )

@Composable
private fun MapsLink(
    url: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    Text(
        "open ↗",
        style = TextStyle(fontFamily = mono, fontSize = 10.sp),
        color = T.accent,
        modifier =
            modifier.clickable {
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                }
            },
    )
}

/** Send a text/phone/email/maps location to the OS share sheet. */
private fun shareText(
    context: Context,
    text: String,
) {
    // Wraps an ACTION_SEND text/plain intent in a chooser with no title, so the system shows its
    // app picker for the text.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
            null,
        ),
    )
}

@Composable
private fun Place.gmapsExternal(): String? {
    if (gmapsQuery != null)
        return "https://www.google.com/maps/search/?api=1&query=${Uri.encode(gmapsQuery)}"
    // Coordinates need both values and go in unencoded, e.g. lat -6.8, lng 39.28 gives
    // query=-6.8,39.28. Otherwise there is no link.
    if (lat != null && lng != null)
        return "https://www.google.com/maps/search/?api=1&query=$lat,$lng"
    return null
}

@Composable
private fun DataCell(label: String, value: String, capacityPct: Int) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            label.uppercase(),
            style = TextStyle(fontFamily = mono, fontSize = 9.sp),
            color = T.textFaint,
        )
        Text(value, style = TextStyle(fontFamily = mono, fontSize = 11.sp), color = T.textDim)
        // Tiny capacity bar, coloured by how full it is.
        val accent =
            when {
                // The thresholds pick the bar colour: 90 or more uses the fault colour, 70 to 89
                // the warning colour, and anything lower the accent. For example, 75 gives the
                // warning colour and 69 the accent.
                capacityPct >= 90 -> T.fault
                capacityPct >= 70 -> T.warn
                else -> T.accent
            }
        Box(
            Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .height(2.dp)
                .background(T.surfaceHi),
        ) {
            // The inner box fills capacityPct / 100 of the 2 dp track in both directions. For
            // example, 45 fills 0.45 of the width, and the full 2 dp height because the same
            // fraction applies to the track height.
            Box(
                Modifier
                    .fillMaxSize(capacityPct / 100f)
                    .background(accent),
            )
        }
        // The percentage is printed as given, with no rounding or clamping here.
        Text(
            "$capacityPct%",
            style = TextStyle(fontFamily = mono, fontSize = 9.sp),
            color = T.textFaint,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/** Friend chips on a place row — one chip per attached device. */
@Composable
private fun FriendsRow(explanations: List<String>, devices: List<Device>) {
    // With no devices, the row shows only the first explanation, and nothing at all when
    // explanations is empty too.
    if (devices.isEmpty()) {
        // Show the first explanation instead so the row is never blank.
        explanations.firstOrNull()?.let { why ->
            Text(why, style = TextStyle(fontFamily = mono, fontSize = 10.sp), color = T.textFaint,
                modifier = Modifier.padding(vertical = 4.dp))
        }
        return
    }
    Column(Modifier.padding(vertical = 4.dp)) {
        // The header shows the device count, for example "FRIENDS  4".
        Text(
            "FRIENDS  ${devices.size}",
            style = TextStyle(fontFamily = mono, fontSize = 9.sp),
            color = T.textFaint,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // Names are laid out three to a row. For example, seven devices give rows of 3, 3 and 1.
        devices.chunked(3).forEach { row ->
            Row(modifier = Modifier.padding(vertical = 2.dp)) {
                row.forEachIndexed { i, d ->
                    Text(
                        "● ${d.name}",
                        style = TextStyle(fontFamily = mono, fontSize = 10.sp),
                        color = T.accent,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// "Register a device": creates a hotspot device under a place and shows the
// resulting device key + secret.
// ---------------------------------------------------------------------------

private val DEVICE_TYPES = listOf("MIKROTIK", "RUCKUS", "UCENTRAL", "OMADA", "SOCKET")

/**
 * A register sheet that switches between an input form and a credentials view depending on whether
 * result holds a created device. Its dismiss reports true once a device exists, so closing after a
 * success still counts as a change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegisterDeviceSheetAlt(
    api: AppApi,
    account: Account,
    placeId: Long,
    onDone: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The clipboard is read once from the composition local and used by the copy buttons in the
    // credentials view.
    val clipboard = LocalClipboardManager.current

    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("MIKROTIK") }
    var nasIp by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<NewDevice?>(null) }

    ModalBottomSheet(
        onDismissRequest = { onDone(result != null) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Register a device", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = T.text)

            // Success state — show credentials once (the secret is shown only once).
            val created = result
            // Once a device is created, return@Column skips the inputs below. The form cannot be
            // sent again from this sheet instance.
            if (created != null) {
                Text(
                    "Device created. Wire your router to these credentials — the device key is its " +
                        "RADIUS username and the secret is its password. Copy the secret now; it cannot " +
                        "be shown again.",
                    fontSize = 13.sp,
                    color = T.textDim,
                )
                Column(Modifier.fillMaxWidth().border(1.dp, T.ruleStrong, RoundedCornerShape(12.dp)).padding(12.dp)) {
                    // Each copy button puts exactly the shown value on the clipboard.
                    CredRow("Device key", created.deviceKey) { clipboard.setText(AnnotatedString(created.deviceKey)) }
                    Spacer(Modifier.height(8.dp))
                    // A null secret is shown and copied as an empty string.
                    CredRow("Secret", created.radiusSecret.orEmpty()) { clipboard.setText(AnnotatedString(created.radiusSecret.orEmpty())) }
                }
                Button(
                    onClick = { onDone(true) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = T.accent),
                ) { Text("Done") }
                return@Column
            }

            // Input state.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Device name *") },
                singleLine = true,
                enabled = !busy,
            )

            Text("Router type", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = T.textDim)
            // 2-column grid of device types.
            DEVICE_TYPES.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { t ->
                        val selected = type == t
                        // While busy, the clickable is left off entirely, so the type cannot
                        // change during a request.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) T.surfaceHi else T.surface)
                                .border(1.dp, if (selected) T.accent else T.ruleStrong, RoundedCornerShape(10.dp))
                                .let { if (busy) it else it.clickable { type = t } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(t, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                color = if (selected) T.accent else T.text)
                        }
                    }
                    // The five types chunk into rows of 2, 2 and 1. The last row gets a weighted
                    // spacer so its single cell keeps half the width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            OutlinedTextField(
                value = nasIp,
                onValueChange = { nasIp = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("NAS IP address (optional)") },
                singleLine = true,
                enabled = !busy,
            )

            error?.let { Text(it, color = T.fault, fontSize = 13.sp) }

            // nasIp is sent as typed, even when blank. The third argument is always null, and the
            // operator comes from the account.
            Button(
                enabled = !busy,
                onClick = {
                    error = null
                    busy = true
                    scope.launch {
                        // An Err becomes inline text. If the error has no message, a fixed
                        // fallback is shown.
                        when (val r = api.createDevice(name, type, null, placeId, nasIp, account.operatorId)) {
                            is ApiResult.Ok -> result = r.data
                            is ApiResult.Err -> error = r.message.ifBlank { "Couldn’t register the device." }
                        }
                        // busy is cleared after either branch. On success the next recomposition
                        // switches to the credentials view.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = T.accent),
            ) { Text(if (busy) "Creating…" else "Register device") }

            // Cancel reports false and is disabled while a request is running.
            TextButton(enabled = !busy, onClick = { onDone(false) }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}

@Composable
private fun CredRow(label: String, value: String, onCopy: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = T.textDim)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = T.text,
                modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.Monospace)
            TextButton(onClick = onCopy) { Text("Copy", color = T.accent) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StartSheet(api: AppApi, account: Account, onDone: (Boolean) -> Unit) {
    var busy by remember { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = { onDone(false) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Start an occasional subscription", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = T.text)
            Text(
                "$20,000 TZS/month. You'll pay via SeamlessPay; the subscription activates once payment is " +
                    "confirmed. (You can also manage it from the portal at portal.example/postpaid/subscription.)",
                fontSize = 13.sp, color = T.textDim,
            )
            Button(
                enabled = !busy,
                onClick = { busy = true; onDone(true) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = T.accent),
            ) { Text(if (busy) "Opening checkout…" else "Pay & start") }
            TextButton(enabled = !busy, onClick = { onDone(false) }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}

// --- Add place sheet --------------------------------------------------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlaceFormSheetAlt2(
    existing: Place?,
    seedSubdomain: String?,
    api: AppApi,
    accountId: Long,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Both the title and the activation code field depend only on whether existing is given.
    val title = if (existing != null) "Edit place" else "New place"
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // Place keeps no subdomain or timezone, so these start from the seed and the default.
    var subdomain by remember { mutableStateOf(seedSubdomain ?: "") }
    var timezone by remember { mutableStateOf("Africa/Dar_es_Salaam") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // No sheet state is passed, so the default state is used, which allows a partial expansion.
    // The fields sit directly in the sheet's content column without padding.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = T.surface) {
        Text(title, color = T.text, fontSize = 22.sp, fontFamily = grotesk)
        LabeledTextField("NAME", name, { name = it })
        LabeledTextField("SUBDOMAIN  (.portal.example)", subdomain, { subdomain = it })
        LabeledTextField("TIMEZONE", timezone, { timezone = it })
        if (existing == null) {
            // A new place needs an activation code.
            LabeledTextField("ACTIVATION CODE", code, { code = it.uppercase().trim() })
        }
        val err = error
        if (err != null) {
            Spacer(Modifier.height(8.dp))
            Text("• $err", color = T.fault, fontSize = 12.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(16.dp))
        // Save needs a name and a subdomain, and a new place also needs a code.
        PrimaryButton(
            "Save", enabled = name.isNotBlank() && subdomain.isNotBlank() && (existing != null || code.isNotBlank()), busy = busy,
            onClick = {
                scope.launch {
                    // busy is set inside the launched coroutine, so it changes only after the
                    // click handler has returned.
                    busy = true; error = null
                    // No request carries the subdomain, timezone or activation code; only the name is
                    // saved, by createPlace for a new place and updatePlace for an existing one.
                    val placeCode = code.takeIf { existing == null && it.isNotBlank() }
                    val r = if (existing != null) api.updatePlace(existing.id, name, null, null, null, null)
                        else api.createPlace(name, null, null, null, null)
                    // onSaved runs only for Ok carrying true. Otherwise the Err message, or a
                    // fixed line, is shown.
                    if (r is ApiResult.Ok && r.data) onSaved() else error = (r as? ApiResult.Err)?.message ?: "Couldn't save place"
                    busy = false
                }
            }
        )
    }
}

// --- Register device sheet (shows credentials once) -------------------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegisterDeviceSheet(
    api: AppApi,
    placeId: Long,
    account: Account,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onDone: (NewDevice?) -> Unit,
) {
    // The clipboard is used only by the copy-secret button in the registered view.
    val clipboard = LocalClipboardManager.current
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("MIKROTIK") }
    var nasIp by remember { mutableStateOf("") }   // optional — blank means dynamic IP
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<NewDevice?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.surfaceHi, contentColor = T.text, dragHandle = { BottomSheetDefaults.DragHandle(color = T.rule) }
    ) {
        // heightIn caps the body at 600 dp and verticalScroll lets the content scroll within it.
        // result decides between the form and the registered view.
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState())) {
            val made = result
            if (made == null) {
                Text("Register device", color = T.text, fontSize = 22.sp, fontFamily = grotesk)
                Spacer(Modifier.height(14.dp))
                // Edits to the name clear any shown error.
                LabeledTextField("NAME", name, { name = it; error = null })
                MicroLabel("TYPE")
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These chip choices differ from DEVICE_TYPES. The default MIKROTIK appears in
                    // both lists.
                    listOf("MIKROTIK", "RUIJIE_AP", "OMADA").forEach { kind ->
                        FilterChipV4(kind, type == kind) { type = kind }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Optional: blank means a dynamic address.
                LabeledTextField("NAS IP · optional, leave blank if dynamic", nasIp, { nasIp = it; error = null }, KeyboardType.Number)
                error?.let { Spacer(Modifier.height(8.dp)); Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono) }
                Spacer(Modifier.height(16.dp))
                // The button needs a non-blank name. busy is set inside the coroutine once it
                // starts.
                PrimaryButton("Register", enabled = name.isNotBlank(), busy = busy, onClick = {
                    scope.launch {
                        // An Err with a blank message falls back to a fixed line, and Ok swaps the
                        // sheet to the registered view.
                        busy = true; error = null
                        // The error falls back to a fixed message when the Err has none.
                        when (val r = api.createDevice(name, type, null, placeId, nasIp, account.operatorId)) {
                            is ApiResult.Ok -> result = r.data
                            is ApiResult.Err -> error = r.message.ifBlank { "Couldn't register device" }
                        }
                        busy = false
                    }
                })
            } else {
                // This view replaces the form, so the same sheet cannot send a second register
                // request.
                MicroLabel("DEVICE REGISTERED", color = T.accent)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("DEVICE KEY", color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
                    Text(made.deviceKey, color = T.text, fontSize = 12.sp, fontFamily = mono)
                }
                // The secret block appears only when the result carries a secret. The device key
                // is always shown.
                made.radiusSecret?.let { secret ->
                    Spacer(Modifier.height(12.dp))
                    MicroLabel("RADIUS SECRET · shown once")
                    Spacer(Modifier.height(4.dp))
                    Text(secret, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Copy secret", onClick = { clipboard.setText(AnnotatedString(secret)) }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(4.dp))
                    Text("Save it now — it can't be read again.", color = T.warn, fontSize = 10.sp, fontFamily = mono)
                }
                Spacer(Modifier.height(16.dp))
                // Done calls onDone with null rather than the created device.
                PrimaryButton("Done", onClick = { onDone(null) })
            }
        }
    }
}

/**
 * Setters over the passed state objects. Most of the register helpers below write sheet state
 * through them.
 */
private fun registerDeviceSheetSetBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun registerDeviceSheetSetError(error: MutableState<String?>, value: String?) { error.value = value }
private fun registerDeviceSheetSetName(name: MutableState<String>, value: String) { name.value = value }
private fun registerDeviceSheetSetNasIp(nasIp: MutableState<String>, value: String) { nasIp.value = value }
private fun registerDeviceSheetSetType(type: MutableState<String>, value: String) { type.value = value }

/** Creates the device at the place; result takes its device key, error the message of a failure. */
private suspend fun registerDeviceSubmit(
    api: AppApi, placeId: Long, account: Account, name: String, type: String, nasIp: String,
    busy: MutableState<Boolean>, result: MutableState<String?>, error: MutableState<String?>,
) {
    // On success only the device key is kept in result. busy is cleared after either branch, once
    // the request has returned.
    when (val r = api.createDevice(name, type, null, placeId, nasIp, account.operatorId)) {
        is ApiResult.Ok -> result.value = r.data.deviceKey
        is ApiResult.Err -> registerDeviceSheetSetError(error, r.message)
    }
    registerDeviceSheetSetBusy(busy, false)
}

/**
 * Copies the given text to the clipboard as an AnnotatedString.
 */
private fun registerDeviceSheetCopy(clipboard: ClipboardManager, text: String) { clipboard.setText(AnnotatedString(text)) }
/**
 * Always reports a change, whatever happened in the sheet.
 */
private fun registerDeviceSheetDone(onDone: (Boolean) -> Unit) { onDone(true) }

/**
 * Editing the name or the NAS IP clears any shown error, matching the sheets' inline field
 * handlers.
 */
private fun registerDeviceSheetNameChanged(name: MutableState<String>, error: MutableState<String?>, v: String) { registerDeviceSheetSetName(name, v); registerDeviceSheetSetError(error, null) }
/**
 * Picking a type leaves the error as it is.
 */
private fun registerDeviceSheetTypePicked(type: MutableState<String>, t: String) { registerDeviceSheetSetType(type, t) }
private fun registerDeviceSheetNasIpChanged(nasIp: MutableState<String>, error: MutableState<String?>, v: String) { registerDeviceSheetSetNasIp(nasIp, v); registerDeviceSheetSetError(error, null) }

// Marks the sheet busy, clears any error and registers the device in the background.
private fun registerDeviceSheetSubmit(
    scope: CoroutineScope,
    api: AppApi,
    placeId: Long, account: Account, busy: MutableState<Boolean>, error: MutableState<String?>,
    name: MutableState<String>, type: MutableState<String>, nasIp: MutableState<String>,
    result: MutableState<String?>,
) {
    // busy and error are set before launch, so busy is already true when the coroutine starts.
    // registerDeviceSubmit clears busy when it finishes.
    registerDeviceSheetSetBusy(busy, true); registerDeviceSheetSetError(error, null)
    scope.launch {
        // Field values are read from the state objects when the coroutine runs, not when submit is
        // called.
        registerDeviceSubmit(api, placeId, account, name.value, type.value, nasIp.value, busy, result, error)
    }
}

@Composable
private fun LabeledTextField(label: String, value: String, onValueChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) {
    MicroLabel(label)
    OutlinedTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), modifier = Modifier.fillMaxWidth(),
        colors = fieldColors(),
    )
    Spacer(Modifier.height(10.dp))
}
