/*
 * Passes a pane's load and its refreshing, data and error state straight to resourcePaneRun.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.runtime.MutableState

/**
 * Has the same body as resourcePaneRefresh.
 */
internal suspend fun resourcePaneReload(
    load: suspend () -> Unit,
    refreshing: MutableState<Boolean>,
    data: MutableState<Any?>,
    error: MutableState<String?>,
) = resourcePaneRun(load, refreshing, data, error)
