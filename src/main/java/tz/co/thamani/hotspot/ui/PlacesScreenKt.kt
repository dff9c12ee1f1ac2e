package tz.co.thamani.hotspot.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.PlaceDetail
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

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
    // Everything here is one list item, so the header, stats and buttons scroll as a single block,
    // and the closing DEVICES label sits directly above whatever items the caller adds next.
    item {
        Row(Modifier.fillMaxWidth().padding(start = 0.dp, top = 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                tint = T.textDim,
                modifier = Modifier.clickable { onBack() }.padding(end = 8.dp),
            )
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only location falls back to the label "SITE".
                MicroLabel(d.place.location.ifBlank { "SITE" })
                Text(d.place.name, color = T.text, style = MaterialTheme.typography.titleLarge)
            }
            StatusDot(d.place.online, 8)
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            StatColumn("DEVICES", d.place.devices.toString(), modifier = Modifier.weight(1f))
            // The count is highlighted in the accent colour only when at least one user is online;
            // zero stays in the normal text colour.
            StatColumn("ONLINE NOW", d.place.activeUsers.toString(), color = if (d.place.activeUsers > 0) T.accent else T.text, modifier = Modifier.weight(1f))
            StatColumn("STATUS", d.place.status, modifier = Modifier.weight(1f))
        }
        // With no usage data the whole block, including its divider, is left out.
        d.usage?.let { u ->
            Spacer(Modifier.height(16.dp)); Hairline(); Spacer(Modifier.height(12.dp))
            // For example, a usage period of 7 days reads "SITE USAGE · 7d".
            MicroLabel("SITE USAGE · ${u.days}d")
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                StatColumn("REVENUE", money(u.revenueTzs), modifier = Modifier.weight(1f))
                StatColumn("SESSIONS", u.sessions.toString(), modifier = Modifier.weight(1f))
                StatColumn("CUSTOMERS", u.customers.toString(), modifier = Modifier.weight(1f))
                StatColumn("DATA", bytes(u.bytes), modifier = Modifier.weight(1f))
            }
        }
        // The Maps button appears only when the place has a maps URL; the URL is handed as-is to
        // any app that handles ACTION_VIEW.
        d.place.mapsUrl?.let { url ->
            Spacer(Modifier.height(12.dp))
            GhostButton("Open in Maps", onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, modifier = Modifier.fillMaxWidth())
        }
        // These buttons only set the shared state flags to true; whoever owns those flags shows
        // the matching editor and resets them.
        if (canManage) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                GhostButton("Edit", onClick = { editing.value = true }, modifier = Modifier.weight(1f))
                GhostButton("Move device here", onClick = { moving.value = true }, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            GhostButton("Register new device", onClick = { registering.value = true }, modifier = Modifier.fillMaxWidth(), leadingIcon = Icons.Filled.Add)
        }
        // The conflict box appears only when a warning message is present.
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
                // This fixed advice is shown beneath every conflict message, whatever its text.
                Text("Fix: set the Reyee AP's Wi-Fi to OPEN (Devices → the AP → OPEN) so it bridges into the MikroTik hotspot.", color = T.textFaint, fontFamily = mono, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(20.dp))
        MicroLabel("DEVICES")
        Spacer(Modifier.height(4.dp))
    }
}
