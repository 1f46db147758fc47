/*
 * Same flow as the normal activation but through the legacy path, using the legacy code, busy flag
 * and error state.
 */
package com.soldelor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soldelor.activation.ActivationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activationContentLegacyActivate(onActivated: () -> Unit,
    context: Context,
    legacyInput: MutableState<String>,
    legacyBusy: MutableState<Boolean>,
    legacyError: MutableState<String>) {
    // The blocking activateLegacy call stays off the main thread; the suspend function resumes
    // with its result.
    val result = withContext(Dispatchers.IO) { ActivationManager.activateLegacy(context,
        legacyInput.value) }
    // Cleared for either result, but skipped if activateLegacy throws.
    legacyBusy.value = false
    // Any result other than OK turns into a message through resultText.
    if (result == ActivationManager.ActivateResult.OK) onActivated()
    else legacyError.value = ActivationManager.resultText(result)
}
