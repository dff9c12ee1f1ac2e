package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

// Sets the device whose jobs are shown; null closes the view.
private fun selectDevice(jobsFor: MutableState<Device?>, device: Device?) = run { jobsFor.value = device; Unit }

@Composable
private fun DevicesList(devices: List<Device>, account: Account, jobsFor: MutableState<Device?>) {
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        devicesListContent(devices, account, jobsFor)
    }
}

private fun LazyListScope.devicesListContent(
    devices: List<Device>,
    account: Account,
    jobsFor: MutableState<Device?>,
) {
    // The summary always comes first and the hint last, even when devices is empty.
    item { DevicesSummary(devices) }
    // No key is passed, so rows are identified by position and a reordered list rebinds rows by
    // index.
    items(devices) { device -> DeviceRow(device, account, jobsFor) }
    item { DevicesHint(account) }
}

@Composable
private fun DevicesSummary(devices: List<Device>) {
    val online = devices.count { it.online }
    // Shows online over total; for example, 3 of 5 devices online gives "3/5", and an empty list
    // gives "0/0".
    BigStat("$online/${devices.size}", "ONLINE")
    Spacer(Modifier.height(12.dp))
    Hairline()
}

@Composable
private fun DevicesHint(account: Account) {
    Spacer(Modifier.height(10.dp))
    // Only isSales() decides which hint is shown.
    val hint = if (account.isSales()) "device state only — no control actions" else "tap a device with actions to manage it"
    Text(hint, color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
}

private fun clearSelectedDevice(jobsFor: MutableState<Device?>) = selectDevice(jobsFor, null)
