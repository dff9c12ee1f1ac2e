package tz.co.thamani.hotspot.data

/** Outcome of an [AppApi] call: the parsed data, or a message to show (401 marks [Err.unauthorized]). */
sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Err(val message: String, val unauthorized: Boolean = false) : ApiResult<Nothing>()
}
