package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.AccessPoint
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.Operator
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

fun accessPointsSectionLambda176(reload: MutableState<Int>): Int {
    return reload.value;
}

fun accessPointsSectionLambda177(reload: MutableState<Int>, i: Int): Unit {
    reload.value = i;
}

private fun accessPointsSectionLambda179(syncing: MutableState<Boolean>): Boolean {
    return syncing.value;
}

fun accessPointsSectionLambda180(syncing: MutableState<Boolean>, z: Boolean): Unit {
    syncing.value = z;
}

private fun accessPointsSectionLambda182(aps: State<List<AccessPoint>>): List<AccessPoint> {
    return aps.value;
}

// Marks the section as syncing and starts the sync in the background.
fun accessPointsSectionLambda183(scope: CoroutineScope, syncing: MutableState<Boolean>, api: AppApi, device: Device, reload: MutableState<Int>): Unit {
    // The flag is set before the coroutine is launched, so the section already reads as syncing on
    // the next read, even before the sync starts running.
    accessPointsSectionLambda180(syncing, true);
    scope.launch { accessPointsSyncCoroutine(api, device, syncing, reload); };
}

// ── Operators ────────────────────────────────────────────────────────────────
@Composable
private fun OperatorsBody(api: AppApi) {
    // Keyed on api, the same suspend lambda survives recompositions and is only rebuilt when api
    // changes.
    val listFn = remember(api) { suspend { api.operators() } };
    ResourcePane(listFn) { operators -> operators.forEach { OperatorRow(it) } };
}

@Composable
fun OperatorRow(op: Operator) {
    Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all width the id label leaves free, keeping the label at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(op.name, color = T.text, fontSize = 17.sp, fontFamily = grotesk);
                Text("${op.devices} devices · lifetime ${money(op.lifetimeTzs)}", color = T.textFaint, fontSize = 10.sp, fontFamily = mono);
            };
            Text("&operator=${op.id}", color = T.accent, fontSize = 10.sp, fontFamily = mono);
        };
    };
    // Drawn after every row, the last one included.
    Hairline();
}
