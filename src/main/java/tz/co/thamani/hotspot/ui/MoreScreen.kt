/*
 * Renders the More tab of the hotspot app in Jetpack Compose. It shows a hub of menu rows, and
 * once a row is tapped it shows the sub-screen for that row's string key, which MoreScreen holds
 * in one piece of state. The device pages list hardware and open a bottom sheet where a tap queues
 * a device job, renames the Wi-Fi, switches each network's portal mode or syncs access points
 * through AppApi. These actions share one pattern: a plain helper receives MutableState holders,
 * sets a busy marker, clears old feedback and launches the request on a remembered scope, then
 * writes the result or error text and clears the marker. Lists come from produceState or
 * ResourcePane loaders, and a counter in state is bumped after a write so the matching loader runs
 * again.
 */
package tz.co.thamani.hotspot.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tz.co.thamani.hotspot.data.AccessPoint
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.DeviceCapabilities
import tz.co.thamani.hotspot.data.Operator
import tz.co.thamani.hotspot.data.PackageInfo
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.data.WifiNetwork
import tz.co.thamani.hotspot.data.WifiProject
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

// Entry point of the "More" tab: shows the hub, or the sub-screen whose key is open.
@Composable
fun MoreScreen(api: AppApi, account: Account, onSignOut: () -> Unit, modifier: Modifier = Modifier) {
    // null means the hub is shown; otherwise the key of the open sub-screen.
    var sub by remember { mutableStateOf<String?>(null) }
    // While a sub-screen is open, the system back gesture returns to the hub by clearing the key.
    // With the hub showing, the handler is disabled, so back falls through to whatever handler
    // sits below it.
    BackHandler(enabled = sub != null) { sub = null }

    // Each sub-screen receives a callback that sets the key back to null. Any key not listed here,
    // including null, falls to the else branch and shows the hub, so a row that reports an unknown
    // key leaves the hub in place.
    when (sub) {
        "usage" -> UsageScreen(api, { sub = null }, modifier)
        "packages" -> PackagesScreen(api, account, { sub = null }, modifier)
        "places" -> PlacesScreen(api, account, { sub = null }, modifier)
        "sellers" -> SellersScreen(api, account, { sub = null }, modifier)
        "activity" -> ActivityScreen(api, { sub = null }, modifier)
        "billing" -> BillingScreen(api, { sub = null }, modifier)
        "float" -> FloatScreen(api, { sub = null }, modifier)
        "support" -> SupportScreen(api, account, { sub = null }, modifier)
        "devices" -> SubScreen("DEVICES", "Devices", { sub = null }, modifier) {
            // Devices and Operators reuse the generic SubScreen frame with its back arrow instead
            // of a dedicated screen composable.
            DevicesBody(api, account)
        }
        "operators" -> SubScreen("PLATFORM", "Operators", { sub = null }, modifier) {
            OperatorsBody(api)
        }
        else -> MoreHub(api, account, { sub = it }, onSignOut, modifier)
    }
}

/**
 * Shared frame for sub-screens without their own layout. It draws a back arrow that calls onBack,
 * a small kicker label over the title and a 4 dp gap, then the caller's body in the same column.
 */
@Composable
private fun SubScreen(kicker: String, title: String, onBack: () -> Unit, modifier: Modifier, body: @Composable () -> Unit) {
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 20.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow has its own clickable and padding, so only the icon area, not the whole
            // header row, triggers onBack.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                Modifier.clickable(onClick = onBack).padding(8.dp), tint = T.textDim
            )
            Column {
                MicroLabel(kicker)
                Text(title, color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }
        Spacer(Modifier.height(4.dp))
        body()
    }
}

// ── Hub ──────────────────────────────────────────────────────────────────────

@Composable
private fun MoreHub(
    api: AppApi, account: Account, onOpen: (String) -> Unit, onSignOut: () -> Unit,
    modifier: Modifier,
) {
    // The hub is a lazy list whose items all come from moreHubItems, so which rows appear depends
    // only on the account flags read there.
    LazyColumn(modifier, contentPadding = PaddingValues(20.dp, 8.dp)) { moreHubItems(account, onOpen, onSignOut) }
}

// Alternate hub whose keys ("matching", "wallet", "hub_settings") MoreScreen does not handle.
@Composable
private fun MoreHubAlt(
    api: AppApi, account: Account, onOpen: (String) -> Unit, onSignOut: () -> Unit,
    modifier: Modifier,
) {
    // Builds its sections inline rather than through the item helpers. Each row hands its key to
    // onOpen, and the sign-out row shows the account name and role as its subtitle.
    LazyColumn(modifier, contentPadding = PaddingValues(20.dp, 8.dp)) {
        item { MicroLabel("Reconciliation") }
        item {
            MenuRow(
                "Reconcile payments", "Matching history with status",
                onClick = { onOpen("matching") },
            )
        }

        // Each section item puts a spacer before its micro label inside one lazy item, so the gap
        // and the label scroll together.
        item { Spacer(Modifier.height(12.dp)); MicroLabel("Account") }
        item {
            MenuRow("Wallet", "", onClick = { onOpen("wallet") })
        }

        item { Spacer(Modifier.height(12.dp)); MicroLabel("Layout") }
        item {
            MenuRow(
                "Customise Home cards",
                "Reorder or hide Home cards. Same set works on web (hotspot.example) — saved to your account.",
                onClick = { onOpen("hub_settings") },
            )
        }

        item { Spacer(Modifier.height(20.dp)); MicroLabel("Account") }
        item {
            MenuRow(
                "Sign out",
                "${account.name} · ${account.role}",
                onClick = onSignOut,
            )
        }
    }
}

// Lazy list items of the More hub and its sign-out section. Each menu row
// reports its key through the open callback.
private fun LazyListScope.supportItem(account: Account, onOpen: (String) -> Unit) {
  item {
    // Sales accounts see a subtitle about their own customers, and other roles see the broader
    // lookup and pending wording. The tap reports "support" either way.
    MenuRow(
      title = "Support",
      sub = if (account.isSales) "Look up your customer · resend a code"
      else "Customer lookup · pending · resend SMS",
      onClick = { onOpen("support") },
    )
  }
}

