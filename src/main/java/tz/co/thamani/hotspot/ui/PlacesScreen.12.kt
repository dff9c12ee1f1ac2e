package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.AppApi

private fun registerDeviceSheetCopy(clipboard: ClipboardManager, text: String) { clipboard.setText(AnnotatedString(text)) }
/**
 * Always reports true; nothing here passes false.
 */
private fun registerDeviceSheetDone(onDone: (Boolean) -> Unit) { onDone(true) }

/**
 * Any edit clears the error, so a message from a failed attempt does not stay next to changed
 * input.
 */
private fun registerDeviceSheetNameChanged(name: MutableState<String>, error: MutableState<String?>, v: String) { registerDeviceSheetSetName(name, v); registerDeviceSheetSetError(error, null) }
private fun registerDeviceSheetTypePicked(type: MutableState<String>, t: String) { registerDeviceSheetSetType(type, t) }
/**
 * Editing the NAS IP clears the error too, for the same reason as the name.
 */
private fun registerDeviceSheetNasIpChanged(nasIp: MutableState<String>, error: MutableState<String?>, v: String) { registerDeviceSheetSetNasIp(nasIp, v); registerDeviceSheetSetError(error, null) }

// Marks the sheet busy, clears any error and registers the device in the background.
private fun registerDeviceSheetSubmit(
    scope: CoroutineScope,
    api: AppApi,
    placeId: Long, account: Account, busy: MutableState<Boolean>, error: MutableState<String?>,
    name: MutableState<String>, type: MutableState<String>, nasIp: MutableState<String>,
    result: MutableState<String?>,
) {
    // Busy is set and the old error cleared before the coroutine is launched, so both already hold
    // when it starts.
    registerDeviceSheetSetBusy(busy, true); registerDeviceSheetSetError(error, null)
    scope.launch {
        registerDeviceSubmit(api, placeId, account, name.value, type.value, nasIp.value, busy, result, error)
    }
}

@Composable
private fun LabeledField2(label: String, value: String, onValueChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) {
    MicroLabel(label)
    OutlinedTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), modifier = Modifier.fillMaxWidth(),
        colors = fieldColors(),
    )
    // Adds a fixed 10dp gap below each field.
    Spacer(Modifier.height(10.dp))
}
