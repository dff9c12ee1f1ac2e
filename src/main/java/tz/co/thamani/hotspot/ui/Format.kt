package tz.co.thamani.hotspot.ui

import java.text.DecimalFormat
import kotlin.math.abs

// Tanzanian shillings, grouped: "TZS 5,000"
private val grouped = DecimalFormat("#,##0")
fun tzs(amount: Double): String = "TZS ${grouped.format(amount)}"

// Plain grouped number (no currency prefix) for summary figures
fun money(amount: Double): String = grouped.format(amount)

// Bytes in plain units (k/M/G use 1000 steps)
fun bytes(n: Long): String {
    // Magnitude picks the unit, so 1_500_000 gives "1.5 MB"; values under 1000 print n itself.
    val b = abs(n).toDouble()
    return when {
        b >= 1_000_000_000 -> "%.2f GB".format(b / 1_000_000_000)
        b >= 1_000_000 -> "%.1f MB".format(b / 1_000_000)
        b >= 1_000 -> "%.0f KB".format(b / 1_000)
        else -> "$n B"
    }
}

// Elapsed run duration in days/hours/minutes, e.g. "22d 3h". epochMs<=0 → "—".
fun durationSince(epochMs: Long, now: Long): String {
    if (epochMs <= 0) return "—"
    // Clamped so a start later than now reads as "just now", not a negative span.
    val secs = ((now - epochMs) / 1000).coerceAtLeast(0)
    val d = secs / 86400; val h = (secs % 86400) / 3600; val m = (secs % 3600) / 60
    return when { secs < 60 -> "just now"; d > 0 -> "${d}d ${h}h"; h > 0 -> "${h}h ${m}m"; else -> "${m}m" }
}

// HH:MM from an ISO datetime ("2026-05-18T17:15:49..." → "17:15")
fun isoTime(iso: String): String = runCatching {
    // If fewer than five characters follow 'T', substring throws and the input comes back
    // unchanged.
    iso.substringAfter('T').substring(0, 5)
}.getOrDefault(iso)

// Schedule window as a time range: hourRange(8, 17) → "08:00–17:00".
fun hourRange(from: Int, to: Int): String = "%02d:00\u2013%02d:00".format(from, to)

// Minutes-left as a human duration: "3h 12m left", "47m left", "expired".
fun minsLeft(m: Int): String = when {
    m <= 0 -> "expired"
    m / 60 > 0 -> "%dh %02dm left".format(m / 60, m % 60)
    else -> "${m % 60}m left"
}

// Masks a phone number: keeps only digits, turns a 12-digit "255…" number into
// the local "0…" form, then keeps the first 4 and last 3 digits, e.g. "0712•••345".
// Numbers with fewer than 7 digits are returned unchanged.
fun maskPhone(raw: String): String {
    val d = raw.filter(Char::isDigit).let {
        // "+255 712 345 678" becomes "0712345678" before masking.
        if (it.startsWith("255") && it.length == 12) "0" + it.substring(3) else it
    }
    if (d.length < 7) return raw
    return "${d.take(4)}•••${d.takeLast(3)}"
}

// 1440 → "1 day", 90 → "1h 30m", 2880 → "2 days"
fun duration(minutes: Int): String {
    val d = minutes / 1440
    val h = (minutes % 1440) / 60
    val m = minutes % 60
    return when {
        // Leftover minutes are dropped once days exist: 1470 gives "1d 0h".
        d > 0 && h == 0 && m == 0 -> "$d day" + if (d == 1) "" else "s"
        d > 0 -> "${d}d ${h}h"
        h > 0 && m == 0 -> "${h}h"
        h > 0 -> "${h}h ${m}m"
        else -> "${m}m"
    }
}

// "2026-07-14 16:19:06" → "14 Jul, 16:19"
fun prettyStamp(raw: String): String {
    val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    return runCatching {
        // Fewer than two space-separated parts, a bad month or a short time throws, returning raw.
        val (date, time) = raw.split(" ")
        val (_, mo, day) = date.split("-")
        "${day.toInt()} ${months[mo.toInt() - 1]}, ${time.substring(0, 5)}"
    }.getOrDefault(raw)
}
