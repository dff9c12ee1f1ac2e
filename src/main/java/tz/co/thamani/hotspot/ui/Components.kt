package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.Captive
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono
import java.text.SimpleDateFormat
import java.util.Locale

// Shared "V4" building blocks used across the screens.

/** Small spaced mono caption above a figure or a section. */
@Composable
fun MicroLabel(text: String, color: Color = T.textFaint, modifier: Modifier = Modifier) {
    Text(text, modifier, color = color, fontSize = 10.sp, fontFamily = mono, letterSpacing = 1.5.sp)
}

/** A caption over a mid-size figure; callers in a Row pass Modifier.weight(1f). */
@Composable
fun StatColumn(label: String, value: String, color: Color = T.text, modifier: Modifier = Modifier) {
    Column(modifier) {
        MicroLabel(label)
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, fontSize = 18.sp, fontFamily = grotesk)
    }
}

/** Full-width 1 dp rule. */
@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(T.rule))
}

/** Outlined secondary action. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = T.text,
    icon: ImageVector? = null,
) {
    OutlinedButton(
        onClick, modifier.height(48.dp),
        shape = RoundedCornerShape(6.dp),
        border = BorderStroke(1.dp, T.ruleStrong),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) {
        icon?.let { Icon(it, null, Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)) }
        Text(text, fontSize = 14.sp, fontFamily = grotesk)
    }
}

/** Full-width primary action; busy locks it and shows a spinner beside the text. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
    icon: ImageVector? = null,
) {
    Button(
        onClick, Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = T.accent, contentColor = Color.Black,
            disabledContainerColor = T.surfaceHi, disabledContentColor = T.textFaint,
        ),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), color = T.textFaint, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        } else icon?.let { Icon(it, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)) }
        Text(text, fontSize = 15.sp, fontFamily = grotesk, fontWeight = FontWeight.Medium)
    }
}

/**
 * Loads with [load] and shows a spinner, the error with a retry, or [content] with the data. It
 * loads again when [key] or [reloadKey] changes, and every [autoRefreshMs] while shown. A changed
 * key drops the old data; a reloadKey bump or a refresh keeps it on screen until the new data
 * arrives.
 * An unauthorized error needs nothing here: AppApi has already called onAuthFailure, which
 * signs the app out, so the message shows without a retry.
 */
@Composable
fun <T> ResourcePane(
    load: suspend () -> ApiResult<T>,
    modifier: Modifier = Modifier,
    key: Any? = null,
    reloadKey: Int = 0,
    autoRefreshMs: Long? = null,
    content: @Composable (T) -> Unit,
) {
    val currentLoad by rememberUpdatedState(load)
    val refreshing = remember(key) { mutableStateOf(false) }
    val data = remember(key) { mutableStateOf<Any?>(null) }
    val error = remember(key) { mutableStateOf<String?>(null) }
    val unauthorized = remember(key) { mutableStateOf(false) }
    val run: suspend () -> Unit = {
        when (val r = currentLoad()) {
            is ApiResult.Ok -> { data.value = r.data; error.value = null }
            is ApiResult.Err -> { error.value = r.message; unauthorized.value = r.unauthorized }
        }
    }
    val scope = rememberCoroutineScope()
    LaunchedEffect(key, reloadKey) { resourcePaneReload(run, refreshing, data, error) }
    if (autoRefreshMs != null) LaunchedEffect(key, autoRefreshMs) {
        while (true) { delay(autoRefreshMs); resourcePaneRefresh(run, refreshing, data, error) }
    }
    Column(modifier) {
        val d = data.value
        val err = error.value
        if (d == null && err != null) {
            Column(Modifier.fillMaxWidth().padding(20.dp)) {
                Text(err, color = T.fault, fontSize = 12.sp, fontFamily = mono)
                if (!unauthorized.value) {
                    Spacer(Modifier.height(12.dp))
                    GhostButton("Retry", { scope.launch { resourcePaneReload(run, refreshing, data, error) } })
                }
            }
        } else if (d == null) {
            Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = T.accent, strokeWidth = 2.dp)
            }
        } else {
            if (refreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth().height(1.dp), color = T.accent, trackColor = T.rule)
            @Suppress("UNCHECKED_CAST")
            content(d as T)
        }
    }
}

/**
 * Runs one load of a [ResourcePane]: [load] writes [data] and [error] itself. With no data on
 * screen the old error is cleared first, so the spinner shows while it runs.
 */
internal suspend fun resourcePaneRun(
    load: suspend () -> Unit,
    refreshing: MutableState<Boolean>,
    data: MutableState<Any?>,
    error: MutableState<String?>,
) {
    if (data.value == null) error.value = null
    refreshing.value = true
    try { load() } finally { refreshing.value = false }
}

/** Selectable chip; callers space them in a Row. */
@Composable
fun FilterChipV4(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        label,
        Modifier.clip(shape)
            .background(if (selected) T.surfaceHi else Color.Transparent)
            .border(1.dp, if (selected) T.accent else T.rule, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) T.accent else T.textDim, fontSize = 11.sp, fontFamily = mono,
    )
}

