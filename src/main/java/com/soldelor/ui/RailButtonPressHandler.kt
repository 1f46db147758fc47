/*
 * Runs one press gesture on a rail button, from press to release, and shares pressGen and pressed
 * with its caller. A press sets the pressed flag and fires the hold-start callback. It then
 * suspends until release, clears the flag and fires the hold-end callback, either at once or after
 * a delay.
 */
package com.soldelor.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Press handler for a rail button: starts the hold on press and ends it on release.
 * A press shorter than 250 ms ends the hold later, unless a newer press has started meanwhile.
 */
class RailButtonPressHandler(
    private val holdStartCb: State<(() -> Unit)?>,
    private val scope: CoroutineScope,
    private val holdEndCb: State<(() -> Unit)?>,
    private val pressGen: MutableState<Int>,
    private val pressed: MutableState<Boolean>,
) {
    suspend operator fun invoke(pressScope: PressGestureScope, offset: Offset) {
        val pressStart = System.currentTimeMillis()

        // Each press takes a new generation number. A delayed end from an earlier press checks
        // this number and does nothing if it has changed.
        pressGen.value = pressGen.value + 1
        val myGen = pressGen.value
        pressed.value = true
        val startCb = holdStartCb.value
        startCb?.invoke()

        pressScope.tryAwaitRelease()

        pressed.value = false
        val elapsed = System.currentTimeMillis() - pressStart
        val endFn = holdEndCb.value
        // For example, a 100 ms tap schedules its end 200 ms later. If another press starts within
        // that time, pressGen moves on and that end is skipped.
        if (elapsed < 250L) {
            scope.launch {
                delay(200)
                val end = holdEndCb.value
                if (pressGen.value == myGen) end?.invoke()
            }
        } else endFn?.invoke()
    }
}
