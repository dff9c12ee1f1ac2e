package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/** One device row: status dot, name and status, then id, type, sessions or last-seen, captive state and vitals. */
@Composable
fun DeviceRow(d: Device, onClick: (() -> Unit)? = null) {
    // Clickable comes before padding, so the touch area includes the vertical padding; rows
    // without a handler are not clickable.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(d.online, size = 7); Spacer(Modifier.height(0.dp))
            // The leading spaces in the name provide the gap after the status dot.
            Text("  ${d.name}", Modifier.weight(1f), color = T.text, fontSize = 17.sp, fontFamily = grotesk)
            Text(if (d.online) "ONLINE" else "OFFLINE",
                color = statusColor(if (d.online) "ONLINE" else "OFFLINE"), fontSize = 10.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(6.dp))
        // The id is always added, so this line is never empty; the other parts are dropped when
        // blank or null.
        buildList {
            add("id ${d.id}")
            if (d.type.isNotBlank()) add(d.type)
            // Session count appears only for online devices, and last-seen only for offline ones,
            // so they never show together.
            if (d.online && d.activeUsers != null) add("${d.activeUsers} sessions")
            if (!d.online && d.lastCheckin.isNotBlank()) add("last seen ${prettyStamp(d.lastCheckin)}")
        }.joinToString("  ·  ").also {
            Text(it, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
        }
        // Captive-portal state of this device, if any.
        d.captive?.let { CaptiveLine(it) }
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
    Hairline()
}
