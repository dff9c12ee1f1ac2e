/*
 * Shows the hotspot voucher list with stock-status chips, a debounced code search and a
 * tap-to-drill package overview, and offers Generate and Sell shortcuts according to the account's
 * permissions. The status filter, the package id and the settled search text are combined into one
 * key for ResourcePane, which runs the load lambda and hands the resulting page to the list
 * builder. Tapping a package group sets the package filter. Tapping a voucher stores it in
 * actioning, which opens VoucherActionSheet. The sheet reports back through onDone, and only a
 * successful block or unblock bumps reloadKey so the list is fetched again.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.VoucherPackageGroup
import tz.co.thamani.hotspot.data.VoucherRow
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * Chip values are sent to the API as the status filter, except "ALL", which is sent as null.
 */
private val STOCK_FILTERS = listOf("ALL", "UNUSED", "ACTIVE", "EXPIRED", "BLOCKED")

/// Vouchers screen: stock filters, code search, package drill-in and the Generate / Sell
/// shortcuts. Tapping a voucher opens an action sheet (Block/Unblock).
@Composable
fun VouchersScreen(
    api: AppApi,
    account: Account,
    onGenerate: () -> Unit,
    onSell: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var filter by remember { mutableStateOf("ALL") }
    // This counter feeds only the ResourcePane key, so incrementing it changes the key without
    // changing any filter.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Any non-null value here composes the action sheet for that voucher, and null hides it.
    var actioning by remember { mutableStateOf<VoucherRow?>(null) }
    // Search (debounced) + the package-group drill-in.
    var search by remember { mutableStateOf("") }
    // Holds the settled, trimmed copy of search, and only this copy is used for loading and for
    // hiding the overview.
    var query by remember { mutableStateOf("") }
    // The id and the label are always set and cleared together; the label is also what decides
    // whether the package bar shows.
    var pkgFilter by remember { mutableStateOf<Long?>(null) }
    var pkgFilterLabel by remember { mutableStateOf<String?>(null) }
    // Each keystroke changes search, which cancels the running effect and restarts the 350 ms
    // wait. Typing "a" then "b" within that window therefore produces a single update, query =
    // "ab".
    LaunchedEffect(search) { delay(350); query = search.trim() }

    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp)) {
            Column(Modifier.weight(1f)) {
                MicroLabel("VOUCHERS")
                Spacer(Modifier.height(4.dp))
                Text("Vouchers", color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            placeholder = { Text("Code, status, or package", color = T.textFaint, fontFamily = mono, fontSize = 13.sp) },
            leadingIcon = { Icon(Icons.Filled.Search, null, tint = T.textFaint) },
            singleLine = true,
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        )
        // The bar appears only after a package group was tapped, and "clear" resets both the id
        // and the label.
        if (pkgFilterLabel != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("package: $pkgFilterLabel", color = T.accent, fontSize = 11.sp, fontFamily = mono, modifier = Modifier.weight(1f))
                Text("clear ✕", color = T.textFaint, fontSize = 11.sp, fontFamily = mono,
                    modifier = Modifier.clickable { pkgFilter = null; pkgFilterLabel = null })
            }
        }
        // Generate / Sell shortcuts, shown per account permission.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both buttons share weight 1f, so with only one permission that button fills the row,
            // and with neither permission the row stays empty.
            if (account.canGenerate) {
                GhostButton("Generate", onGenerate, Modifier.weight(1f), icon = Icons.Filled.Add)
            }
            if (account.canSell) {
                GhostButton("Sell", onSell, Modifier.weight(1f), icon = Icons.Filled.Bolt)
            }
        }
        // Stock filter chips.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            STOCK_FILTERS.forEach { f ->
                FilterChipV4(f, selected = filter == f, onClick = { filter = f })
            }
        }
        // A blank query is sent as null. The key joins every input the load reads plus reloadKey,
        // e.g. "UNUSED/null/ab/0", so any change in them gives a different key.
        ResourcePane(
            load = { api.vouchers(if (filter == "ALL") null else filter, packageId = pkgFilter, search = query.ifBlank { null }) },
            key = "$filter/$pkgFilter/$query/$reloadKey",
        ) { page ->
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                // Inventory by package (unfiltered overview) — tap a group to drill into its codes.
                if (page.groups.isNotEmpty() && pkgFilter == null && query.isBlank()) {
                    item { MicroLabel("INVENTORY BY PACKAGE") }
                    items(page.groups) { g ->
                        PackageGroupRow(g) { pkgFilter = g.packageId; pkgFilterLabel = g.pkg }
                    }
                    // The count is the number of rows in the loaded page, shown just under the
                    // groups.
                    item { Spacer(Modifier.height(16.dp)); MicroLabel("${page.rows.size} CODES"); Spacer(Modifier.height(4.dp)) }
                }
                // An empty page still gets the overview above (when it applies) and the hint
                // below.
                if (page.rows.isEmpty()) {
                    item {
                        Text(
                            "No vouchers match this filter.",
                            color = T.textFaint, fontSize = 11.sp, fontFamily = mono,
                            modifier = Modifier.padding(vertical = 30.dp),
                        )
                    }
                } else {
                    items(page.rows) { v -> VoucherRowItem(v) { actioning = v } }
                }
                item {
                    Spacer(Modifier.height(8.dp))
                    // The hint differs only by the sales role, which has no block or unblock
                    // action in the sheet.
                    val hint = if (account.isSales) "SALES sees only its own codes" else "tap a voucher for actions"
                    Text(hint, color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
                }
            }
        }
    }
    // This is composed outside the Column so the sheet does not sit within the list layout. onDone
    // always clears the selection, and it reloads only when acted is true, so a dismissed sheet
    // causes no reload.
    actioning?.let { v ->
        VoucherActionSheet(api, account, v, onDone = { acted ->
            actioning = null
            if (acted) reloadKey++
        })
    }
}

