package tz.co.thamani.hotspot.ui

import androidx.compose.runtime.MutableState
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi

// Sends the entered team float limit; input that is not a number is sent as 0.
internal suspend fun saveTeamLimit(
    api: AppApi,
    onDone: (Boolean) -> Unit,
    limit: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Blank text or values beyond Int range also become 0.
    val v = limit.value.toIntOrNull() ?: 0
    when (val r = api.setTeamFloatLimit(v)) {
        is ApiResult.Ok -> onDone(true)
        is ApiResult.Err -> {
            // Busy is cleared only on failure; success leaves it set and calls onDone(true).
            busy.value = false
            error.value = r.message
        }
    }
}
