/*
 * Sends one generate request for a package and writes the outcome into Compose state holders that
 * the caller reads.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.GenerateResult
import tz.co.thamani.hotspot.data.PackageInfo

internal suspend fun generateSheetCall(
    api: AppApi,
    p: PackageInfo,
    qty: MutableIntState,
    deviceId: MutableState<Long?>,
    isDemo: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    result: MutableState<GenerateResult?>,
    error: MutableState<String?>
) {
    // State values are read once, when the call starts. Busy is cleared on either outcome, and
    // only one of result or error is set.
    when (val r = api.generate(p.id, qty.intValue, deviceId.value, isDemo.value)) {
        is ApiResult.Ok -> { busy.value = false; result.value = r.data }
        is ApiResult.Err -> { busy.value = false; error.value = r.message }
    }
}
