package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.AccessPoint
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

// Draws a single access point row: its status dot, name, client count, adoption tag,
// and a line of model, vendor and address details.
@Composable
private fun AccessPointRow(ap: AccessPoint) {
    Column(Modifier.padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(ap.online, size = 7)
            Spacer(Modifier.width(10.dp))
            // A blank name falls back to the serial number.
            Text(
                ap.name.ifBlank { ap.sn },
                color = T.text, fontSize = 15.sp, fontFamily = grotesk,
                modifier = Modifier.weight(1f),
            )
            // The client count and adoption tags are left out when null.
            ap.clients?.let {
                Text("$it clients", color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
            }
            ap.adoption?.let {
                Text("  $it", color = T.accent, fontSize = 10.sp, fontFamily = mono)
            }
        }
        val details = listOf(ap.model, ap.vendor.uppercase(), ap.localIp)
            .filter { it.isNotBlank() }
            .joinToString("  ·  ")
        // The 17dp start padding equals the 7dp dot plus the 10dp spacer, so the details line
        // starts under the name.
        Text(
            details,
            color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
            modifier = Modifier.padding(start = 17.dp, top = 3.dp),
        )
    }
    Hairline()
}
