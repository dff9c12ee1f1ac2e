package tz.co.thamani.hotspot.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi

// Entry composable that switches between the places list and a single place's detail view,
// and handles the back action while a detail is open.
@Composable
fun PlacesScreen(
    api: AppApi,
    account: Account,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var detailId by remember { mutableStateOf<Long?>(null) }
    // Intercepts back only while a detail is open; otherwise it passes to outer handlers.
    BackHandler(enabled = detailId != null) { detailId = null }

    // Copy to a local because a delegated var can't be smart-cast to non-null Long.
    val id = detailId
    if (id == null) {
        PlacesList(api = api, account = account, onBack = onBack, onOpen = { detailId = it }, modifier = modifier)
    } else {
        PlaceDetailView(api = api, account = account, id = id, onBack = { detailId = null }, modifier = modifier)
    }
}
