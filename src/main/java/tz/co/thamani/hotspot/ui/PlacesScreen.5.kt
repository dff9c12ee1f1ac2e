package tz.co.thamani.hotspot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.data.PlaceDetail
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

private fun openUrl(ctx: Context, url: String) {
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
    )
}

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
    // All addresses share one item, so an empty list still shows the label and spacers.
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
    setEditing(editing, false)
    // Only a change bumps the key, so leaving edit mode without changes does not fetch the place
    // again.
    if (changed) setReloadKey(reloadKey, getReloadKey(reloadKey) + 1)
}

private fun finishRegistering(registering: MutableState<Boolean>, reloadKey: MutableIntState, changed: Boolean) {
    setRegistering(registering, false)
    // As in finishEditing, only a change bumps the reload key.
    if (changed) setReloadKey(reloadKey, getReloadKey(reloadKey) + 1)
}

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
            // The label and its colour come from the same status string.
            Text(
                if (d.online) "ONLINE" else "OFFLINE",
                color = statusColor(if (d.online) "ONLINE" else "OFFLINE"),
                fontSize = 10.sp, fontFamily = mono,
            )
        }
        // The id is always shown; type and model only when set.
        val line = listOfNotNull(d.type, d.model, "id ${d.id}").joinToString("  ·  ")
        // 17dp is the 7dp status dot plus the 10dp spacer, so this line starts under the device
        // name rather than under the dot.
        Text(line, color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
            modifier = Modifier.padding(start = 17.dp, top = 3.dp))
        // The captive line appears only when set and uses the same 17dp indent as the line above.
        d.captive?.let { Column(Modifier.padding(start = 17.dp)) { CaptiveLine(it) } }
    }
    // Every row ends with a hairline, including the last.
    Hairline()
}
