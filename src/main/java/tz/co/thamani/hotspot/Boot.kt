package tz.co.thamani.hotspot

import tz.co.thamani.hotspot.data.Account

/** Top-level screen state of the app. */
internal sealed interface Boot {
    /** Still restoring the session. */
    data object Splash : Boot

    /** No valid session — show login. */
    data object Login : Boot

    /** Valid session — show the app. */
    data class In(val account: Account) : Boot
}
