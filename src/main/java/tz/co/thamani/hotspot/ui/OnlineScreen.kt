/*
 * Shows the active sessions returned by api.online() inside ResourcePane, passing a 10,000 ms
 * auto-refresh interval and rendering its result through the content lambda. A header item with
 * the session count comes first. Then there is either an empty-state item or one row per session
 * with its MAC, IP, voucher, age and source.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.ui.theme.T

@Composable
fun OnlineScreen(api: AppApi, modifier: Modifier = Modifier) {
    // Read once per composition, so every row's age in this pass is measured against the same
    // instant.
    val now = clockTick()
    ResourcePane(
        load = { api.online() },
        modifier = modifier,
        autoRefreshMs = 10_000,
    ) { sessions ->
        LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            // The header is an ordinary lazy item, so it scrolls away with the list rather than
            // staying pinned.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        MicroLabel("RADIUS + RUIJIE MERGED")
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Online",
                            color = T.text,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                    // The header dot appears only when at least one session is present; with none,
                    // the title row holds only the labels.
                    if (sessions.isNotEmpty()) {
                        StatusDot(true, 8)
                        Spacer(Modifier.height(0.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The count is just the list size, so three sessions show "3" and an empty list
                // shows "0" above the empty state.
                BigStat(value = sessions.size.toString(), label = "SESSIONS")
                Spacer(Modifier.height(12.dp))
                Hairline()
            }
            // An empty list produces a single EmptyState item instead of rows, while the header
            // above still renders.
            if (sessions.isEmpty()) {
                item { EmptyState("No active sessions.") }
            } else {
                // Each session row is followed by its own Hairline, so the last row also ends with
                // a divider.
                items(sessions) { sess ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // ifBlank replaces both an empty and a whitespace-only MAC with a
                            // dash.
                            Text(
                                sess.clientMac.ifBlank { "—" },
                                color = T.text,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Spacer(Modifier.height(4.dp))
                            Row {
                                // Only a null IP becomes a dash; an empty IP string is drawn as
                                // empty text.
                                Text(
                                    sess.ip ?: "—",
                                    color = T.textDim,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // This gap stays even when no voucher name follows.
                                Spacer(Modifier.width(8.dp))
                                // A null voucher draws nothing.
                                sess.voucher?.let {
                                    Text(
                                        it,
                                        color = T.textDim,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // The age text comes from relTime with the session start and the
                            // shared `now`, in monospace so digits line up across rows.
                            Text(
                                relTime(sess.sinceEpochMs, now),
                                color = T.textDim,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The chip appears only when a source is present, but the spacer
                                // and dot follow either way.
                                sess.source?.let { SourceChip(it) }
                                Spacer(Modifier.width(4.dp))
                                // Every listed session gets an active dot, because the value is
                                // fixed at true rather than read from the session.
                                StatusDot(true)
                            }
                        }
                    }
                    Hairline()
                }
            }
        }
    }
}
