/*
 * Waits 500 ms, then invokes the current hold-end callback only when railButtonPressGen still
 * reports myGen.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

// Fires the hold-end callback after 500 ms unless a newer press has started meanwhile
internal suspend fun railButtonHoldEnd(
    myGen: Int,
    holdEndCb: State<(() -> Unit)?>,
    pressGen: MutableState<Int>,
) {
    delay(500)
    val stillPrevent = railButtonPressGen(pressGen)
    // The callback is read after the delay, so a replacement set in the meantime is the one that
    // runs. A null value does nothing, and cancelling during the delay skips the call.
    if (stillPrevent == myGen) holdEndCb.value?.invoke()
}
