package tz.co.thamani.hotspot.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.ui.theme.T

private fun dismissSellerFloat(onDone: (Boolean) -> Unit) {
  onDone(false)
}

// Keeps at most 7 digits of the typed amount and clears any shown error.
private fun onSellerAmountChange(amountDelegate: MutableState<String>, errorDelegate: MutableState<String?>, text: String) {
  // For example, pasting "12,500,000" keeps "1250000".
  setSellerAmount(amountDelegate, text.filter { c -> c.isDigit() }.take(7))
  setSellerError(errorDelegate, null)
}

private fun onSellerNoteChange(noteDelegate: MutableState<String>, text: String) {
  setSellerNote(noteDelegate, text)
}

private fun addSellerFloat(
  amountDelegate: MutableState<String>, api: AppApi, s: SellerFloat, noteDelegate: MutableState<String>,
  scope: CoroutineScope, busyDelegate: MutableState<Boolean>, errorDelegate: MutableState<String?>,
  onDone: (Boolean) -> Unit
) {
  // Seven digits at most always fit in an Int, so toIntOrNull fails only on an empty field, which
  // becomes 0.
  val amount = sellerAmount(amountDelegate).toIntOrNull() ?: 0
  // A zero or empty amount starts no request and shows no error.
  if (amount > 0) {
    sellerFloatSheetRun(scope, busyDelegate, errorDelegate, onDone) { api.addSellerFloat(s, amount, noteDelegate.value) }
  }
}

private fun deductSellerFloat(
  amountDelegate: MutableState<String>, api: AppApi, s: SellerFloat, noteDelegate: MutableState<String>,
  scope: CoroutineScope, busyDelegate: MutableState<Boolean>, errorDelegate: MutableState<String?>,
  onDone: (Boolean) -> Unit
) {
  // As with adding, an empty field parses to 0 and is skipped below.
  val amount = sellerAmount(amountDelegate).toIntOrNull() ?: 0
  if (amount > 0) {
    sellerFloatSheetRun(scope, busyDelegate, errorDelegate, onDone) { api.deductSellerFloat(s, amount, noteDelegate.value) }
  }
}

// Keeps at most 7 digits of the typed limit and clears any shown error.
private fun onSellerLimitChange(limitDelegate: MutableState<String>, errorDelegate: MutableState<String?>, text: String) {
  setSellerLimit(limitDelegate, text.filter { c -> c.isDigit() }.take(7))
  setSellerError(errorDelegate, null)
}

private fun saveSellerLimit(
  api: AppApi, s: SellerFloat, limitDelegate: MutableState<String>, scope: CoroutineScope,
  busyDelegate: MutableState<Boolean>, errorDelegate: MutableState<String?>, onDone: (Boolean) -> Unit
) {
  // The limit goes to the api as the digit string held in state, so an empty field is passed
  // through unchanged.
  sellerFloatSheetRun(scope, busyDelegate, errorDelegate, onDone) { api.setSellerFloatLimit(s, limitDelegate.value) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeamLimitSheet(api: AppApi, onDone: (Boolean) -> Unit) {
  // State is held with remember, so typed text survives recomposition but not recreation of the
  // activity.
  val scope = rememberCoroutineScope(); val limitDelegate = remember { mutableStateOf("") };
  val busyDelegate = remember { mutableStateOf(false) }; val errorDelegate = remember { mutableStateOf<String?>(null) };
  // The sheet opens fully expanded, with no half-height stop.
  val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // Keyed on onDone, so the dismiss lambda is rebuilt only when the callback changes.
  val function = remember(onDone) { { dismissTeamLimit(onDone) } }
  ModalBottomSheet(onDismissRequest = function, sheetState = sheet, containerColor = T.surface) {
    TeamLimitSheetContent(scope, api, onDone, limitDelegate, errorDelegate, busyDelegate)
  }
}

private fun teamLimit(limitDelegate: MutableState<String>): String {
  return limitDelegate.value
}

private fun setTeamLimit(limitDelegate: MutableState<String>, s: String) {
  limitDelegate.value = s
}

private fun teamLimitBusy(busyDelegate: MutableState<Boolean>): Boolean {
  return busyDelegate.value
}

private fun setTeamLimitBusy(busyDelegate: MutableState<Boolean>, z: Boolean) {
  busyDelegate.value = z
}

private fun teamLimitError(errorDelegate: MutableState<String?>): String? {
  return errorDelegate.value
}

private fun setTeamLimitError(errorDelegate: MutableState<String?>, s: String?) {
  errorDelegate.value = s
}

/**
 * Dismissing the sheet reports false to onDone.
 */
private fun dismissTeamLimit(onDone: (Boolean) -> Unit) {
  onDone(false)
}