/**
 * One-row helper. moreHubItems adds it, like the float, billing, activity and usage rows, only for
 * accounts that are not sales.
 */
private fun LazyListScope.sellersItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Sellers", "Sales team · hire · commission", onClick = { onOpen("sellers") })
  }
}

private fun LazyListScope.floatItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Float", "Cash your agents hold · settle", onClick = { onOpen("float") })
  }
}

private fun LazyListScope.billingItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Billing", "What you owe the platform · pay invoices", onClick = { onOpen("billing") })
  }
}

private fun LazyListScope.activityItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Activity", "Live notification feed", onClick = { onOpen("activity") })
  }
}

private fun LazyListScope.usageItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Usage", "What customers use Wi-Fi for", onClick = { onOpen("usage") })
  }
}

/**
 * Added by moreHubItems only when account.isAdmin is true; its key opens the Operators sub-screen.
 */
private fun LazyListScope.operatorsItem(onOpen: (String) -> Unit) {
  item {
    MenuRow("Operators", "All tenants", onClick = { onOpen("operators") })
  }
}

private fun LazyListScope.signOutItem(onSignOut: () -> Unit) {
  item {
    // The spacers and caption live in the same lazy item as the button, so they stay attached to
    // it when the list scrolls.
    Spacer(Modifier.height(24.dp))
    GhostButton(
      text = "Sign out",
      onClick = onSignOut,
      modifier = Modifier.fillMaxWidth(),
      color = T.fault,
      icon = Icons.AutoMirrored.Filled.Logout,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = "REVOKES THIS TOKEN ONLY · BUILD v1.0.0 (1)",
      modifier = Modifier.fillMaxWidth(),
      color = T.textGhost,
      fontSize = 9.sp,
      fontFamily = mono,
      textAlign = TextAlign.Center,
    )
  }
}

// Biometric unlock toggle row.
@Composable
private fun BiometricToggle() {
    // Availability is checked on each composition. The early return comes before any remember
    // call, so no Session or switch state is created while biometrics are unavailable.
    val ctx = LocalContext.current
    if (!biometricAvailable(ctx)) return          // hide entirely when biometrics are unavailable
    // Session is built once from the context and kept while this composable stays in composition.
    // The switch's starting position is read from it.
    val session = remember { Session(ctx) }
    var on by remember { mutableStateOf(session.biometricEnabled) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            MicroLabel("BIOMETRIC UNLOCK")
            Text("require fingerprint / face / PIN on launch", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        }
        // A toggle updates the local state first, so the switch redraws at once, and then writes
        // the same value to session.biometricEnabled.
        Switch(checked = on, onCheckedChange = { on = it; session.biometricEnabled = it },
            colors = SwitchDefaults.colors(checkedThumbColor = T.bg, checkedTrackColor = T.accent))
    }
}

@Composable
private fun MenuRow(title: String, sub: String, onClick: () -> Unit) {
    Column {
        // The clickable comes before the padding, so the 16 dp vertical padding is part of the tap
        // target. The hairline below sits outside it.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = T.text, fontSize = 17.sp, fontFamily = grotesk)
                Text(sub, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = T.textGhost)
        }
        Hairline()
    }
}

/** Registered hotspot devices; tapping one opens its job sheet. */
@Composable
private fun DevicesBody(api: AppApi, account: Account) {
    // Selection is held as a MutableState object rather than a delegated var, so the same holder
    // can be passed down to DevicesList and to the select and clear helpers, which write into it.
    val jobsFor = remember { mutableStateOf<Device?>(null) }
    ResourcePane({ api.devices() }) { devices -> DevicesList(devices, account, jobsFor) }
    // The sheet is composed only while a device is selected. Its dismiss callback sets the holder
    // back to null, which removes the sheet on the next recomposition.
    jobsFor.value?.let { d -> DeviceJobSheet(api, d) { clearSelectedDevice(jobsFor) } }
}

/** Alternate devices body: the plain device list plus the "Add a device" enrolment notes. */
@Composable
private fun DevicesBodyAlt(api: AppApi, account: Account) {
    // The selection here is a delegated var, so rows set it directly through a closure instead of
    // through the helper functions.
    var jobsFor by remember { mutableStateOf<Device?>(null) }
    ResourcePane({ api.devices() }) { devices ->
        val clipboard = LocalClipboardManager.current
        Text("Registered devices", style = fieldLabel(), modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(10.dp))
        // An empty list replaces the rows with a single message; the enrolment notes below appear
        // either way.
        if (devices.isEmpty()) {
            Text("No devices registered yet.", color = T.textFaint, fontSize = 13.sp,
                fontFamily = grotesk, modifier = Modifier.padding(horizontal = 18.dp))
        } else {
            devices.forEach { d ->
                DeviceRow(d) { jobsFor = d }
            }
        }
        Spacer(Modifier.height(16.dp))

        Text("Add a device", style = fieldLabel(), modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(8.dp))
        Text("Onboarding a router issues a provisional API key — the control plane calls it " +
            "back to recognise first contact. Carry that key to the site and run it on the " +
            "router once. Rotating here invalidates the old key, so never paste the command " +
            "twice.", style = fieldLabel(false), modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(10.dp))
        // Keyed on company name and tenant id so the command is rebuilt when either changes. Both are
        // single-quoted so spaces or apostrophes stay one argument; for example, Mama's Shop
        // becomes 'Mama'\''s Shop'. The escaped dollar keeps Kotlin from interpolating, so the
        // shell itself runs the substitution, and its output is left unquoted.
        val cfgScript = remember(account.company, account.operatorId) {
            "/usr/bin/hotspot-enroll \$(/usr/bin/hs-detect json) " +
                shellQuote("https://${account.operatorId}.hotspot.example") + " " +
                shellQuote(account.company.orEmpty().trim())
        }
        // Copies the built command to the clipboard as plain text; nothing is run on the phone.
        GhostButton("Config script", { clipboard.setText(AnnotatedString(cfgScript)) },
            Modifier.padding(horizontal = 18.dp))
        Text("System Arsenal is not involved — this money path needs no third party to " +
            "authorise it. Rotate issues a brand-new key for a router that was already " +
            "onboarded and took calls (genuine recovery only).", style = fieldLabel(false),
            modifier = Modifier.padding(horizontal = 18.dp))
    }
    jobsFor?.let { d ->
        DeviceJobSheet(api, d) { jobsFor = null }
    }
}

