package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.PackageInfo
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono
import tz.co.thamani.hotspot.ui.theme.T

@Composable
private fun PackagesBody(api: AppApi) {
    // Remembering the suspend lambda keyed on api keeps the same load instance across
    // recompositions; a new one is made only when api changes.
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
            // Weight 1 takes the spare width, pushing price and unit to the right edge.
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
            // Zero or negative durations are left out rather than shown.
            if (p.durationMinutes > 0) add(duration(p.durationMinutes))
            // A null deviceName falls back to the word "device".
            add(if (p.deviceLocked) "locked · ${p.deviceName ?: "device"}" else "shared")
            add("stock ${p.unusedCount}")
        }
        // Zero unused stock turns the whole detail line warn-coloured, not just the stock entry.
        Text(parts.joinToString("  ·  "), color = if (p.unusedCount == 0) T.warn else T.textFaint,
            fontFamily = mono, fontSize = 10.sp)
    }
    Hairline()
}
