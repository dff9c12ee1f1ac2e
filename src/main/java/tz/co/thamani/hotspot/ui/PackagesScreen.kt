/*
 * Shows the hotspot package catalogue with a status filter and a bottom-sheet form for creating,
 * editing and archiving packages. PackagesScreen hands loadPackages to ResourcePane under a key
 * built from the filter and a reload counter. It keeps the devices from the latest load in
 * devicesForForm for the form's device picker. When a form sheet closes, it reports through
 * onDone(changed), and only a real change bumps the counter and so changes the key. Sales accounts
 * get a read-only list: no New button, no filter chips and no clickable rows.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.PackageInfo
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * Fetches packages for the given status, then devices. An error from the package call is returned
 * unchanged, but a failed device call just yields an empty list, so the screen still loads and the
 * form only loses its "sells on" picker.
 */
private suspend fun loadPackages(api: AppApi, status: String): ApiResult<PackagesData> {
    val packages = api.packages(status)
    if (packages is ApiResult.Err) return packages
    // devices only feed the form's "sells on" picker — best-effort.
    val devices = (api.devices() as? ApiResult.Ok)?.data ?: emptyList()
    // The cast cannot fail here because the Err case has already returned above.
    return ApiResult.Ok(PackagesData((packages as ApiResult.Ok).data, devices))
}

/** The catalogue. Non-sales accounts can create, edit and archive packages;
 *  archived codes keep working to expiry. */
@Composable
fun PackagesScreen(api: AppApi, account: Account, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Holds one of "active", "archived" or "all" and is passed straight to api.packages. Sales
    // accounts have no chips, so for them it stays "active".
    var status by remember { mutableStateOf("active") }
    // Counts successful saves. Its only job is to change the ResourcePane key after the form
    // reports a change.
    var reloadKey by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    // Holds the package whose edit sheet is open, and null when no edit sheet is shown.
    var editing by remember { mutableStateOf<PackageInfo?>(null) }
    // Filled from the content lambda on each successful load. It stays empty until a load
    // succeeds, which hides the device picker in the create form.
    var devicesForForm by remember { mutableStateOf<List<Device>>(emptyList()) }
    val canManage = !account.isSales

    Column(modifier = modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 16.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back",
                tint = T.textDim, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Column(Modifier.weight(1f)) {
                MicroLabel("CATALOGUE")
                Text("Packages", style = MaterialTheme.typography.titleLarge, color = T.text)
            }
            if (canManage) {
                // Opening the create sheet only sets a flag; the sheet itself is composed at the
                // end of this function.
                GhostButton("New", { creating = true }, icon = Icons.Filled.Add)
            }
        }

        if (canManage) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair maps the status value sent to the API to the chip label, and a chip
                // reads as selected when its value equals the current status.
                listOf("active" to "ACTIVE", "archived" to "ARCHIVED", "all" to "ALL").forEach { (value, label) ->
                    FilterChipV4(label, selected = status == value) { status = value }
                }
            }
        }

        // The key "$status/$reloadKey" changes when the filter changes or after a save, for
        // example "active/0" becomes "active/1". The content lambda also copies the loaded devices
        // into devicesForForm.
        ResourcePane(
            { loadPackages(api, status) },
            key = "$status/$reloadKey",
        ) { data ->
            devicesForForm = data.devices
            if (data.packages.isEmpty()) {
                EmptyState("No packages here.")
            } else {
                LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                    // The row's onClick is null for sales accounts, so their rows get no click
                    // handler and cannot open the editor.
                    items(data.packages) { p ->
                        PackageManageRow(p, onClick = if (canManage) ({ editing = p }) else null)
                    }
                    // Adds a footer as the last list item, with wording that depends on whether
                    // the account can manage packages.
                    item {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            if (canManage) "prices/limits are editable here; archived codes keep working to expiry"
                            else "prices are portal-only — the app reads price_tzs",
                            color = T.textGhost, fontFamily = mono, fontSize = 10.sp,
                        )
                    }
                }
            }
        }
    }

    // existing = null puts the sheet in create mode. Dismissing it reports false, which closes it
    // without a reload.
    if (creating) {
        PackageFormSheet(api, devices = devicesForForm, existing = null) { changed ->
            creating = false
            if (changed) reloadKey++
        }
    }
    // Opens the same sheet in edit mode for the tapped package, and clears editing when the sheet
    // is done.
    editing?.let { p ->
        PackageFormSheet(api, devices = devicesForForm, existing = p) { changed ->
            editing = null
            if (changed) reloadKey++
        }
    }
}