/** Text style of the devices body: a label, or (false) the plainer style of its explanatory notes. */
private fun fieldLabel(label: Boolean = true) =
    TextStyle(color = if (label) T.textFaint else T.textGhost, fontSize = if (label) 10.sp else 11.sp, fontFamily = mono)

/** Wraps [s] in single quotes so a POSIX shell passes it through as one literal argument. */
private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

/**
 * Builds a status line of model, online state and formatted check-in stamp. For example, a device
 * with a null model that is offline reads "no fingerprint · OFFLINE · <stamp>". The stamp is
 * included for online devices too.
 */
private fun Device.sub(): String {
    // The last check-in time, so the row always shows a time.
    val lastSeen = prettyStamp(lastCheckin)
    return "${model ?: "no fingerprint"} · ${if (online) "ONLINE" else "OFFLINE"} · $lastSeen"
}

// Sets the device whose jobs are shown; null closes the view.
private fun selectDevice(jobsFor: MutableState<Device?>, device: Device?) { jobsFor.value = device }

@Composable
private fun DevicesList(devices: List<Device>, account: Account, jobsFor: MutableState<Device?>) {
    // The list is lazy, with the summary and the hint as extra items around the device rows.
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        devicesListContent(devices, account, jobsFor)
    }
}

private fun LazyListScope.devicesListContent(
    devices: List<Device>,
    account: Account,
    jobsFor: MutableState<Device?>,
) {
    item { DevicesSummary(devices) }
    // Sales accounts get a null click handler, so DeviceRow adds no clickable modifier and their
    // rows cannot open the job sheet. Every other role selects the tapped device into the shared
    // holder.
    items(devices) { device -> DeviceRow(device, if (!account.isSales) ({ selectDevice(jobsFor, device) }) else null) }
    item { DevicesHint(account) }
}

@Composable
private fun DevicesSummary(devices: List<Device>) {
    // Five devices with three online give "3/5"; an empty list gives "0/0".
    val online = devices.count { it.online }
    BigStat("$online/${devices.size}", "ONLINE")
    Spacer(Modifier.height(12.dp))
    Hairline()
}

@Composable
private fun DevicesHint(account: Account) {
    Spacer(Modifier.height(10.dp))
    // Only isSales decides which hint is shown.
    val hint = if (account.isSales) "device state only — no control actions" else "tap a device with actions to manage it"
    Text(hint, color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
}

/**
 * Used as the sheet's dismiss callback, so closing the sheet clears the selection.
 */
private fun clearSelectedDevice(jobsFor: MutableState<Device?>) = selectDevice(jobsFor, null)

/** One device row: status dot, name and status, then id, type, sessions or last-seen, captive state and vitals. */
@Composable
fun DeviceRow(d: Device, onClick: (() -> Unit)? = null) {
    // The clickable is chained in only when a handler is given, so read-only rows have no ripple
    // and no click semantics.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(d.online, size = 7); Spacer(Modifier.height(0.dp))
            // The name takes the remaining width through weight, which pushes the status text to
            // the right edge. The leading spaces separate it from the dot.
            Text("  ${d.name}", Modifier.weight(1f), color = T.text, fontSize = 17.sp, fontFamily = grotesk)
            Text(if (d.online) "ONLINE" else "OFFLINE",
                color = statusColor(if (d.online) "ONLINE" else "OFFLINE"), fontSize = 10.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(6.dp))
        // Parts are added only when they have something to show, then joined with a spaced dot. An
        // online device with id 7, type "router" and 3 active users reads "id 7  ·  router  ·  3
        // sessions". An offline one with a blank type and a check-in stamp reads "id 7  ·  last
        // seen <stamp>".
        buildList {
            add("id ${d.id}")
            if (d.type.isNotBlank()) add(d.type)
            if (d.online && d.activeUsers != null) add("${d.activeUsers} sessions")
            if (!d.online && d.lastCheckin.isNotBlank()) add("last seen ${prettyStamp(d.lastCheckin)}")
        }.joinToString("  ·  ").also {
            Text(it, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
        }
        // Captive-portal state of this device, if any.
        d.captive?.let { CaptiveLine(it) }
        // Each vital is added only when it is non-null, in the order uptime, CPU, router OS,
        // agent.
        val vitals = buildList {
            d.uptime?.let { add("up $it") }
            d.cpuLoad?.let { add("cpu $it") }
            d.rosVersion?.let { add("ros $it") }
            d.agentVersion?.let { add("agent $it") }
        }
        // Device vitals in the accent colour, shown only when any are reported.
        if (vitals.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(vitals.joinToString("  ·  "), color = T.accent, fontSize = 10.sp, fontFamily = mono)
        }
    }
    // The hairline is drawn outside the clickable column, so it is not part of the tap target.
    Hairline()
}

// Opens the full job sheet of a device, with the jobs its capabilities allow.
@Composable
private fun DeviceJobSheet(api: AppApi, device: Device, onDone: () -> Unit) =
    DeviceJobSheet(device, device.capabilities, rememberCoroutineScope(), api, deviceJobs(device.capabilities), onDone)

/**
 * Turns capability flags into (job key, label) pairs in a fixed order. With only walledGarden and
 * agentUpdate set, the list is WALLED_GARDEN then AGENT_UPDATE. With no flag set it is empty,
 * which the sheet counts toward its cloud-managed message.
 */
private fun deviceJobs(caps: DeviceCapabilities) = buildList {
    if (caps.portalPages) add("PORTAL_PAGES" to "Push branded captive-portal pages")
    if (caps.walledGarden) add("WALLED_GARDEN" to "Rebuild the allow-list")
    if (caps.agentUpdate) add("AGENT_UPDATE" to "Update the on-router agent")
}

// Alternate bottom sheet that offers the jobs a device supports as cards, derived from its capabilities.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceJobSheetAlt(api: AppApi, device: Device, onDone: () -> Unit) {
    // busy holds the kind of the job in flight, or null. result and error hold the latest
    // feedback, and each is shown by its own animated block.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var ssid by remember { mutableStateOf("") }
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val caps = device.capabilities
    val jobs = deviceJobs(caps)
    ModalBottomSheet(onDismissRequest = onDone, sheetState = sheetState, containerColor = T.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Capability jobs", color = T.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Signed jobs the device executes over the agent's reverse tunnel. Proxmox kinds are not available on OpenWRT.", color = T.textDim, fontSize = 12.sp)
            AnimatedVisibility(result != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                Text(result ?: "", color = T.ok, fontSize = 12.sp)
            }
            AnimatedVisibility(error != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                Text(error ?: "", color = T.fault, fontSize = 12.sp)
            }
            jobs.forEach { (kind, desc) ->
                if (kind == "AGENT_UPDATE") {
                    // The SSID field sits just above the AGENT_UPDATE card, and its value feeds
                    // that card's params.
                    OutlinedTextField(ssid, onValueChange = { ssid = it }, label = { Text("SSID (for SET_SSID)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = T.surfaceHi), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(kindLabel(kind), color = T.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(desc, color = T.textFaint, fontSize = 11.sp)
                        // Params are rebuilt on each recomposition, so the button always holds the
                        // current SSID text. If the field is left blank, set_ssid is an empty
                        // string. Other kinds pass an empty object.
                        val params = if (kind == "AGENT_UPDATE") buildJsonObject { put("set_ssid", ssid) } else buildJsonObject {}
                        JobActionButton(api, device, kind, params, busy, scope, { busy = it }, { result = it }, { error = it })
                    }
                }
            }
        }
    }
}

