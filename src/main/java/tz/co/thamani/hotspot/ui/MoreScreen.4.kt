package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

// Biometric unlock toggle row.
@Composable
private fun BiometricToggle() {
    val ctx = LocalContext.current
    if (!biometricAvailable(ctx)) return          // hide entirely when biometrics are unavailable
    // Remembered so recomposition reuses one Session instead of building a new one.
    val session = remember { Session(ctx) }
    // Seeded once from the stored setting, so changes made to it elsewhere won't move this switch
    // until the row leaves composition.
    var on by remember { mutableStateOf(session.biometricEnabled) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            MicroLabel("BIOMETRIC UNLOCK")
            Text("require fingerprint / face / PIN on launch", color = T.textGhost, fontSize = 10.sp, fontFamily = mono)
        }
        // Updates local state and the persisted setting together so the switch redraws at once.
        Switch(checked = on, onCheckedChange = { on = it; session.biometricEnabled = it },
            colors = SwitchDefaults.colors(checkedThumbColor = T.bg, checkedTrackColor = T.accent))
    }
}
