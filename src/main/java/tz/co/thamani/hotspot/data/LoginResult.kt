package tz.co.thamani.hotspot.data

/** A successful sign-in: the bearer token, its lifetime in days and the signed-in account. */
data class LoginResult(val token: String, val expiresInDays: Int, val account: Account)