// One job card's action: queues the job through deviceJob, which carries only the job kind, so
// params do not reach the server. While any job of the sheet runs, taps are ignored.
@Composable
private fun JobActionButton(
    api: AppApi, device: Device, kind: String, params: JsonObject, busy: String?, scope: CoroutineScope,
    setBusy: (String?) -> Unit, setResult: (String?) -> Unit, setError: (String?) -> Unit,
) {
    // The label switches to an ellipsis only on the card whose kind is running; the other cards
    // keep "Run".
    GhostButton(if (busy == kind) "…" else "Run", onClick = {
        if (busy != null) return@GhostButton
        setBusy(kind); setResult(null); setError(null)
        scope.launch {
            // Sorts the outcome into result or error text; Ok gives "Queued: <kind>".
            when (val r = api.deviceJob(device.id, kind)) {
                is ApiResult.Ok -> setResult("Queued: $kind")
                is ApiResult.Err -> setError(r.message)
            }
            // Runs after either branch, so the cards accept taps again once the server has
            // answered.
            setBusy(null)
        }
    }, modifier = Modifier.fillMaxWidth())
}

// Bottom sheet with the device header, Wi-Fi rename, job list and the optional sections.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceJobSheet(
    device: Device,
    caps: DeviceCapabilities,
    scope: CoroutineScope,
    api: AppApi,
    jobs: List<Pair<String, String>>,
    onDismiss: () -> Unit,
) {
    // All four states are remembered inside this sheet, so they start empty each time the sheet is
    // opened for a device.
    val resultState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val ssidState = remember { mutableStateOf("") }
    // Holds null when idle, "SSID" during a rename, or a job key while that job is being queued.
    // Because one holder covers both, a running rename also disables the job rows, and a running
    // job blocks the rename.
    val busyState = remember { mutableStateOf<String?>(null) } // action currently running

    ModalBottomSheet(
        onDismissRequest = onDismiss,
    ) {
        // The height cap plus vertical scroll keep a long sheet, with rename, jobs, Wi-Fi and
        // access points together, at most 680 dp tall and scrollable inside.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 30.dp)
                .heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(device.name, color = T.text, fontSize = 22.sp, fontFamily = grotesk)
            // listOfNotNull drops a null model or place. A device of type "router" with no model,
            // at place "Depot" with id 12, reads "router · @ Depot · id 12".
            Text(
                listOfNotNull(device.type, device.model, device.placeName?.let { "@ $it" }, "id ${device.id}").joinToString(" · "),
                color = T.textFaint, fontSize = 10.sp, fontFamily = mono
            )
            Spacer(Modifier.height(16.dp))

            // Result / error feedback strip
            resultState.value?.let {
                // Result and error each appear only while they are set, with a check mark or a
                // bullet marking success or failure.
                Text("✓ $it", color = T.accent, fontSize = 12.sp, fontFamily = mono)
                Spacer(Modifier.height(12.dp))
            }
            errorState.value?.let {
                Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono)
                Spacer(Modifier.height(12.dp))
            }

            // SSID rename row
            if (caps.ssidRename) {
                MicroLabel("WI-FI NAME")
                // Editing the name clears any previous error through deviceJobSheetSsidChanged.
                OutlinedTextField(
                    value = ssidState.value,
                    onValueChange = { deviceJobSheetSsidChanged(ssidState, errorState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Leave blank to just save locally", color = T.textGhost) },
                    singleLine = true,
                    colors = fieldColors(),
                )
                Spacer(Modifier.height(8.dp))
                // Shows an ellipsis only while the rename holds the busy marker.
                GhostButton(
                    if (busyState.value == "SSID") "…" else "Rename Wi-Fi",
                    onClick = { deviceJobSheetSubmitSsid(scope, ssidState, busyState, errorState, resultState, api, device) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
            }

            // Job queue buttons
            jobs.forEach { (jobKey, label) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = busyState.value == null) {
                            // The row's clickable is enabled only while busy is null.
                            // deviceJobSheetSubmitJob relies on that and sets busy without
                            // checking it.
                            deviceJobSheetSubmitJob(jobKey, scope, busyState, errorState, resultState, api, device)
                        }
                        .padding(vertical = 14.dp)
                ) {
                    // The running job's label gets a trailing ellipsis; the other rows keep their
                    // plain label.
                    Text(if (busyState.value == jobKey) "$label…" else label, color = T.text, fontSize = 16.sp, fontFamily = grotesk)
                    Text(jobKey, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
                }
                Hairline()
            }

            // Captive-portal section (only if supported)
            if (caps.portalPush) {
                Spacer(Modifier.height(8.dp))
                // WifiSection loads its own data for this device id and keeps its own busy and
                // note state, apart from the sheet's.
                WifiSection(api, deviceId = device.id)
            }

            // Access points (only if supported)
            if (caps.apInventory) {
                Spacer(Modifier.height(16.dp))
                AccessPointsSection(api, device)
            }

            // The fallback message appears only when none of the four kinds of content above was
            // shown.
            if (jobs.isEmpty() && !caps.ssidRename && !caps.portalPush && !caps.apInventory) {
                Text(
                    "This device is cloud-managed — no on-device actions available here.",
                    color = T.textGhost, fontSize = 10.sp, fontFamily = mono,
                )
            }
        }
    }
}

/**
 * Small accessors over the sheet's state holders, used by the submit and change handlers below.
 */
private fun deviceJobSheetBusy(busy: MutableState<String?>): String? = busy.value

private fun deviceJobSheetSetBusy(busy: MutableState<String?>, value: String?) { busy.value = value }

private fun deviceJobSheetSetResult(result: MutableState<String?>, value: String?) { result.value = value }

private fun deviceJobSheetSetError(error: MutableState<String?>, value: String?) { error.value = value }

private fun deviceJobSheetSsid(ssid: MutableState<String>): String = ssid.value

private fun deviceJobSheetSetSsid(ssid: MutableState<String>, value: String) { ssid.value = value }

// Saves the Wi-Fi name through setSsid; a blank name never gets here (deviceJobSheetSubmitSsid).
private suspend fun deviceJobSheetSsidRequest(
    api: AppApi,
    device: Device,
    ssid: MutableState<String>,
    busy: MutableState<String?>,
    result: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Sends the field's text as it stands when the coroutine runs.
    when (val r = api.setSsid(device.id, ssid.value)) {
        is ApiResult.Ok -> {
            result.value = "Saved — admin API still deferred"
            // A success also clears any earlier error.
            error.value = null
        }
        // Falls back to fixed text when the error carries no message.
        is ApiResult.Err -> error.value = r.message.ifBlank { "Failed to save" }
    }
    // Restores the button label whether the save succeeded or failed.
    busy.value = null
}

// Queues one job through deviceJob.
private suspend fun deviceJobSheetJobRequest(
    api: AppApi,
    device: Device,
    job: String,
    busy: MutableState<String?>,
    result: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Same shape as the rename request, with the job key passed through as the job kind.
    when (val r = api.deviceJob(device.id, job)) {
        // A success clears any earlier error.
        is ApiResult.Ok -> {
            result.value = "Queued: $job"
            error.value = null
        }
        is ApiResult.Err -> error.value = r.message.ifBlank { "Failed to queue" }
    }
    // Cleared after both success and failure, so the rows re-enable.
    busy.value = null
}

private fun deviceJobSheetSsidChanged(
    ssid: MutableState<String>,
    error: MutableState<String?>,
    value: String,
) {
    // The text update and the error clear happen together, so an old failure disappears as soon as
    // the user types.
    deviceJobSheetSetSsid(ssid, value)
    deviceJobSheetSetError(error, null)
}

private fun deviceJobSheetSubmitSsid(
    scope: CoroutineScope,
    ssid: MutableState<String>,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    result: MutableState<String?>,
    api: AppApi,
    device: Device,
) {
    // A blank or whitespace-only name returns before anything changes, so no request is sent and
    // no feedback is cleared.
    if (deviceJobSheetSsid(ssid).isBlank()) return
    // Checked after the blank test. If a job or another rename is running, the tap is dropped.
    if (deviceJobSheetBusy(busy) != null) return
    // Busy is set and feedback cleared before the coroutine starts, so the label changes and the
    // old messages vanish on the frame after the tap.
    deviceJobSheetSetBusy(busy, "SSID")
    deviceJobSheetSetError(error, null)
    deviceJobSheetSetResult(result, null)
    scope.launch { deviceJobSheetSsidRequest(api, device, ssid, busy, result, error) }
}

private fun deviceJobSheetSubmitJob(
    job: String,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    result: MutableState<String?>,
    api: AppApi,
    device: Device,
) {
    // Setting the job key as busy disables every job row and puts the ellipsis on this one. Old
    // feedback is cleared before the launch.
    deviceJobSheetSetBusy(busy, job)
    deviceJobSheetSetError(error, null)
    deviceJobSheetSetResult(result, null)
    scope.launch { deviceJobSheetJobRequest(api, device, job, busy, result, error) }
}

@Composable
private fun WifiSection(
    api: AppApi,
    deviceId: Long,
) {
    val scope = rememberCoroutineScope()
    // Counter whose only role is to be a produceState key. doPortal's reload callback increments
    // it after a successful mode change, which reruns the fetch.
    val reload = remember { mutableStateOf(0) }
    // note holds the last mode-change message, which doPortal prefixes with a check mark on
    // success or a bullet on failure.
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val wifi =
        produceState<WifiProject?>(initialValue = null, wifiSectionReloadKey(reload)) {
            // Any non-Ok result leaves the value null, which renders the same "loading…" text as a
            // fetch still in progress.
            value = (api.wifi(deviceId) as? ApiResult.Ok)?.data
        }.value
    MicroLabel("WI-FI NETWORKS")
    Spacer(Modifier.height(8.dp))
    if (wifi == null) {
        Text("loading…", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        // The early return leaves out the note, the networks and the binding hint until data
        // arrives.
        return
    }
    val wifiView = wifi
    val noteText = wifiSectionNote(note)
    // The color is chosen by the message's first character: "• timeout" is drawn in the fault
    // color, and "✓ set to FREE" in the accent color.
    if (noteText != null) {
        Text(
            noteText,
            color = if (noteText.startsWith("•")) T.fault else T.accent,
            fontSize = 11.sp,
            fontFamily = mono,
        )
        Spacer(Modifier.height(8.dp))
    }
    wifiView.networks.forEach { nwk ->
        Column(Modifier.padding(vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nwk.name,
                    modifier = Modifier.weight(1f),
                    color = T.text,
                    fontSize = 15.sp,
                    fontFamily = grotesk,
                )
                // The network state is mapped onto statusColor's vocabulary. SELLING uses the
                // ACTIVE color, OFF the OFFLINE color, and any other state, for example FREE, the
                // PENDING color.
                Text(
                    nwk.state,
                    color =
                        statusColor(
                            when (nwk.state) {
                                "SELLING" -> "ACTIVE"
                                "OFF" -> "OFFLINE"
                                else -> "PENDING"
                            },
                        ),
                    fontSize = 10.sp,
                    fontFamily = mono,
                )
            }
            Spacer(Modifier.height(6.dp))
            // All three chips disable together while a mode change for any network in this section
            // is in flight.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // SELL also needs the portal binding to be known
                PortalChip(
                    "SELL",
                    enabled = wifiView.portalBindingKnown && !wifiSectionBusy(busy),
                ) {
                    wifiSectionSell(
                        api,
                        scope,
                        deviceId,
                        nwk,
                        busy,
                        note,
                        reload,
                    )
                }
                // OPEN and OFF only need the section to be idle.
                PortalChip("OPEN", enabled = !wifiSectionBusy(busy)) {
                    wifiSectionOpen(
                        api,
                        scope,
                        deviceId,
                        nwk,
                        busy,
                        note,
                        reload,
                    )
                }
                PortalChip("OFF", enabled = !wifiSectionBusy(busy)) {
                    wifiSectionOff(
                        api,
                        scope,
                        deviceId,
                        nwk,
                        busy,
                        note,
                        reload,
                    )
                }
            }
        }
        Hairline()
    }
    // Explains the greyed-out SELL chip whenever the binding is unknown.
    if (!wifiView.portalBindingKnown) {
        Spacer(Modifier.height(6.dp))
        Text(
            "SELL is disabled until the portal binding is learned " +
                "(portal side: Sites → the site → Learn binding).",
            color = T.textGhost,
            fontSize = 10.sp,
            fontFamily = mono,
        )
    }
}

