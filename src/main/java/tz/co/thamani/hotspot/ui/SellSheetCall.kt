/*
 * Sends one sell request for a package and stores the returned sale or the error message in
 * Compose state.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.runtime.MutableState
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.PackageInfo
import tz.co.thamani.hotspot.data.SellResult

/**
 * For example, a phone of only spaces with sendSms on sends a null phone and false for SMS. Busy
 * is cleared on either outcome.
 */
internal suspend fun sellSheetCall(
    api: AppApi,
    p: PackageInfo,
    phone: MutableState<String>,
    deviceId: MutableState<Long?>,
    sendSms: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    result: MutableState<SellResult?>,
    error: MutableState<String?>
) {
    // A blank phone is sent as null, and no SMS is requested without a phone
    when (val r = api.sell(p.id, phone.value.ifBlank { null }, deviceId.value,
        sendSms.value && phone.value.isNotBlank())) {
        is ApiResult.Ok -> { busy.value = false; result.value = r.data }
        is ApiResult.Err -> { busy.value = false; error.value = r.message }
    }
}