@Composable
private fun PackageManageRow(p: PackageInfo, onClick: (() -> Unit)?) {
    // The clickable modifier is added only when a handler is given; otherwise Modifier adds
    // nothing.
    Column(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 14.dp),
    ) {
        // Archived packages dim both their name and their price to the ghost colour, and they show
        // an ARCHIVED tag before the price.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                p.name, color = if (p.archived) T.textGhost else T.text,
                fontFamily = grotesk, fontSize = 17.sp,
                modifier = Modifier.weight(1f),
            )
            if (p.archived) {
                Text("ARCHIVED  ", color = T.textGhost,
                    fontFamily = mono, fontSize = 9.sp)
            }
            Text(
                money(p.priceTzs),
                color = if (p.archived) T.textGhost else T.text,
                fontWeight = FontWeight.Light, fontFamily = grotesk, fontSize = 18.sp,
            )
            Text(" TZS", color = T.textFaint, fontFamily = mono, fontSize = 10.sp)
        }
        Spacer(Modifier.height(4.dp))
        // Builds the detail line and leaves out any zero duration or zero data limit. For example,
        // a shared package with no duration, rate limit "2M/2M", data limit 500 and 3 unused codes
        // reads "2M/2M  ·  500MB  ·  shared  ·  stock 3". A locked package with no device name
        // shows "locked · device".
        val bits = buildList {
            if (p.durationMinutes > 0) add(duration(p.durationMinutes))
            p.rateLimit?.let { add(it) }
            if (p.dataLimitMb > 0) add("${p.dataLimitMb}MB")
            add(if (p.deviceLocked) "locked · ${p.deviceName ?: "device"}" else "shared")
            add("stock ${p.unusedCount}")
        }
        // The line turns to the warning colour only for a live package that is out of stock,
        // meaning unusedCount is 0 and it is not archived.
        Text(
            bits.joinToString("  ·  "),
            color = if (p.unusedCount == 0 && !p.archived) T.warn else T.textFaint,
            fontFamily = mono, fontSize = 10.sp,
        )
    }
    Hairline()
}

