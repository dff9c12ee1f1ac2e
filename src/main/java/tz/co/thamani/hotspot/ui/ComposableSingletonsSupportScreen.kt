/*
 * Provides fixed composables: a hint for a phone-number field and a body that renders an
 * SmsBalance. The body reads only bal.display and bal.enabled, and enabled alone picks the label,
 * tone and caption together.
 */
package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tz.co.thamani.hotspot.data.SmsBalance
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

internal object ComposableSingletonsSupportScreen {
  val phonePlaceholder:  @Composable () -> Unit = @Composable {
    // Shows two sample number shapes as a hint only; nothing here checks what the user types.
    Text(text = "07XX\u2026 or 2557XX\u2026", color = T.textGhost, fontFamily = mono) 
  }

  val smsBalanceBody:  @Composable (bal: SmsBalance) -> Unit = @Composable { bal ->
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      MicroLabel(text = "SMS CREDIT")
      Spacer(Modifier.height(8.dp))
      // Example: enabled true gives the label AVAILABLE in T.text; false gives DISABLED in
      // T.fault, while bal.display is shown in both cases.
      BigStat(value = bal.display, label = if ((bal.enabled)) "AVAILABLE" else "DISABLED", tone = if ((bal.enabled)) T.text else T.fault) 
      Spacer(Modifier.height(12.dp))
      // Declared without a value and assigned exactly once in each branch, so every path sets it
      // before the Text reads it.
      val caption: String
      if ((bal.enabled)) caption = "gateway live \u00b7 resend & send_sms cost one credit each" else caption = "SMS is disabled for this platform"
      Text(text = caption, color = T.textFaint, fontSize = 11.sp, fontFamily = mono) 
     }
     }

}
