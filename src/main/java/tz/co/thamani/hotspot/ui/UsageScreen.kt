/*
 * Shows per-site Wi-Fi usage for a window of 7, 30 or 90 days. UsageScreen keeps the window as
 * state and builds a loader that calls api.sites with it. It passes that loader to ResourcePane,
 * with the window as key and usageBody as content. UsageBody lays out a SitesUsage result in one
 * of two ways: a sparse fallback when hasData is false, or full sections for categories, top apps,
 * domains and devices. CategoryBar and SiteDeviceRow draw single rows, and sourceTag and compact
 * format their labels.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.SiteDevice
import tz.co.thamani.hotspot.data.SitesUsage
import tz.co.thamani.hotspot.data.UsageCategory
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/**
 * What the customers use their Wi-Fi for, loaded per site for the selected
 * window of days.
 */
@Composable
fun UsageScreen(api: AppApi, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Window in days, starting at 30; remember keeps the chosen value across recompositions of
    // this screen.
    var days by remember { mutableIntStateOf(30) }

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back",
                tint = T.textDim, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Column {
                MicroLabel("WHAT CUSTOMERS USE WI-FI FOR")
                Text("Usage", style = MaterialTheme.typography.titleLarge, color = T.text)
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per window; only the chip whose value equals days shows as selected, and
            // tapping a chip writes its value into days.
            for (d in listOf(7, 30, 90)) FilterChipV4("${d}d", days == d, onClick = { days = d })
        }

        // The loader is remembered per api only, but it reads the state-backed days each time it
        // runs, so a call always uses the current window; days is also passed as key.
        val load = remember(api) { suspend { api.sites(days) } }
        ResourcePane(load = load, key = days, content = ComposableSingletonsUsageScreen.usageBody)
    }
}

@Composable
internal fun UsageBody(s: SitesUsage) {
    // Fallback layout when the result has no application data: device counts, a note and the
    // per-device list, with no categories, apps or domains.
    if (!s.hasData) {
        LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    StatColumn("REPORTING", "${s.devicesReporting}", modifier = Modifier.weight(1f))
                    // The online column is omitted when the count is zero, so REPORTING then takes
                    // the full row width.
                    if (s.clientsOnlineNow > 0) {
                        StatColumn("ONLINE NOW", "${s.clientsOnlineNow}", color = T.accent, modifier = Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(16.dp)); Hairline(); Spacer(Modifier.height(16.dp))
                // A null note falls back to the fixed message.
                Text(
                    s.note ?: "No application data yet.",
                    fontFamily = grotesk, fontSize = 14.sp, color = T.textDim,
                )
                Spacer(Modifier.height(20.dp)); MicroLabel("PER DEVICE")
            }
            items(s.devices) { d -> SiteDeviceRow(d) }
        }
        // Early return so the full layout below is never built for a result without data.
        return
    }

    // Scale bars against the largest live share so the biggest category fills the row.
    val maxShare = (s.categories.maxOfOrNull { it.sharePct.coerceAtLeast(it.bytesSharePct) } ?: 1.0).coerceAtLeast(1.0)

    // maxShare is the largest of every category's sharePct and bytesSharePct, floored at 1.0, and
    // 1.0 when the list is empty. For shares (40, 10) and (25, 55) it is 55.
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        // Headline aggregate stats.
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                StatColumn("DEVICES", "${s.devicesReporting}", modifier = Modifier.weight(1f))
                // Sightings and traffic columns appear only when their totals are positive;
                // weight(1f) splits the row equally among the columns present.
                if (s.totalSightings > 0) StatColumn("SIGHTINGS", compact(s.totalSightings), modifier = Modifier.weight(1f))
                if (s.totalAppBytes > 0) StatColumn("APP TRAFFIC", bytes(s.totalAppBytes), modifier = Modifier.weight(1f))
            }
            // Each source renders as vendor and unit, joined with a middle dot; the line is
            // skipped when there are no sources.
            if (s.sources.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    s.sources.joinToString("  ·  ") { "${it.vendor} (${it.unit})" },
                    fontFamily = mono, fontSize = 10.sp, color = T.textGhost,
                )
            }
            Spacer(Modifier.height(16.dp)); MicroLabel("CATEGORIES"); Spacer(Modifier.height(8.dp))
        }

        // One bar per category, all scaled against the same maxShare so their lengths compare.
        items(s.categories) { c -> CategoryBar(c, maxShare) }

        // Each list section and its heading is emitted only when its list is non-empty.
        if (s.topApps.isNotEmpty()) {
            item {
                Spacer(Modifier.height(20.dp)); MicroLabel("TOP APPLICATIONS"); Spacer(Modifier.height(4.dp))
            }
            items(s.topApps) { a ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(a.app, modifier = Modifier.weight(1f), fontFamily = grotesk, fontSize = 14.sp, color = T.text)
                    // Shares of 0.1 or more show one decimal, so 12.345 becomes "12.3%"; anything
                    // smaller, including 0, shows "<0.1%".
                    val shareLabel = if (a.sharePct >= 0.1) "%.1f%%".format(a.sharePct) else "<0.1%"
                    Text("${bytes(a.totalBytes)}  ·  $shareLabel",
                        fontFamily = mono, fontSize = 12.sp, color = T.textDim)
                }
                Hairline()
            }
        }

        if (s.topDomains.isNotEmpty()) {
            item {
                Spacer(Modifier.height(20.dp)); MicroLabel("BUSIEST SITES"); Spacer(Modifier.height(4.dp))
            }
            items(s.topDomains) { d ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(d.domain, modifier = Modifier.weight(1f), fontFamily = grotesk, fontSize = 14.sp, color = T.text)
                    Text("${compact(d.sightings)} hits", fontFamily = mono, fontSize = 12.sp, color = T.textDim)
                }
                Hairline()
            }
        }

        // In this layout the device heading appears only when there are devices, unlike the
        // fallback, which always shows it.
        if (s.devices.isNotEmpty()) {
            item {
                Spacer(Modifier.height(20.dp)); MicroLabel("PER DEVICE"); Spacer(Modifier.height(4.dp))
            }
            items(s.devices) { d -> SiteDeviceRow(d) }
        }

        item {
            Spacer(Modifier.height(16.dp))
            Text("Window changes with the 7d/30d/90d buttons. App classification is heuristic " +
                 "(domain → app) and improves as more clients connect through AppFlow-capable sites.",
                fontFamily = grotesk, fontSize = 11.sp, color = T.textGhost)
        }
    }
}

