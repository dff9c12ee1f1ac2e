/*
 * Renders a sign-in form that collects a login id and password, calls api.login in a coroutine,
 * and passes a successful LoginResult to onSignedIn or shows the failure message under the fields.
 * All form state is remembered Compose state. Editing either field clears any shown error. The
 * SHOW/HIDE toggle swaps the password field's visual transformation, and busy is set before the
 * request and cleared on both outcomes.
 */
package tz.co.thamani.hotspot.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.LoginResult
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

@Composable
fun LoginScreen(api: AppApi, onSignedIn: (LoginResult) -> Unit) {
    // These values survive recomposition but start empty again if LoginScreen leaves the
    // composition and comes back.
    var loginId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Null means no error line is drawn. It holds the message from ApiResult.Err until the next
    // keystroke in either field or the next submit.
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is bound to this composition, so a login request still running is cancelled if
    // the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // A single colour set is built here and shared by both text fields so they look the same.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = T.text, unfocusedTextColor = T.text, cursorColor = T.accent,
        focusedBorderColor = T.accent, unfocusedBorderColor = T.rule,
        focusedLabelColor = T.accent, unfocusedLabelColor = T.textFaint,
    )

    Box(Modifier.fillMaxSize().background(T.bg)) {
        // imePadding adds bottom space for the on-screen keyboard, and verticalScroll lets the
        // form scroll when that space leaves too little room for the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(48.dp))

            // ── Brand header (centred mark + wordmark) ──
            BrandMark(72.dp, Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(18.dp))
            Wordmark(Modifier.align(Alignment.CenterHorizontally))

            Spacer(Modifier.height(48.dp))

            // ── Form ──
            MicroLabel("LOGIN")
            OutlinedTextField(
                value = loginId, onValueChange = { loginId = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true, colors = fieldColors,
            )
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The label turns to the accent colour once the password has any text. weight(1f)
                // takes the free width, pushing the toggle to the right edge.
                MicroLabel("PASSWORD", color = if (password.isNotEmpty()) T.accent else T.textFaint, modifier = Modifier.weight(1f))
                // Tapping flips showPass, which switches the field below between masked and plain
                // text.
                Text(
                    if (showPass) "HIDE" else "SHOW",
                    modifier = Modifier.clickable { showPass = !showPass }.padding(4.dp),
                    color = T.accent, style = MaterialTheme.typography.labelMedium,
                )
            }
            OutlinedTextField(
                value = password, onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true, colors = fieldColors,
            )

            // The spacer and message are composed only while error is non-null, so the layout has
            // no gap when there is no error.
            error?.let {
                Spacer(Modifier.height(16.dp))
                Text("• $it", color = T.fault, fontSize = 12.sp, fontFamily = mono)
            }

            Spacer(Modifier.height(28.dp))
            // isNotBlank keeps the button disabled for whitespace-only input, for example a login
            // of "   ".
            val canSubmit = loginId.isNotBlank() && password.isNotBlank()
            PrimaryButton(
                "Sign in",
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // The trim drops the joining space when either Build value is empty. For
                        // example, "X" plus " " plus "" gives "X ", which becomes "X".
                        val deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                        // The login id is trimmed but the password is sent exactly as typed. Both
                        // branches clear busy, and the Ok branch does so before onSignedIn runs.
                        when (val r = api.login(loginId.trim(), password, deviceName)) {
                            is ApiResult.Ok -> { busy = false; onSignedIn(r.data) }
                            is ApiResult.Err -> { busy = false; error = r.message }
                        }
                    }
                },
                enabled = canSubmit, busy = busy,
            )

            Spacer(Modifier.height(20.dp))
            // This is a fixed caption and does not depend on any state in this screen.
            Text(
                "TOKEN 45d SLIDING · KEYSTORE ONLY",
                color = T.textGhost, fontSize = 10.sp, fontFamily = mono, letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}
