package tz.co.thamani.hotspot.ui

import androidx.compose.runtime.MutableState

// Runs the pane's load, tracking the refreshing flag, the loaded data and the error.
internal suspend fun resourcePaneRefresh(
    load: suspend () -> Unit,
    refreshing: MutableState<Boolean>,
    data: MutableState<Any?>,
    error: MutableState<String?>,
) = resourcePaneRun(load, refreshing, data, error)