/**
 * Readers for the section's holders. Reading reload during composition makes the produceState key
 * follow the counter.
 */
private fun wifiSectionReloadKey(reload: MutableState<Int>): Int = reload.value

private fun wifiSectionBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun wifiSectionNote(note: MutableState<String?>): String? = note.value

// SELL chip: the network sells through the portal (mode PORTAL).
private fun wifiSectionSell(
    api: AppApi, scope: CoroutineScope, deviceId: Long, nwk: WifiNetwork,
    busy: MutableState<Boolean>, note: MutableState<String?>, reload: MutableState<Int>,
) = doPortal(api, scope, deviceId, nwk.ssidId, "PORTAL", { busy.value = it }, { note.value = it }, { reload.value++ })

// OPEN chip: the network is open to everyone (mode FREE).
private fun wifiSectionOpen(
    api: AppApi, scope: CoroutineScope, deviceId: Long, nwk: WifiNetwork,
    busy: MutableState<Boolean>, note: MutableState<String?>, reload: MutableState<Int>,
) = doPortal(api, scope, deviceId, nwk.ssidId, "FREE", { busy.value = it }, { note.value = it }, { reload.value++ })

// OFF chip: the network is taken down (mode DOWN).
private fun wifiSectionOff(
    api: AppApi, scope: CoroutineScope, deviceId: Long, nwk: WifiNetwork,
    busy: MutableState<Boolean>, note: MutableState<String?>, reload: MutableState<Int>,
) = doPortal(api, scope, deviceId, nwk.ssidId, "DOWN", { busy.value = it }, { note.value = it }, { reload.value++ })

