package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Place
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

@Composable
fun PlacesList(onOpen: (Place) -> Unit) {
    var creating by remember { mutableStateOf(false) }
    // Bumped after a site is created so the list loads again
    var reloadKey by remember { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize()) {
        ScreenTitle("SITES") {
            AccentButton("+ New", small = true) { creating = true }
        }
        Loader(reloadKey, { Repo.loadPlaces() }) { places ->
            if (places.isEmpty()) {
                EmptyState("No sites yet. Tap New to add one.")
                // Leaves only this content lambda, so the empty message replaces the list rather
                // than sitting above it.
                return@Loader
            }
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                items(places) { place ->
                    PlaceRow(place) { onOpen(place) }
                }
            }
        }
    }
    if (creating) CreateLocationDialog { changed ->
        creating = false
        // Any close hides the dialog, but the list reloads only when the dialog reports a change,
        // so a cancel costs no fetch.
        if (changed) reloadKey++
    }
}

@Composable
private fun PlaceRow(p: Place, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(p.online, size = 7)
            Spacer(Modifier.width(10.dp))
            // The weight lets the name take the spare width, keeping the conflict mark and device
            // count at the right edge.
            Text(p.name, color = T.text, fontSize = 17.sp, fontFamily = grotesk, modifier = Modifier.weight(1f))
            if (p.portalConflict) Text("⚠ CONFLICT  ", color = T.fault, fontSize = 10.sp, fontFamily = mono)
            Text("${p.devices} dev", color = T.textFaint, fontSize = 11.sp, fontFamily = mono)
        }
        Spacer(Modifier.height(4.dp))
        // A blank location is skipped, and user counts show only for an online site with users,
        // e.g. "Mbezi  ·  2 MikroTik  ·  5 online".
        val line = buildList {
            if (p.location.isNotBlank()) add(p.location)
            add(deviceMix(p))
            if (p.online && p.activeUsers > 0) add("${p.activeUsers} online")
        }.joinToString("  ·  ")
        Text(line, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
    }
    Hairline()
}

/**
 * Vendors with a zero count are left out, e.g. 2, 0, 1 gives "2 MikroTik + 1 Omada"; all zero
 * joins to an empty string and shows "no devices".
 */
private fun deviceMix(p: Place): String = buildList {
    if (p.mikrotik > 0) add("${p.mikrotik} MikroTik")
    if (p.reyee > 0) add("${p.reyee} Reyee")
    if (p.omada > 0) add("${p.omada} Omada")
}.joinToString(" + ").ifBlank { "no devices" }
