package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.T

// The PlacesList screen: a top bar with a back arrow, the "Sites" heading,
// a New button for non-sales accounts, and the list of places with a form
// sheet for creating one.
@Composable
private fun PlacesList(
    api: AppApi,
    account: Account,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
    modifier: Modifier,
) {
    var creating by remember { mutableStateOf(false) }
    // Bumping this counter changes reloadKey, which makes ResourcePane fetch the list again.
    var reload by remember { mutableIntStateOf(0) }
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back",
                modifier = Modifier.clickable(onClick = onBack).padding(8.dp),
                tint = T.textDim,
            )
            Column(Modifier.weight(1f)) {
                MicroLabel("WHERE YOUR HARDWARE STANDS")
                Text("Sites", color = T.text, style = MaterialTheme.typography.titleLarge)
            }
            // Sales accounts get no New button, and it is the only thing that sets creating to
            // true.
            if (!account.isSales) {
                GhostButton("New", { creating = true }, icon = Icons.Filled.Add)
            }
        }
        // remember(api) hands ResourcePane the same loader lambda on every recomposition, creating
        // a new one only when api changes. Reloads are driven by reloadKey instead.
        ResourcePane(load = remember(api) { { api.places() } }, reloadKey = reload) { places ->
            if (places.isEmpty()) {
                EmptyState(
                    "No sites yet",
                    "A site is one location — a street, a mall, a hotel — where a router, programmable device, or " +
                        "merchant lives.",
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each row's identity across reloads, which animateItem
                    // needs to animate moves. LazyColumn throws if two places share an id.
                    items(places, key = { it.id }) { place ->
                        PlaceCard(place, modifier = Modifier.animateItem()) { onOpen(place.id) }
                    }
                }
            }
        }
    }
    if (creating) {
        // The sheet closes whether or not anything was saved. Only a successful save bumps reload,
        // so a cancel costs no refetch.
        PlaceFormSheet(api, account, null,
            onSaved = { saved -> creating = false; if (saved) reload++ },
        )
    }
}