/* ── Wi-Fi section: portal mode per network ───────────────────────── */

@Composable
private fun WifiSectionAlt(api: AppApi, deviceId: Long) {
    // Same flow as WifiSection with delegated vars: the chips are named after the raw modes, with
    // one row per network and the message in plain text color.
    val scope = rememberCoroutineScope()
    var reload by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Reloaded whenever a portal mode has been set
    val project by produceState<WifiProject?>(null, deviceId, reload) {
        value = (api.wifi(deviceId) as? ApiResult.Ok)?.data
    }

    // While project is null, whether still loading or failed, no rows are drawn.
    project?.networks?.forEach { n ->
        Row {
            PortalChip("PORTAL", !busy) {
                doPortal(api, scope, deviceId, n.ssidId, "PORTAL", { busy = it }, { msg = it }, { reload++ })
            }
            PortalChip("FREE", !busy) {
                doPortal(api, scope, deviceId, n.ssidId, "FREE", { busy = it }, { msg = it }, { reload++ })
            }
            PortalChip("DOWN", !busy) {
                doPortal(api, scope, deviceId, n.ssidId, "DOWN", { busy = it }, { msg = it }, { reload++ })
            }
        }
    }
    msg?.let { Text(it, color = T.text, fontSize = 12.sp, fontFamily = mono) }
}

/**
 * A disabled chip gets no clickable modifier, a ghost text color and a faded border, so it looks
 * and behaves inert.
 */
@Composable private fun PortalChip(text: String, enabled: Boolean, onClick: () -> Unit) {
    val c = if (enabled) T.text else T.textGhost
    Text(text, Modifier.then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
        .portalBorder(enabled).padding(horizontal = 14.dp, vertical = 8.dp), color = c, fontSize = 12.sp, fontFamily = mono)
}

