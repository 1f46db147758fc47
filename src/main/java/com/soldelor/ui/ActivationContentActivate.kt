/*
 * Runs one activation attempt with the typed code on the IO dispatcher, then clears the busy flag
 * and either reports success or shows the failure text.
 */
package com.soldelor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soldelor.activation.ActivationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activationContentActivate(onActivated: () -> Unit,
    context: Context,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>) {
    val result = withContext(Dispatchers.IO) { ActivationManager.activate(context,
        input.value) }
    // Reset before branching, so both outcomes end with busy false; if activate throws, this line
    // never runs.
    busy.value = false
    // Only OK calls onActivated; on success error is left as it was.
    if (result == ActivationManager.ActivateResult.OK) onActivated()
    else error.value = ActivationManager.resultText(result)
}
