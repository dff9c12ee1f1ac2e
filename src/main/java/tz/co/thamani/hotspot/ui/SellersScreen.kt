/*
 * Lists an operator's sellers with their commission and sales figures, and lets the user create a
 * seller or manage one in a bottom sheet. loadSellers fetches sellers and devices together, and
 * SellersScreen renders the result through ResourcePane, keyed by a reload counter. The screen
 * also caches the device list for the sheet. SellerFormSheet keeps all form state to itself,
 * pre-filled from the tapped row in edit mode, and reports back through onDone(changed). The
 * screen then bumps the counter, giving ResourcePane a new reloadKey. SellerManageRow draws one
 * seller's summary, and LabeledField pairs a caption with a single-line text field.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.SALES_MODES
import tz.co.thamani.hotspot.data.SellerRow
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/** SELLERS — create · manage · suspend · reset · sign out devices. */

private suspend fun loadSellers(api: AppApi): ApiResult<SellersData> {
    // Sellers are fetched first, and a failure here ends the load with that error, so the screen
    // shows nothing instead of a partial list.
    val s = api.sellers()
    if (s is ApiResult.Err) return s
    // A device failure is not fatal: any non-Ok result becomes an empty list, which later hides
    // the device picker in the sheet.
    val devices = (api.devices() as? ApiResult.Ok)?.data ?: emptyList()
    // Reached only when sellers() did not return Err.
    return ApiResult.Ok(SellersData((s as ApiResult.Ok).data, devices))
}

/**
 * Screen state lives here, and each sheet reports back through a changed flag so the list is
 * refetched only after a real change.
 */
@Composable
fun SellersScreen(api: AppApi, account: Account, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Reload counter handed to ResourcePane as reloadKey; it is incremented whenever a sheet
    // closes with changed = true.
    var reload by remember { mutableIntStateOf(0) }
    // The two flags below decide which sheet is shown: creating opens an empty form, and a
    // non-null editing opens the form for that row.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<SellerRow?>(null) }
    // device list cached for the create and manage sheets.
    var devices by remember { mutableStateOf<List<Device>>(emptyList()) }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back arrow; the tap area is widened by the padding applied after clickable.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back",
                modifier = Modifier.clickable(onClick = onBack).padding(8.dp), tint = T.textDim,
            )
            Column(modifier = Modifier.weight(1f)) {
                MicroLabel("SALES TEAM")
                Text("Sellers", style = MaterialTheme.typography.titleLarge, color = T.text)
            }
            // Opens the create sheet by setting creating.
            GhostButton("New", onClick = { creating = true }, icon = Icons.Filled.Add)
        }

        // The loader lambda runs loadSellers, and a changed reload value is what gives
        // ResourcePane a new key.
        ResourcePane(load = { loadSellers(api) }, reloadKey = reload) { data ->
            devices = data.devices
            val sellers = data.sellers
            // Sellers with no owed value count as zero, e.g. 1500.0, null and 250.0 sum to 1750.0.
            val totalOwed = sellers.sumOf { it.commissionOwedTzs ?: 0.0 }
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                item {
                    BigStat(money(totalOwed), "TZS COMMISSION OWED")
                    Spacer(Modifier.height(4.dp))
                    // Count of sellers shown under the total.
                    Text("${sellers.size} sellers · tap to manage", fontSize = 10.sp, color = T.textGhost, fontFamily = mono)
                    Spacer(Modifier.height(12.dp))
                    Hairline()
                }
                // The empty state is added below the header item, so the total (0) still shows.
                if (sellers.isEmpty()) item { EmptyState("\uD83D\uDC65", "No sellers yet.\nCreate your first below.") }
                // Tapping a row stores it in editing, which opens the manage sheet for that
                // seller.
                items(sellers) { s -> SellerManageRow(s) { editing = s } }
            }
        }
    }

    // New seller form (create mode).
    if (creating) {
        // Closing the sheet always clears creating; the list reloads only if the sheet reports a
        // change.
        SellerFormSheet(api, account, devices, existing = null) { changed ->
            creating = false
            if (changed) reload++
        }
    }
    // Manage seller form (edit mode).
    editing?.let { s ->
        SellerFormSheet(api, account, devices, existing = s) { changed ->
            editing = null
            if (changed) reload++
        }
    }
}