/**
 * Draws a 1 dp pill outline with 20 dp corners, in the rule color at full alpha when enabled and
 * at 0.4 alpha when not.
 */
private fun Modifier.portalBorder(on: Boolean) =
    this.border(1.dp, if (on) T.rule else T.rule.copy(alpha = 0.4f), RoundedCornerShape(20.dp))

private fun doPortal(
    api: AppApi,
    scope: CoroutineScope,
    deviceId: Long,
    ssidId: Long,
    mode: String,
    busy: (Boolean) -> Unit,
    msg: (String?) -> Unit,
    reload: () -> Unit
) {
    // Busy is raised and the old message cleared before the launch, so the chips grey out on the
    // next frame while the request runs.
    busy(true); msg(null)
    scope.launch {
        // Busy is cleared in both branches. Only success bumps the reload counter, so a failure
        // keeps the current list and shows "• <message>". A FREE change that succeeds shows "✓ set
        // to FREE" and refetches.
        when (val r = api.setPortal(deviceId, ssidId, mode)) {
            is ApiResult.Ok -> { busy(false); msg("✓ set to $mode"); reload() }
            is ApiResult.Err -> { busy(false); msg("• ${r.message}") }
        }
    }
}

// Access points block of the more screen: loads the device's access points,
// shows a sync control, and lists each point with its status, adoption and
// client count.
@Composable
private fun AccessPointsSection(api: AppApi, device: Device) {
    val scope = rememberCoroutineScope()
    // Incremented after each sync so produceState refetches the list.
    val reload = remember { mutableStateOf(0) }
    val syncing = remember { mutableStateOf(false) }

    // Reloads only when the reload counter changes.
    val apsState = produceState<List<AccessPoint>?>(null, reload.value) {
        // A non-Ok result leaves the value null, which shows as "loading…".
        val r = api.accessPoints(device.id); value = if (r is ApiResult.Ok) r.data else null
    }
    val aps = apsState.value

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, so the sync link sits at the right edge.
        MicroLabel("ACCESS POINTS", modifier = Modifier.weight(1f))
        Text(
            if (syncing.value) "syncing…" else "Sync now",
            color = T.accent, fontSize = 11.sp, fontFamily = mono,
            modifier = Modifier.clickable(enabled = !syncing.value) {
                // The link is disabled while syncing, so this section cannot start a second sync
                // before the first returns.
                accessPointsSectionStartSync(scope, syncing, api, device, reload)
            },
        )
    }
    // apSyncMessage is a single file-level state, so the last sync error shows under every
    // access-point section on screen. It stays until a later sync succeeds and clears it.
    apSyncMessage.value?.let { Text("• $it", color = T.fault, fontSize = 11.sp, fontFamily = mono) }
    Spacer(Modifier.height(8.dp))
    // Three cases: null for loading or a failed fetch, an empty list, or the rows.
    when {
        aps == null -> Text("loading…", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        aps.isEmpty() -> Text("No access points reported.", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        else -> aps.forEach { ap ->
            Column(Modifier.padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(ap.online, 6)
                    Spacer(Modifier.width(8.dp))
                    // A blank name falls back to the serial number.
                    Text(
                        ap.name.ifBlank { ap.sn }, color = T.text, fontSize = 14.sp,
                        fontFamily = grotesk, modifier = Modifier.weight(1f),
                    )
                    ap.adoption?.let { Text(it, color = T.accent, fontSize = 10.sp, fontFamily = mono) }
                    // Adoption and client count appear only when reported; 4 clients reads "  4
                    // cl".
                    ap.clients?.let { Text("  $it cl", color = T.textFaint, fontSize = 10.sp, fontFamily = mono) }
                }
                // The detail line is indented 14 dp, the 6 dp dot plus the 8 dp gap, so it lines
                // up under the name.
                Text(
                    "${ap.model} · ${ap.vendor.uppercase()} · ${ap.localIp}",
                    color = T.textFaint, fontSize = 9.sp, fontFamily = mono,
                    modifier = Modifier.padding(start = 14.dp, top = 2.dp),
                )
            }
            Hairline()
        }
    }
    Text(
        "Reyee is mirrored from Ruijie Cloud (~10 min).",
        color = T.textGhost, fontSize = 9.sp, fontFamily = mono,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * Public getters and setters over the section's holders, used by the sync helpers below.
 */
fun accessPointsSectionReloadKey(reload: MutableState<Int>): Int {
    return reload.value
}

fun accessPointsSectionSetReloadKey(reload: MutableState<Int>, value: Int) {
    reload.value = value
}

private fun accessPointsSectionSyncing(syncing: MutableState<Boolean>): Boolean {
    return syncing.value
}

fun accessPointsSectionSetSyncing(syncing: MutableState<Boolean>, value: Boolean) {
    syncing.value = value
}

private fun accessPointsSectionList(aps: State<List<AccessPoint>>): List<AccessPoint> {
    return aps.value
}

// Marks the section as syncing and starts the sync in the background.
fun accessPointsSectionStartSync(scope: CoroutineScope, syncing: MutableState<Boolean>, api: AppApi, device: Device, reload: MutableState<Int>) {
    // Syncing is set before the launch, so the link turns to "syncing…" and disables at once.
    accessPointsSectionSetSyncing(syncing, true)
    scope.launch { accessPointsSyncCoroutine(api, device, syncing, reload) }
}

// Syncs the device's access points, then reloads the list.
private suspend fun accessPointsSyncCoroutine(api: AppApi, device: Device, syncing: MutableState<Boolean>, reload: MutableState<Int>) {
    // The sync result is awaited before the reload, so the refetch sees whatever the sync
    // produced.
    val r = api.syncAps(device.id)
    // Err passes its message; Ok passes null, which clears any earlier error.
    snackbar((r as? ApiResult.Err)?.message)
    // Incremented after both outcomes, so the list is refetched even when the sync failed.
    accessPointsSectionSetReloadKey(reload, accessPointsSectionReloadKey(reload) + 1)
    // Cleared last, which re-enables the link after the reload key has already moved.
    accessPointsSectionSetSyncing(syncing, false)
}

// Message of the last access-point sync: its error, or null after a success. There is no snackbar
// host, so AccessPointsSection shows it under its header.
private val apSyncMessage = mutableStateOf<String?>(null)

/**
 * The only writer of apSyncMessage.
 */
private fun snackbar(message: String?) { apSyncMessage.value = message }

// ── Operators ────────────────────────────────────────────────────────────────
@Composable
private fun OperatorsBody(api: AppApi) {
    // remember(api) keeps one loader lambda across recompositions and builds a new one only when
    // api changes.
    val listFn = remember(api) { suspend { api.operators() } }
    ResourcePane(listFn) { operators -> operators.forEach { OperatorRow(it) } }
}

@Composable
fun OperatorRow(op: Operator) {
    Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(op.name, color = T.text, fontSize = 17.sp, fontFamily = grotesk)
                // Shows the device count and lifetime takings, formatted by money.
                Text("${op.devices} devices · lifetime ${money(op.lifetimeTzs)}", color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
            }
            // Shows the operator id as a query fragment; id 4 reads "&operator=4".
            Text("&operator=${op.id}", color = T.accent, fontSize = 10.sp, fontFamily = mono)
        }
    }
    Hairline()
}

