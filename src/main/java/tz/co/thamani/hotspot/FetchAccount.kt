package tz.co.thamani.hotspot

import androidx.compose.runtime.MutableState
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Session

/** Re-fetches the account and, on success, caches it and enters the app. */
private suspend fun fetchAccount(api: AppApi, session: Session, state: MutableState<Boot>) {
    // Any result other than Ok leaves both the cached account and the current screen unchanged.
    val ok = api.me() as? ApiResult.Ok
    if (ok != null) {
        session.accountJson = accountToJson(ok.data)
        state.value = Boot.In(ok.data)
    }
}