/**
 * One seller summary: name with rate, mode and status, an optional contact and stock line, then
 * three stat columns.
 */
@Composable
private fun SellerManageRow(s: SellerRow, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.name, fontFamily = grotesk, fontSize = 17.sp, modifier = Modifier.weight(1f), color = T.text)
            // The rate is truncated for display, e.g. 12.5 shows as "12%".
            s.commissionPct?.let { Text("${it.toInt()}%  ", fontSize = 11.sp, color = T.accent, fontFamily = mono) }
            Text(s.salesMode, fontSize = 10.sp, color = T.textDim, fontFamily = mono)
            // Status is matched without regard to case, so "suspended" is flagged too.
            if (s.status.equals("SUSPENDED", ignoreCase = true))
                Text("  SUSPENDED", fontSize = 10.sp, color = T.fault, fontFamily = mono)
        }
        // Phone appears only if non-blank; stock appears only outside SELL mode with a positive
        // limit, e.g. GENERATE, held 3, limit 50 gives "stock 3/50".
        val sub = buildList {
            if (s.phone.isNotBlank()) add(s.phone)
            if (s.salesMode != "SELL" && s.stockLimit > 0) add("stock ${s.stockHeld}/${s.stockLimit}")
        }.joinToString("  ·  ")
        if (sub.isNotBlank()) Text(sub, fontSize = 10.sp, color = T.textFaint, fontFamily = mono)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            StatColumn("SOLD", s.soldCount.toString(), modifier = Modifier.weight(1f))
            StatColumn("MONTH", money(s.monthTzs), modifier = Modifier.weight(1f))
            // A missing owed amount is shown as zero, the same way the screen total counts it.
            StatColumn("OWED", money(s.commissionOwedTzs ?: 0.0), T.accent, Modifier.weight(1f))
        }
    }
    // Divider drawn after every row, including the last.
    Hairline()
}

