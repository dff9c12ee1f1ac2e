/*
 * Links the entered phone to a sell result's code through the API and reports the outcome through
 * Compose state.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.runtime.MutableState
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.SellResult

internal suspend fun sellResultLinkCall(
    api: AppApi,
    res: SellResult,
    linkPhone: MutableState<String>,
    linking: MutableState<Boolean>,
    linked: MutableState<Boolean>,
    linkErr: MutableState<String?>
) {
    // The flag passed here is always true. Linking is cleared either way, then linked or linkErr
    // is set.
    when (val lr = api.linkCustomer(res.code, linkPhone.value, true)) {
        is ApiResult.Ok -> { linking.value = false; linked.value = true }
        is ApiResult.Err -> { linking.value = false; linkErr.value = lr.message }
    }
}
