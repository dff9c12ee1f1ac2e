package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

// Draws a seller's float row: the name, the blocked badge and the balance, then the owed and limit line.
@Composable
private fun TeamFloatRow(s: SellerFloat, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the name take the spare width, so the badge and balance sit at the
            // right edge.
            Text(s.name, modifier = Modifier.weight(1f), color = T.text, fontSize = 17.sp, fontFamily = grotesk)
            // The two trailing spaces in the badge text are what separate it from the balance.
            if (s.position.blocked) Text("BLOCKED  ", color = T.fault, fontSize = 10.sp, fontFamily = mono)
            Text(
                money(s.position.balanceTzs),
                color = if (s.position.blocked) T.fault else T.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                fontFamily = grotesk,
            )
        }
        // A limit of zero or below prints the word "team" in place of an amount.
        Text(
            "owed ${money(s.position.owedTzs)} · limit " + if (s.position.limitTzs > 0) money(s.position.limitTzs) else "team",
            color = T.textFaint, fontSize = 10.sp, fontFamily = mono,
        )
    }
    // Drawn after the Column, so it lies outside the clickable, padded area.
    Hairline()
}