@Composable
private fun SiteDeviceRow(d: SiteDevice) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.device, modifier = Modifier.weight(1f), fontFamily = grotesk,
                fontSize = 15.sp, color = T.text)
            Text(
                sourceTag(d.source),
                fontFamily = mono, fontSize = 9.sp,
                color = if (d.source == "none") T.textGhost else T.accent,
            )
        }
        // Summary line of this device's counters.
        val parts = buildList {
            // Each counter is added only when positive, so a device with no activity gets no
            // summary line.
            if (d.sightings > 0) add(compact(d.sightings) + " sightings")
            if (d.sessionBytes > 0) add(bytes(d.sessionBytes) + " window")
            // clientsNow is nullable; null and zero are both left out.
            d.clientsNow?.takeIf { it > 0 }?.let { add("$it online now") }
            if (d.liveSessionBytes > 0) add(bytes(d.liveSessionBytes) + " live")
        }
        val line = parts.joinToString("  ·  ")
        // With no parts, the joined line is empty and the spacer and text are skipped.
        if (line.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(line, fontFamily = mono, fontSize = 10.sp, color = T.textFaint)
        }
        // Shown only when usageCountedOn is non-null, naming where the device's usage is counted
        // instead.
        d.usageCountedOn?.let {
            Spacer(Modifier.height(4.dp))
            Text("→ counted on $it (one site, one login, paid once)",
                fontFamily = mono, fontSize = 10.sp, color = T.accent)
        }
        d.note?.let { n ->
            Spacer(Modifier.height(4.dp))
            Text(n, fontFamily = mono, fontSize = 10.sp, color = T.warn)
        }
    }
    // Separator drawn after every device entry, outside its padded column.
    Hairline()
}

/**
 * Maps the known source codes to display tags; any unrecognised code falls through to NO DATA.
 */
private fun sourceTag(source: String): String = when (source) {
    "radius" -> "RADIUS"
    "appflow" -> "APPFLOW · REYEE"
    "dns" -> "DNS · MIKROTIK"
    "dpi" -> "DPI · OMADA"
    "cloud" -> "VENDOR CLOUD"
    else -> "NO DATA"
}

@Composable
private fun CategoryBar(c: UsageCategory, maxShare: Double) {
    // Use the sightings share when there are sightings, otherwise the byte
    // share, so the label and the bar show the same measure.
    val pct = if (c.sightings > 0) c.sharePct else c.bytesSharePct
    Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.label, modifier = Modifier.weight(1f), fontFamily = grotesk,
                fontSize = 14.sp, color = T.text)
            val primary = if (c.sightings > 0) compact(c.sightings) else bytes(c.totalBytes)
            // toInt truncates, so 33.9 shows as "33%".
            Text("$primary · ${pct.toInt()}%",
                fontFamily = mono, fontSize = 10.sp, color = T.textFaint)
        }
        Spacer(Modifier.height(5.dp))
        Box(Modifier.fillMaxWidth().height(6.dp)
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(3.dp))) {
            // Bar width is pct over maxShare, clamped to the range 0.02 to 1. With pct 22 and
            // maxShare 55 the bar fills 0.4 of the track. A zero share still draws a 2% sliver,
            // and a byte share that exceeds the sightings-based maximum is capped at full width.
            Box(Modifier
                .fillMaxWidth(pct.div(maxShare).toFloat().coerceIn(0.02f, 1f))
                .height(6.dp).background(T.accent, RoundedCornerShape(3.dp)))
        }
    }
}

/**
 * Abbreviates counts with one decimal: 2,500,000 gives "2.5M", 1,234 gives "1.2k", and anything
 * under 1,000, including negatives, prints as is.
 */
private fun compact(n: Long): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1e6)
    n >= 1_000 -> "%.1fk".format(n / 1e3)
    else -> n.toString()
}
