/*
 * Tracks one shutter gesture: the pressed flag is true from the first down until release or
 * cancellation, and it is cleared in both cases.
 */
package com.soldelor.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** 快门按下时标记按下状态，抬起时拍照，取消则不拍 */
internal suspend fun AwaitPointerEventScope.handleShutterPress(
    vm: CameraViewModel,
    isPressedDelegate: MutableState<Boolean>
) {
    awaitFirstDown(requireUnconsumed = false)
    isPressedDelegate.value = true
    val waitForUpOrCancellation = this.waitForUpOrCancellation()
    isPressedDelegate.value = false
    // A null result means the gesture was cancelled, so only a real release captures a photo.
    if (waitForUpOrCancellation != null) {
        vm.capturePhoto()
    }
}
