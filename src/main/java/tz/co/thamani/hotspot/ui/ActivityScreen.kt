/*
 * Shows an activity screen: a header row with a back arrow, then a list built from an EventsFeed
 * fetched through AppApi.events(). The fetch goes to ResourcePane with a 60,000 ms refresh
 * interval. Each feed it delivers is flattened into uniform Feed rows, one per sale, activation,
 * stock batch or offline device, and sorted by their at stamp. FeedRow lays out each row, and
 * shortTime trims its stamp for display.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import tz.co.thamani.hotspot.data.ActivationEvent
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.EventsFeed
import tz.co.thamani.hotspot.data.SaleEvent
import tz.co.thamani.hotspot.data.StockEvent
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

/** The live activity feed, auto-refreshed every 60 seconds. */
@Composable
fun ActivityScreen(api: AppApi, onBack: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clickable comes before padding in the modifier chain, so the 8 dp padding is part of
            // the touch target.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Back",
                tint = T.textDim,
                modifier = Modifier.clickable(onClick = onBack).padding(8.dp),
            )
            Column {
                MicroLabel("NOTIFICATION FEED · AUTO 60S")
                Text("Activity", color = T.text, style = MaterialTheme.typography.titleLarge)
            }
        }
        // remember keyed on api keeps one suspend lambda across recompositions, so ResourcePane
        // receives the same load function until api changes.
        val load = remember(api) { suspend { api.events() } }
        ResourcePane(load = load, autoRefreshMs = 60_000) { feed ->
            val entries = remember(feed) { flatten(feed) }
            LazyColumn {
                items(entries) { entry -> FeedRow(entry) }
            }
        }
    }
}

/** One resolved feed row (the same shape as [Feed] in Feed.kt, which the rows below use). */
private data class FeedAlt(val icon: String, val title: String, val sub: String, val at: String, val color: Color)

/** Sales + activations + stock + offline devices folded, newest first. */
private fun flatten(f: EventsFeed): List<Feed> {
    val rows = mutableListOf<Feed>()
    f.sales.forEach { s: SaleEvent -> rows += Feed("↑", "Sale · ${s.code}", "${s.pkg} · ${s.device} · ${s.seller}", s.at, T.accent) }
    f.activations.forEach { a: ActivationEvent -> rows += Feed("•", "Activated · ${a.code}", "${a.pkg} · ${a.device}", a.at, T.ok) }
    f.stockGenerated.forEach { k: StockEvent -> rows += Feed("+", "Stock · ${k.count}× ${k.pkg}", "by ${k.seller}", k.at, T.textDim) }
    /**
     * Online devices are dropped, and an offline device's row uses its lastCheckin both for the
     * subtitle and as its sort stamp.
     */
    f.deviceStatus.filterNot { it.online }.forEach { d -> rows += Feed("!", "${d.name} offline", "last seen ${prettyStamp(d.lastCheckin)}", d.lastCheckin, T.fault) }
    /**
     * Sorting compares the at strings as text, so newest-first holds only when every source uses
     * the same stamp format that orders correctly as text. sortedByDescending is stable, so ties
     * keep the insertion order of sales, activations, stock, then devices.
     */
    return rows.sortedByDescending { it.at }
}

/** One feed row: fixed gutter glyph, column center, time right. */
@Composable
private fun FeedRow(e: Feed) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
        Text(e.icon, color = e.color, fontWeight = FontWeight.Bold, fontSize = 16.sp,
            fontFamily = mono, modifier = Modifier.width(22.dp))
        // weight(1f) lets the middle column take the leftover width, which pushes the time text to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(e.title, color = T.text, fontFamily = grotesk, fontSize = 15.sp)
            Text(e.sub, color = T.textFaint, fontFamily = mono, fontSize = 10.sp)
        }
        Text(shortTime(e.at), color = T.textGhost, fontFamily = mono, fontSize = 10.sp)
    }
    // Hairline is drawn after every row, including the last one in the list.
    Hairline()
}

/** The `HH:MM` of an `at` stamp, best-effort. */
private fun shortTime(at: String): String = try {
    // substringAfter returns the whole string when there is no space. A stamp whose text after the
    // first space is "14:32:10" yields "14:32". Fewer than five characters makes substring throw,
    // and the raw stamp is shown instead.
    at.substringAfter(' ').substring(0, 5)
} catch (e: Exception) { at }
