/*
 * Keeps the app behind a system biometric or device-credential prompt and shows a lock screen
 * until that prompt succeeds. LockScreen adds a lifecycle observer that calls launch on each
 * ON_RESUME, and the button calls the same launch. launch uses the showing flag to stop a second
 * prompt from opening while one is up, then posts promptUnlock to the window's decor view.
 * promptUnlock reports true only on success and false on an error or a thrown exception; false
 * turns the button label into "Try again".
 */
package tz.co.thamani.hotspot.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.mono

/** Biometric / device-credential gate for app unlock. */
private const val AUTHS = BiometricManager.Authenticators.BIOMETRIC_WEAK or
    BiometricManager.Authenticators.DEVICE_CREDENTIAL

/**
 * Any status other than BIOMETRIC_SUCCESS gives false, such as no hardware or nothing enrolled; it
 * checks the same AUTHS set that the prompt uses.
 */
fun biometricAvailable(ctx: Context): Boolean =
    BiometricManager.from(ctx).canAuthenticate(AUTHS) == BiometricManager.BIOMETRIC_SUCCESS

private fun promptUnlock(activity: FragmentActivity, onResult: (Boolean) -> Unit) {
    try {
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                // A rejected biometric goes to onAuthenticationFailed, which is not overridden
                // here, so the prompt stays open and no result is sent.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                // Errors include the user dismissing the prompt, so cancelling also leads to
                // false.
                override fun onAuthenticationError(code: Int, msg: CharSequence) = onResult(false)
            })
        // Because AUTHS allows DEVICE_CREDENTIAL, no negative button text is set; the library
        // rejects that combination.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Thamani Ops")
            .setSubtitle("Confirm it's you to continue")
            .setAllowedAuthenticators(AUTHS)
            .build()
        prompt.authenticate(info)
    } catch (e: Exception) { onResult(false) }
}

@Composable
fun LockScreen(onUnlock: () -> Unit) {
    val activity = LocalContext.current as? FragmentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    var showing by remember { mutableStateOf(false) }
    var cancelled by remember { mutableStateOf(false) }

    // No FragmentActivity to host the prompt → unlock through.
    if (activity == null) { LaunchedEffect(Unit) { onUnlock() }; return }

    // Prompt when the app comes to the foreground (and once on first entry).
    fun launch() {
        // showing stays true until the callback clears it, so resume events or taps during an open
        // prompt are ignored.
        if (showing) return
        showing = true; cancelled = false
        activity.window.decorView.post {
            promptUnlock(activity) { ok -> showing = false; if (ok) onUnlock() else cancelled = true }
        }
    }
    // addObserver replays events up to the current state, so an already-resumed owner triggers
    // launch right away.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) launch() }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    Box(Modifier.fillMaxSize().background(T.bg), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark(72.dp)
            Spacer(Modifier.height(20.dp))
            Icon(Icons.Filled.Lock, null, tint = T.textDim, modifier = Modifier.padding(bottom = 8.dp))
            Text("LOCKED", color = T.textDim, fontSize = 12.sp, fontFamily = mono, letterSpacing = 2.sp)
            Spacer(Modifier.height(24.dp))
            // The label only shows "Try again" after a false result has set cancelled.
            GhostButton(if (cancelled) "Try again" else "Unlock", ::launch)
        }
    }
}