/** Headline figure with its unit/label beside it; large = false for secondary figures. */
@Composable
fun BigStat(value: String, label: String, tone: Color = T.text, large: Boolean = true) {
    Row {
        Text(
            value, Modifier.alignByBaseline(), color = tone, fontFamily = grotesk, fontWeight = FontWeight.Light,
            fontSize = if (large) 44.sp else 28.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(label, Modifier.alignByBaseline(), color = T.textFaint, fontSize = 10.sp, fontFamily = mono, letterSpacing = 1.5.sp)
    }
}

/** Centered placeholder: a line of text and an optional smaller line under it. */
@Composable
fun EmptyState(text: String, sub: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = T.textDim, fontSize = 15.sp, fontFamily = grotesk, textAlign = TextAlign.Center)
        sub?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = T.textFaint, fontSize = 11.sp, fontFamily = mono, textAlign = TextAlign.Center)
        }
    }
}

/** Online/offline dot, [size] in dp. */
@Composable
fun StatusDot(on: Boolean, size: Int = 6) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(if (on) T.ok else T.textGhost))
}

/** Two-line list row with an optional trailing slot, ruled below. */
@Composable
fun ListRowV4(primary: String, secondary: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Column {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(primary, color = T.text, fontSize = 15.sp, fontFamily = grotesk)
                secondary?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
                }
            }
            trailing?.let { Spacer(Modifier.width(12.dp)); it() }
        }
        Hairline()
    }
}

/** Kicker caption over the screen title. */
@Composable
fun ScreenHeader(kicker: String, title: String) {
    Column {
        MicroLabel(kicker)
        Spacer(Modifier.height(4.dp))
        Text(title, color = T.text, style = MaterialTheme.typography.titleLarge)
    }
}

/** Section caption inside a list. */
@Composable
fun SectionTitle(text: String) {
    MicroLabel(text, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

/** Text-field colours in the theme's tokens. */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = T.text, unfocusedTextColor = T.text, cursorColor = T.accent,
    focusedBorderColor = T.accent, unfocusedBorderColor = T.rule,
    focusedLabelColor = T.accent, unfocusedLabelColor = T.textFaint,
)

/** Colour for a device, network or payment status. */
fun statusColor(status: String): Color = when (status.uppercase()) {
    "ONLINE", "ACTIVE", "SUCCESS", "PAID" -> T.ok
    "PENDING" -> T.warn
    else -> T.fault
}

/** Small outlined status tag. */
@Composable
fun Pill(text: String, color: Color) {
    Text(
        text,
        Modifier.border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, fontSize = 9.sp, fontFamily = mono, letterSpacing = 1.sp,
    )
}

/** Where an online session was seen (radius, ruijie, …). */
@Composable
fun SourceChip(source: String) {
    Text(
        source,
        Modifier.border(1.dp, T.ruleStrong, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
        color = T.textDim, fontSize = 9.sp, fontFamily = mono,
    )
}

/** One line of a device's captive-portal state, its note under it. */
@Composable
fun CaptiveLine(c: Captive) {
    Spacer(Modifier.height(2.dp))
    Text(
        listOfNotNull(
            "portal ${c.state}", c.by?.let { "by $it" }, c.ssid, c.checkedAt?.let { "checked ${prettyStamp(it)}" },
        ).joinToString("  ·  "),
        color = if (c.active) T.accent else T.textFaint, fontSize = 10.sp, fontFamily = mono,
    )
    c.note?.let { Text(it, color = T.textGhost, fontSize = 10.sp, fontFamily = mono) }
}

/** The current time in epoch ms, updated every second. */
@Composable
fun clockTick(): Long = produceState(System.currentTimeMillis()) {
    while (true) { delay(1_000); value = System.currentTimeMillis() }
}.value

/** "just now", "5m ago", "3h ago", else the stamp itself ("14 Jul, 16:19"); input "YYYY-MM-DD HH:MM:SS". */
fun relTime(raw: String): String {
    val stamp = raw.replace('T', ' ').take(19)
    val at = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp)!!.time }.getOrNull()
        ?: return raw
    val mins = (System.currentTimeMillis() - at) / 60_000
    return when {
        mins < 1 -> "just now"
        mins < 60 -> "${mins}m ago"
        mins < 24 * 60 -> "${mins / 60}h ago"
        else -> prettyStamp(stamp)
    }
}

/** Time since [epochMs] as of [now], e.g. "22d 3h". */
fun relTime(epochMs: Long, now: Long): String = durationSince(epochMs, now)

/** Job kind as words: "PORTAL_PAGES" → "Portal pages". */
fun kindLabel(kind: String): String =
    kind.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }

/** A device's kind, location, bandwidth and credits on one line; null when none is known. */
fun kindLabel(kind: String?, location: String?, bandwidthMb: Number?, credits: Number?): String? =
    listOfNotNull(
        kind?.ifBlank { null }?.let { kindLabel(it) },
        location?.ifBlank { null },
        bandwidthMb?.let { "$it MB" },
        credits?.let { "$it credits" },
    ).joinToString(" · ").ifEmpty { null }

private fun spectrumColor(status: String): Color = when (status) {
    "UNUSED" -> T.accent
    "ACTIVE" -> T.ok
    "BLOCKED" -> T.fault
    else -> T.textGhost
}

/** Voucher stock as one bar split by status, with each status's count under it. */
@Composable
fun VoucherSpectrum(stock: Map<String, Int>) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(T.rule)) {
            stock.forEach { (s, n) ->
                if (n > 0) Box(Modifier.weight(n.toFloat()).height(6.dp).background(spectrumColor(s)))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            stock.forEach { (s, n) ->
                Column {
                    Text(s, color = T.textFaint, fontSize = 9.sp, fontFamily = mono, letterSpacing = 1.sp)
                    Text("$n", color = spectrumColor(s), fontSize = 14.sp, fontFamily = mono)
                }
            }
        }
    }
}