/* ─────────────────── CREATE + MANAGE sheet ─────────────────── */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SellerFormSheet(
    api: AppApi,
    account: Account,
    devices: List<Device>,
    existing: SellerRow?,
    onDone: (changed: Boolean) -> Unit,
) {
    // Requests from both buttons are launched in this scope, which is tied to the sheet's time in
    // composition.
    val scope = rememberCoroutineScope()
    val isEdit = existing != null
    // Pre-fill from `existing` in edit mode.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var email by remember { mutableStateOf("") } // only used on create
    var phone by remember { mutableStateOf(existing?.phone ?: "") }
    var password by remember { mutableStateOf("") }
    // Pre-filled with the truncated rate, e.g. 12.5 becomes "12"; the save handler compares
    // against this same string.
    var commission by remember { mutableStateOf(existing?.commissionPct?.toInt()?.toString() ?: "") }
    var mode by remember { mutableStateOf(existing?.salesMode ?: "SELL") }
    // A stored limit of 0 or less pre-fills as blank, and a blank field is later sent as 0.
    var stockLimit by remember { mutableStateOf(existing?.stockLimit?.takeIf { it > 0 }?.toString() ?: "") }
    // Null-safe equals: with no existing row, or a null status, this starts false.
    var suspended by remember { mutableStateOf(existing?.status.equals("SUSPENDED", ignoreCase = true)) }
    // Device ids start empty in both modes; the seller's current devices are not pre-selected
    // here.
    var selected by remember { mutableStateOf(setOf<Long>()) }
    var busy by remember { mutableStateOf(false) }
    // Kept apart from busy so signing out and saving each guard only their own button.
    var loggingOut by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Success message; being non-null is also what close() reports as a change.
    var ok by remember { mutableStateOf<String?>(null) }

    // Dismissing the sheet reports changed only if something succeeded, e.g. a sign-out before
    // swiping the sheet away.
    fun close() = onDone(ok != null)

    // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
    ModalBottomSheet(onDismissRequest = ::close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = T.surface) {
        // Height is capped at 640dp and the content scrolls, so long forms stay reachable on small
        // screens.
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).heightIn(max = 640.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text(if (isEdit) "Manage seller" else "New seller", fontFamily = grotesk, fontSize = 22.sp, color = T.text)
            Spacer(Modifier.height(14.dp))
            // Name and email are asked for only when creating.
            if (!isEdit) {
                LabeledField("FULL NAME", name) { name = it; error = null }
                LabeledField("EMAIL", email, keyboard = KeyboardType.Email) { email = it; error = null }
            }
            // Phone is shown in both modes but can only be edited on create.
            LabeledField("PHONE", phone, keyboard = KeyboardType.Phone, enabled = !isEdit) { phone = it; error = null }
            if (!isEdit) LabeledField("PASSWORD · 6+ chars", password, keyboard = KeyboardType.Password, secret = true) { password = it; error = null }
            // Keeps at most two digits, e.g. "1a23" becomes "12", so the rate stays between 0 and
            // 99.
            LabeledField("COMMISSION %", commission, keyboard = KeyboardType.Number) { commission = it.filter(Char::isDigit).take(2); error = null }

            MicroLabel("SELLING MODE")
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One chip per entry in SALES_MODES; the chip matching mode is shown as selected.
                SALES_MODES.forEach { m -> FilterChipV4(m, mode == m) { mode = m } }
            }
            // Any mode other than SELL or GENERATE gets the "both" hint.
            val modeHint = when (mode) {
                "SELL" -> "one code per sale — no browsable stock"
                "GENERATE" -> "bulk printed stock only"
                else -> "both — agent picks per sale"
            }
            Text(modeHint, fontSize = 10.sp, color = T.textGhost, fontFamily = mono, modifier = Modifier.padding(top = 4.dp))

            // The stock limit field is hidden in SELL mode, and the save handler sends 0 there
            // whatever the field holds.
            if (mode != "SELL") {
                Spacer(Modifier.height(10.dp))
                // Up to four digits, so the largest limit is 9999.
                LabeledField("STOCK LIMIT · 0 = no cap", stockLimit, keyboard = KeyboardType.Number) { stockLimit = it.filter(Char::isDigit).take(4); error = null }
            } else Spacer(Modifier.height(10.dp))

            // The picker only appears when devices loaded; per its label, an empty selection means
            // all devices.
            if (devices.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                MicroLabel("DEVICES · none = all")
                Spacer(Modifier.height(6.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    devices.forEach { d ->
                        val on = d.id in selected
                        // Each tap toggles that device id in or out of the selected set.
                        FilterChipV4(d.name, on) { selected = if (on) selected - d.id else selected + d.id }
                    }
                }
            }

            // Manage-mode extras: suspend toggle + password reset + sign out all devices.
            if (isEdit) {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        MicroLabel("SUSPENDED")
                        Text("kills their app session on next call", fontSize = 10.sp, color = T.textGhost, fontFamily = mono)
                    }
                    // Only local state changes here; the status is sent when the user saves.
                    Switch(
                        checked = suspended,
                        onCheckedChange = { suspended = it },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = T.fault,
                            checkedThumbColor = T.bg,
                        ),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Shares the password state used on create; a blank value skips the reset call on
                // save.
                LabeledField("RESET PASSWORD · leave blank to keep", password, keyboard = KeyboardType.Password, secret = true) { password = it; error = null }
                // Signs out right away, independent of Save; a success sets ok, so a later dismiss
                // triggers a reload.
                GhostButton(
                    text = if (loggingOut) "…" else "Sign out all their devices",
                    onClick = {
                        if (loggingOut) return@GhostButton
                        loggingOut = true; error = null
                        scope.launch {
                            // Signs out every session of this seller by id; the result is how many
                            // sessions were closed.
                            when (val r = api.logoutSellerDevices(existing!!.id)) {
                                is ApiResult.Ok -> { ok = "Signed out ${r.data} session(s)"; loggingOut = false }
                                is ApiResult.Err -> { error = r.message; loggingOut = false }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(), color = T.warn,
                )
                Spacer(Modifier.height(4.dp))
            }

            // Error and success lines stack under the form, and either can show after a sign-out.
            error?.let { Spacer(Modifier.height(10.dp)); Text("• $it", fontSize = 12.sp, color = T.fault, fontFamily = mono) }
            ok?.let { Spacer(Modifier.height(10.dp)); Text("✓ $it", fontSize = 12.sp, color = T.accent, fontFamily = mono) }
            Spacer(Modifier.height(18.dp))

            // Create needs name, email, phone and a password of 6 or more characters; edit is
            // always allowed.
            val canSubmit = if (isEdit) true else name.isNotBlank() && email.isNotBlank() && phone.isNotBlank() && password.length >= 6
            // The handler clears old messages, works out the values to send, and then calls the
            // API in the sheet's scope.
            PrimaryButton(
                text = if (isEdit) "Save changes" else "Create seller",
                onClick = {
                    busy = true; error = null; ok = null
                    // The field shows a stored rate truncated, so an untouched field keeps the stored rate.
                    val comm = if (commission == existing?.commissionPct?.toInt()?.toString()) existing?.commissionPct
                        else commission.toDoubleOrNull()
                    val devIds = selected.toList().takeIf { it.isNotEmpty() }
                    val limit = if (mode != "SELL") stockLimit.toIntOrNull() ?: 0 else 0
                    scope.launch {
                        // Name and phone are not sent on update: the phone field is disabled in edit
                        // mode and the name field is not shown. A new password is reset only after
                        // the update went through.
                        val r = if (isEdit) {
                            // The password reset runs only if the update returned Ok; its result
                            // then replaces the update's result.
                            api.updateSeller(
                                existing!!.id,
                                salesMode = mode,
                                stockLimit = limit,
                                commissionPct = comm,
                                devices = devIds,
                                status = if (suspended) "SUSPENDED" else "ACTIVE",
                            ).let { u -> if (u is ApiResult.Ok && password.isNotBlank()) api.resetSellerPassword(existing.id, password) else u }
                        } else {
                            // New sellers are created under the signed-in account's operatorId.
                            api.createSeller(
                                fullName = name, email = email, phone = phone, password = password,
                                salesMode = mode,
                                operatorId = account.operatorId,
                                commissionPct = comm, devices = devIds, stockLimit = limit,
                            )
                        }
                        // busy is cleared before the result is handled, so a failure leaves the
                        // button usable for a retry.
                        busy = false
                        when (r) {
                            is ApiResult.Ok -> {
                                // ok is set just before onDone(true), which closes the sheet and
                                // bumps the reload counter.
                                ok = if (isEdit) "Saved" else "Seller created"
                                onDone(true) // close + reload so the new row appears
                            }
                            is ApiResult.Err -> error = r.message
                        }
                    }
                },
                enabled = canSubmit,
                busy = busy,
            )
        }
    }
}

/**
 * Draws a caption above a full-width single-line field, followed by fixed spacing, so callers lay
 * fields out just by listing them.
 */
@Composable
private fun LabeledField(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    enabled: Boolean = true,
    onChange: (String) -> Unit,
) {
    MicroLabel(label)
    // When secret is set the text is masked, and the keyboard type follows the caller's choice.
    OutlinedTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true, enabled = enabled,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        colors = fieldColors(),
    )
    // Trailing 10dp gap that separates this field from the next one.
    Spacer(Modifier.height(10.dp))
}
