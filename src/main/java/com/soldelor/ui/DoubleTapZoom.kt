/*
 * Handles one press and release per call and toggles zoom when it forms a double tap, keeping the
 * previous tap's time and position in the caller's MutableState holders, so the caller must call
 * it again and again with the same holders. When zoomed past 1.05 it animates back to scale 1 with
 * zero pan; otherwise it zooms to doubleTapScale around the tapped point.
 */
package com.soldelor.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// ─── Double-tap toggle zoom ─────────────────────────────────────────────────
//
// A tap is a press of at most 300 ms that moves no more than 24 dp. A second
// tap within ~280 ms and ~72 dp of the first one toggles the zoom.

internal suspend fun AwaitPointerEventScope.handleDoubleTapZoom(
    prevDown: androidx.compose.runtime.MutableState<Long>,
    prevPos: androidx.compose.runtime.MutableState<Offset>,
    doubleTapScale: Float,
    scale: androidx.compose.runtime.MutableState<Float>,
    animateScope: kotlinx.coroutines.CoroutineScope,
    pan: androidx.compose.runtime.MutableState<Offset>,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    val downTime = System.currentTimeMillis()
    val up = waitForUpOrCancellation()
    // A cancelled press ends here and leaves the stored tap as it was.
    if (up == null) return
    val pressDur = System.currentTimeMillis() - downTime
    val tapDist = (up.position - first.position).getDistance()
    if (pressDur > 300L || tapDist > 24f.dp.toPx()) return
    val now = System.currentTimeMillis()
    val isDouble = (now - prevDown.value) <= 280L &&
            (first.position - prevPos.value).getDistance() <= 72f.dp.toPx()
    if (!isDouble) {
        prevDown.value = now
        prevPos.value = first.position
        return
    }
    // Clearing the time means a third quick tap starts a new pair instead of pairing with this
    // one.
    prevDown.value = 0L
    if (scale.value > 1.05f) {
        animateZoomTo(animateScope, scale, pan, 1f, Offset.Zero)
    } else {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val fx = first.position.x
        val fy = first.position.y
        // Pan is the tap's distance from the centre times the added scale: width 1000, tap x 700
        // and scale 2.5 give (500 − 700) × 1.5 = −300.
        animateZoomTo(
            animateScope,
            scale,
            pan,
            doubleTapScale,
            Offset(
                (cx - fx) * (doubleTapScale - 1f),
                (cy - fy) * (doubleTapScale - 1f),
            ),
        )
    }
}
