package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.FloatView
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

private fun readReloadKey(reloadKey: MutableIntState): Int = reloadKey.intValue

private fun writeReloadKey(reloadKey: MutableIntState, i: Int) {
    reloadKey.intValue = i
}

private fun readEditingLimit(editingLimit: MutableState<Boolean>): Boolean = editingLimit.value

private fun writeEditingLimit(editingLimit: MutableState<Boolean>, z: Boolean) {
    editingLimit.value = z
}

private fun readActing(acting: MutableState<SellerFloat?>): SellerFloat? = acting.value

internal fun writeActing(acting: MutableState<SellerFloat?>, sf: SellerFloat?) {
    acting.value = sf
}

internal fun openEditingLimit(editingLimit: MutableState<Boolean>) {
    writeEditingLimit(editingLimit, true)
}

// Lists the team's agents under a header with the total owed and the team limit;
// tapping an agent marks it as the one being settled.
@Composable
internal fun TeamSellers(acting: MutableState<SellerFloat?>, view: FloatView) {
    // Only a Team view carries the agent list; any other view, or a team with no agents, shows the
    // empty state.
    val f = (view as? FloatView.Team)?.f
    if (f == null || f.sellers.isEmpty()) {
        EmptyState("No agents holding cash."); return
    }
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        item {
            val owed = f.sellers.sumOf { it.position.owedTzs }
            BigStat(money(owed), label = "TZS OWED BY TEAM")
            Spacer(Modifier.height(4.dp))
            // A team limit of zero or below is shown as "none".
            Text("team limit ${if (f.teamLimitTzs > 0) money(f.teamLimitTzs) else "none"} · tap an agent to settle",
                color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
            Spacer(Modifier.height(12.dp))
            Hairline()
        }
        items(f.sellers) { s ->
            val status = statusFor(s.position.owedTzs, s.sellerLimitTzs)
            Row(Modifier
                .fillMaxWidth()
                .clickable { writeActing(acting, s) }
                .padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusMark(status)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.phone, color = T.text, fontSize = 13.sp, fontFamily = mono,
                        fontWeight = FontWeight.Bold)
                    // An agent with no limit of its own shows "none".
                    Text("limit ${s.sellerLimitTzs?.let(::money) ?: "none"}",
                        color = T.textDim, fontSize = 10.sp, fontFamily = mono)
                }
                Text(money(s.position.owedTzs) + " TZS", color = T.text, fontSize = 13.sp,
                    fontFamily = mono, fontWeight = FontWeight.Bold)
            }
            Hairline()
        }
    }
}

internal fun onEditingLimitDismissed(editingLimit: MutableState<Boolean>, reloadKey: MutableIntState, changed: Boolean) {
    writeEditingLimit(editingLimit, false)
    // The key is bumped only when the limit editor reports a change, e.g. 3 becomes 4, so anything
    // keyed on it sees a new value; closing without a change leaves it alone.
    if (changed) writeReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
}

internal fun onActingDismissed(acting: MutableState<SellerFloat?>, reloadKey: MutableIntState, changed: Boolean) {
    writeActing(acting, null)
    // Same rule as the limit editor: clearing the selected agent always happens, but the key only
    // moves when the settlement reports a change.
    if (changed) writeReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
}