// ── create / edit sheet ──────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PackageFormSheet(
    api: AppApi,
    devices: List<Device>,
    existing: PackageInfo?,
    onDone: (changed: Boolean) -> Unit,
) {
    // Save and archive calls are launched in this scope, so they are tied to the sheet's time in
    // composition.
    val scope = rememberCoroutineScope()
    val editing = existing != null

    // Every field is seeded from existing once through remember; in create mode all fields start
    // blank.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var price by remember { mutableStateOf(existing?.priceTzs?.toInt()?.toString() ?: "") }
    // A stored duration or data limit of 0 is shown as an empty field rather than "0". For
    // duration, this keeps the submit button disabled until a positive number is typed.
    var minutes by remember { mutableStateOf(existing?.durationMinutes?.takeIf { it > 0 }?.toString() ?: "") }
    var rate by remember { mutableStateOf(existing?.rateLimit ?: "") }
    var dataLimit by remember { mutableStateOf(existing?.dataLimitMb?.takeIf { it > 0 }?.toString() ?: "") }
    // A null value means the package sells on every device. It is only sent when creating a
    // package.
    var soldOn by remember { mutableStateOf(existing?.deviceId) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping away or tapping outside the sheet reports no change, so the list is not reloaded.
    ModalBottomSheet(onDismissRequest = { onDone(false) }, sheetState = sheet,
        containerColor = T.surface) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)
                .heightIn(max = 640.dp).verticalScroll(rememberScrollState()),
        ) {
            Text(if (editing) "Edit package" else "New package",
                color = T.text, fontFamily = grotesk, fontSize = 22.sp)
            Spacer(Modifier.height(14.dp))

            PkgField("NAME", name, { name = it; error = null })
            // Keeps only digits, up to 7 of them, so typing "1,500" stores "1500". The largest
            // value, 9999999, still fits in an Int.
            PkgField("PRICE TZS", price, { price = it.filter(Char::isDigit).take(7); error = null },
                keyboard = KeyboardType.Number)
            PkgField("DURATION · minutes", minutes,
                { minutes = it.filter(Char::isDigit).take(6); error = null }, keyboard = KeyboardType.Number)
            // The rate limit is free text; it is trimmed on submit and sent as is, and an empty
            // value is allowed.
            PkgField("RATE LIMIT · e.g. 2M/2M · optional", rate, { rate = it; error = null })
            // A blank or 0 data limit is sent as 0, which the label describes as unlimited.
            PkgField("DATA LIMIT MB · 0 = unlimited", dataLimit,
                { dataLimit = it.filter(Char::isDigit).take(6); error = null }, keyboard = KeyboardType.Number)

            // This warning appears only in edit mode, because only updates affect codes that have
            // already been sold.
            if (editing) {
                Text("Changing duration or rate limit also re-applies to every UNUSED code " +
                    "already sold from this package. Price and name don't — those sales are banked.",
                    color = T.warn, fontFamily = mono, fontSize = 10.sp,
                    modifier = Modifier.padding(bottom = 8.dp))
            }

            // The device a package sells on is only picked when creating it.
            if (!editing && devices.isNotEmpty()) {
                MicroLabel("SELLS ON · none = every device")
                Spacer(Modifier.height(6.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The "ALL" chip maps to null, which is the value create sends as JsonNull.
                    FilterChipV4("ALL", selected = soldOn == null) { soldOn = null }
                    devices.forEach { d ->
                        FilterChipV4(d.name, selected = soldOn == d.id) { soldOn = d.id }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // Any edit to a field clears this message, so it only shows the result of the last
            // failed request.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text("• $it", color = T.fault, fontFamily = mono, fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
            // The button is enabled only for a non-blank name, a price above 0 and a duration
            // above 0. For example, a price of "0" keeps it disabled. These conditions are what
            // let the toInt calls below parse the digit-only fields.
            PrimaryButton(
                if (editing) "Save package" else "Create package",
                busy = busy,
                enabled = name.isNotBlank() && (price.toIntOrNull() ?: 0) > 0 && (minutes.toIntOrNull() ?: 0) > 0,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // The values are gathered into a map of mixed types and then cast back out
                        // by key for the typed API calls. device_id is only included in create
                        // mode.
                        val body = buildMap {
                            put("name", name.trim())
                            put("price_tzs", price.toInt())
                            put("duration_minutes", minutes.toInt())
                            put("rate_limit", rate.trim())
                            put("data_limit_mb", dataLimit.toIntOrNull() ?: 0)
                            if (!editing) put("device_id", soldOn?.let { JsonPrimitive(it) } ?: JsonNull)
                        }
                        // existing is non-null whenever editing is true. JsonNull reads as no device.
                        val res = if (editing) api.updatePackage(existing!!.id, body["name"] as String, body["price_tzs"] as Int,
                            body["duration_minutes"] as Int, body["rate_limit"] as String, body["data_limit_mb"] as Int)
                        else api.createPackage(body["name"] as String, body["price_tzs"] as Int, body["duration_minutes"] as Int,
                            body["rate_limit"] as String, body["data_limit_mb"] as Int, (body["device_id"] as? JsonPrimitive)?.longOrNull)
                        // busy is cleared before the result is checked, so the button comes back
                        // for both success and failure.
                        busy = false
                        // Success closes the sheet with changed = true, which triggers a reload.
                        // An error keeps the sheet open and shows the server's message.
                        when (res) {
                            is ApiResult.Ok -> onDone(true)
                            is ApiResult.Err -> error = res.message
                        }
                    }
                },
            )
            // The archive toggle exists only in edit mode, and its label and colour follow the
            // package's current archived flag.
            if (editing) {
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    if (existing!!.archived) "Unarchive · put back on sale" else "Archive · remove from sale",
                    color = if (existing.archived) T.accent else T.warn,
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            // This toggles the archived state: archived is the opposite of the
                            // package's current state.
                            val res = api.archivePackage(existing.id, archived = !existing.archived)
                            // Same handling as save: busy is reset, success closes and reloads,
                            // and an error stays in the sheet.
                            busy = false
                            when (res) {
                                is ApiResult.Ok -> onDone(true)
                                is ApiResult.Err -> error = res.message
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Draws a label, a single-line outlined field and a gap below it. The keyboard type only picks the
 * on-screen keyboard; the callers' onChange does the digit filtering.
 */
@Composable
private fun PkgField(
    label: String, value: String, onChange: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    MicroLabel(label)
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth(), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), colors = fieldColors())
    Spacer(Modifier.height(10.dp))
}
