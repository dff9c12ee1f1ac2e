/*
 * Signs out by calling the server, wiping the local session, then switching state to Login.
 */
package tz.co.thamani.hotspot

import androidx.compose.runtime.MutableState
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Session

private suspend fun logout(api: AppApi, session: Session, state: MutableState<Boot>) {
    api.logout()
    session.clear()
    state.value = Boot.Login
}
