package tz.co.thamani.hotspot.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.ui.theme.T

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SellerFloatSheet(api: AppApi, s: SellerFloat, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Prefills the integer part of a positive limit, so 150000.9 shows as "150000"; a zero or
    // negative limit leaves the field empty.
    val limit = remember { mutableStateOf(if (s.position.limitTzs > 0) s.position.limitTzs.toInt().toString() else "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing the sheet reports false to the caller.
    ModalBottomSheet(onDismissRequest = { onDone(false) }, sheetState = sheet, containerColor = T.surface) {
        sellerFloatSheetContent(s, scope, onDone, api, error, amount, note, busy, limit, this)
    }
}

// Marks the sheet busy and runs the request; closes the sheet on success,
// otherwise clears the busy flag and shows the error message.
private fun sellerFloatSheetRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: (Boolean) -> Unit,
    block: suspend () -> ApiResult<Boolean>,
) {
    // Set before launching, so busy shows and any earlier error clears before the request starts.
    busy.value = true; error.value = null
    scope.launch {
        // Any Ok result closes the sheet with true, whatever its payload; busy stays set because
        // the sheet is closing.
        when (val r = block()) {
            is ApiResult.Ok -> onDone(true)
            is ApiResult.Err -> { busy.value = false; error.value = r.message }
        }
    }
}