/// Inventory-by-package group row — name, price, "N left · M total".
@Composable
private fun PackageGroupRow(g: VoucherPackageGroup, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(g.pkg, color = T.text, fontSize = 16.sp, fontFamily = grotesk, modifier = Modifier.weight(1f))
            Text(money(g.priceTzs), color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Light, fontFamily = grotesk)
            Text(" TZS", color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(3.dp))
        // A group with no unused codes left is drawn in the warning colour.
        val color = if (g.unused == 0) T.warn else T.textFaint
        Text(
            "${g.unused} left · ${g.total} total · unsold value ${money(g.unusedValueTzs)}",
            color = color, fontSize = 10.sp, fontFamily = mono,
        )
    }
    Hairline()
}

/// One voucher row — code and status, then package · device · seller, the buyer and time left.
@Composable
private fun VoucherRowItem(v: VoucherRow, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(v.code.uppercase(), color = T.text, fontSize = 16.sp, fontFamily = mono, letterSpacing = 2.sp, modifier = Modifier.weight(1f))
            Text(v.status.uppercase(), color = T.textDim, fontSize = 10.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(3.dp))
        // listOfNotNull drops absent fields and the filter drops blank ones. For example, pkg
        // "Day", device null, seller "" and 90 minutes left keeps only "Day" and the minsLeft
        // text, joined by " · ".
        Text(listOfNotNull(v.pkg, v.device, v.seller, v.soldTo, v.minutesLeft?.let { minsLeft(it) })
            .filter { it.isNotBlank() }.joinToString(" · "), color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
    }
    Hairline()
}

/// Voucher action sheet — block/unblock (not SALES).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VoucherActionSheet(api: AppApi, account: Account, v: VoucherRow, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe or outside tap reports false, so the list is not reloaded.
    ModalBottomSheet(onDismissRequest = { onDone(false) }, sheetState = sheet, containerColor = T.surface) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
            Text(v.code.uppercase(), color = T.text, fontSize = 28.sp, fontFamily = mono, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Spacer(Modifier.height(4.dp))
            // Blank parts are dropped so no empty segment appears between the dots.
            Text(listOf(v.pkg, v.device, v.status).filter { it.isNotBlank() }.joinToString(" · "),
                color = T.textFaint, fontSize = 11.sp, fontFamily = mono)
            error?.let { Spacer(Modifier.height(12.dp)); Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono) }
            Spacer(Modifier.height(20.dp))
            if (!account.isSales) {
                // The case-insensitive status check picks the action, so "blocked" or "BLOCKED"
                // both offer Unblock.
                val blocked = v.status.equals("BLOCKED", ignoreCase = true)
                PrimaryButton(if (blocked) "Unblock" else "Block", {
                    // busy is set before the request starts so the button reflects the pending
                    // call, and any earlier error is cleared.
                    busy = true; error = null
                    scope.launch {
                        // On success onDone(true) closes the sheet and triggers a reload, so busy
                        // is left as is. On failure busy is reset and the server message is shown,
                        // or a fixed message when that message is blank.
                        when (val r = if (blocked) api.unblock(v.id) else api.block(v.id)) {
                            is ApiResult.Ok -> onDone(true)
                            is ApiResult.Err -> { busy = false; error = "⚠ ${r.message.ifBlank { "Couldn’t update the voucher." }}" }
                        }
                    }
                }, busy = busy)
            } else {
                // The sales role sees this note in place of the button.
                Text("Blocking is portal-only — sits outside this token.", color = T.textGhost, fontSize = 11.sp, fontFamily = mono)
            }
        }
    }
}
