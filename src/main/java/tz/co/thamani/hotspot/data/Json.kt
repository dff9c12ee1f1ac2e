package tz.co.thamani.hotspot.data

import org.json.JSONArray
import org.json.JSONObject

/** A string field; a missing key or JSON null gives [default] rather than "null". */
fun JSONObject.str(key: String, default: String = ""): String = if (isNull(key)) default else optString(key, default)
fun str(o: JSONObject, key: String): String = o.str(key)

/** An amount in TZS, sent as a number or a numeric string; missing or unreadable gives 0.0. */
fun JSONObject.money(key: String): Double = optString(key).toDoubleOrNull() ?: optDouble(key, 0.0)
@JvmName("moneyOf") fun money(o: JSONObject, key: String): Double = o.money(key)

/** An array field; a missing key gives an empty array. */
fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
@JvmName("arrOf") fun arr(o: JSONObject, key: String): JSONArray = o.arr(key)

/** The elements that are objects; any other element is skipped. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
@JvmName("objectsOf") fun objects(a: JSONArray): List<JSONObject> = a.objects()
fun JSONObject.objects(key: String): List<JSONObject> = arr(key).objects()