private fun LazyListScope.moreHubItems(
    account: Account,
    onOpen: (String) -> Unit,
    onSignOut: () -> Unit
) {
    item {
        // The kicker combines role and account id, as in "<role> · id 31", above the account name.
        ScreenHeader("${account.role} · id ${account.id}", account.name)
        account.company?.let { company ->
            Text(
                company,
                modifier = Modifier.padding(top = 2.dp),
                color = T.textDim,
                fontSize = 13.sp,
                fontFamily = grotesk)
        }
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth()) {
            // The commission column appears only when commissionPct is set, so the row holds two
            // or three equal-weight columns. toInt drops any fractional part, so 12.7 would show
            // as "12%".
            account.commissionPct?.let { pct ->
                StatColumn("COMMISSION", "${pct.toInt()}%", modifier = Modifier.weight(1f))
            }
            StatColumn("ROLE", account.role, modifier = Modifier.weight(1f))
            // A null operatorId shows "—"; otherwise the id's string form is shown.
            StatColumn("TENANT", (account.operatorId ?: "—").toString(), modifier = Modifier.weight(1f))
        }
        // Only sales accounts see their device assignment.
        if (account.isSales) {
            Spacer(Modifier.height(14.dp))
            // An empty assignment list means the account may use every device of the operator
            val devices = if (account.devices.isEmpty()) {
                "all operator devices"
            } else {
                // Names are joined with the default ", " separator; two devices read "devices:
                // Gate, Shop".
                account.devices.joinToString { it.name }
            }
            Text(
                "devices: $devices",
                color = T.textFaint,
                fontSize = 11.sp,
                fontFamily = mono)
        }
        Spacer(Modifier.height(16.dp))
        // BiometricToggle draws nothing when biometrics are unavailable, which leaves just the two
        // spacers.
        BiometricToggle()
        Spacer(Modifier.height(20.dp))
        Hairline()
    }
    // Sites, Devices, Packages and Support show for every account; the sales flag only changes
    // their subtitles.
    item {
        MenuRow(
            "Sites",
            if (account.isSales) "Where you work · devices · maps" else "Physical places · hardware · maps"
        ) { onOpen("places") }
    }
    item {
        MenuRow("Devices", "Devices · agent health · Wi-Fi") { onOpen("devices") }
    }
    item {
        MenuRow("Packages", "Packages you can generate") { onOpen("packages") }
    }
    supportItem(account, onOpen)
    // These five rows are hidden from sales accounts.
    if (!account.isSales) {
        sellersItem(onOpen)
        floatItem(onOpen)
        billingItem(onOpen)
        activityItem(onOpen)
        usageItem(onOpen)
    }
    // Checked separately from isSales, so an account with both flags gets the operators row but
    // not the five above.
    if (account.isAdmin) {
        operatorsItem(onOpen)
    }
    // Sign-out comes last for every account.
    signOutItem(onSignOut)
}

@Composable
private fun PackagesBody(api: AppApi) {
    // remember(api) keeps the loader lambda stable across recompositions, as in OperatorsBody.
    ResourcePane(load = remember(api) {
        suspend { api.packages() }
    }) { packages ->
        packages.forEach { PackageRow(it) }
    }
}

@Composable
private fun PackageRow(p: PackageInfo) {
    Column(Modifier.padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Inactive packages dim the name and price to the ghost color; the TZS unit stays
            // faint either way.
            Text(p.name, color = if (p.active) T.text else T.textGhost, fontFamily = grotesk,
                fontSize = 17.sp, modifier = Modifier.weight(1f))
            Text(money(p.priceTzs), color = if (p.active) T.text else T.textGhost, fontFamily = grotesk,
                fontWeight = FontWeight.Light, fontSize = 18.sp)
            Text(" TZS", color = T.textFaint, fontFamily = mono, fontSize = 10.sp)
        }
        Spacer(Modifier.height(4.dp))
        // Detail line: id, optional duration, lock state and remaining stock
        val parts = buildList {
            add("id ${p.id}")
            // The duration is added only for a positive number of minutes; zero or less leaves it
            // out.
            if (p.durationMinutes > 0) add(duration(p.durationMinutes))
            // Device-locked packages name their device, or "device" when deviceName is null.
            add(if (p.deviceLocked) "locked · ${p.deviceName ?: "device"}" else "shared")
            add("stock ${p.unusedCount}")
        }
        // A package with no unused stock draws the whole detail line in the warn color. An untimed
        // shared package with id 9 reads "id 9  ·  shared  ·  stock 0" in that color.
        Text(parts.joinToString("  ·  "), color = if (p.unusedCount == 0) T.warn else T.textFaint,
            fontFamily = mono, fontSize = 10.sp)
    }
    Hairline()
}
