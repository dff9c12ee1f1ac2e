package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Device
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.grotesk
import tz.co.thamani.hotspot.ui.theme.mono

@Composable
private fun MenuRow(title: String, sub: String, onClick: () -> Unit) {
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight lets the text fill the row so the arrow stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = T.text, fontSize = 17.sp, fontFamily = grotesk)
                Text(sub, color = T.textFaint, fontSize = 10.sp, fontFamily = mono)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = T.textGhost)
        }
        Hairline()
    }
}

/** Registered hotspot devices; tapping one opens its job sheet. */
@Composable
private fun DevicesBody(api: AppApi, account: Account) {
    // Null means no job sheet is open. Tapping a row sets the device whose jobs are shown.
    var jobsFor by remember { mutableStateOf<Device?>(null) }
    ResourcePane({ api.devices() }) { devices ->
        val clipboard = LocalClipboardManager.current
        Text("Registered devices", style = fieldLabel(), modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(10.dp))
        if (devices.isEmpty()) {
            Text("No devices registered yet.", color = T.textFaint, fontSize = 13.sp,
                fontFamily = grotesk, modifier = Modifier.padding(horizontal = 18.dp))
        } else {
            devices.forEach { d ->
                DeviceRow(d, sub = d.sub()) { jobsFor = d }
            }
        }
        Spacer(Modifier.height(16.dp))

        Text("Add a device", style = fieldLabel(), modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(8.dp))
        Text("Onboarding a router issues a provisional API key — the control plane calls it " +
            "back to recognise first contact. Carry that key to the site and run it on the " +
            "router once. Rotating here invalidates the old key, so never paste the command " +
            "twice.", style = fieldLabel(false), modifier = Modifier.padding(horizontal = 18.dp))
        Spacer(Modifier.height(10.dp))
        // Keyed on business name and slug so the command is rebuilt when either changes. Both are
        // single-quoted so spaces or apostrophes stay one argument; for example, Mama's Shop
        // becomes 'Mama'\''s Shop'. The escaped dollar keeps Kotlin from interpolating, so the
        // shell itself runs the substitution, and its output is left unquoted.
        val cfgScript = remember(account.businessName, account.slug) {
            "/usr/bin/hotspot-enroll \$(/usr/bin/hs-detect json) " +
                shellQuote("https://${account.slug}.hotspot.example") + " " +
                shellQuote(account.businessName.trim())
        }
        OutlineButton("Config script", { clipboard.setText(AnnotatedString(cfgScript)) },
            Modifier.padding(horizontal = 18.dp))
        Text("System Arsenal is not involved — this money path needs no third party to " +
            "authorise it. Rotate issues a brand-new key for a router that was already " +
            "onboarded and took calls (genuine recovery only).", style = fieldLabel(false),
            modifier = Modifier.padding(horizontal = 18.dp))
    }
    // The sheet is composed outside the pane content, and dismissing it clears the selection.
    jobsFor?.let { d ->
        DeviceJobSheet(api, d) { jobsFor = null }
    }
}

/** Wraps [s] in single quotes so a POSIX shell passes it through as one literal argument. */
private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

private fun Device.sub(): String {
    // A device that has never been seen falls back to its creation time, so the row always shows a
    // time.
    val when_ = (lastSeen ?: createdAt).relative()
    // A blank status shows as a dash so the three fields stay separated.
    return "${hwFingerprint ?: "no fingerprint"} · ${status.ifBlank { "—" }} · $when_"
}
