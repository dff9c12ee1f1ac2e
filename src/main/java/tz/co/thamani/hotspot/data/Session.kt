package tz.co.thamani.hotspot.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Session store backed by SharedPreferences. The bearer token is the only
 * value kept encrypted, via the Android Keystore; the base URL, cached
 * account JSON and biometric preference are stored as plain values.
 */
class Session(ctx: Context) {

    /**
     * Holding the application context keeps this store from retaining the caller's context, such
     * as an Activity.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("thamani_session", Context.MODE_PRIVATE)

    /** The hosted-platform base URL. */
    var baseUrl: String
        get() = sp.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(v) = sp.edit().putString(KEY_BASE_URL, v.trim().trimEnd('/')).apply()

    /** The bearer token, Keystore-encrypted at rest. */
    var token: String?
        get() = sp.getString(KEY_TOKEN, null)?.let(KeystoreCrypto::decrypt)
        set(v) {
            sp.edit().apply {
                // A null or blank token removes the key instead of encrypting an empty value, so
                // isSignedIn reads false.
                if (v.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, KeystoreCrypto.encrypt(v))
            }.apply()
        }

    /** The signed-in account, cached as JSON. */
    var accountJson: String?
        get() = sp.getString(KEY_ACCOUNT, null)
        set(v) {
            sp.edit().apply {
                if (v == null) remove(KEY_ACCOUNT) else putString(KEY_ACCOUNT, v)
            }.apply()
        }

    /** Whether biometric re-auth is enabled (default off until the user turns it on). */
    var biometricEnabled: Boolean
        get() = sp.getBoolean(KEY_BIOMETRIC, false)
        set(v) = sp.edit().putBoolean(KEY_BIOMETRIC, v).apply()

    /**
     * Each read decrypts the stored token again.
     */
    val isSignedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * Signing out drops only the token and cached account; the base URL and biometric preference
     * survive.
     */
    fun clear() {
        sp.edit().remove(KEY_TOKEN).remove(KEY_ACCOUNT).apply()
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://hotspot.thamani.co.tz"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TOKEN = "token_enc"
        private const val KEY_ACCOUNT = "account_json"
        private const val KEY_BIOMETRIC = "biometric_enabled"
    }
}
