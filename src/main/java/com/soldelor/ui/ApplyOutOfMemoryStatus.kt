/*
 * Ends the apply attempt by clearing filterBusy and setting the out-of-memory failure status.
 */
package com.soldelor.ui

/**
 * Out-of-memory status: even the lowest resolution could not be processed.
 */
internal class ApplyOutOfMemoryStatus(
    private val model: CameraViewModel,
) {
    operator fun invoke() {
        model.filterBusy = false
        model.statusText = "套用失败：内存不足，已降到最低分辨率仍无法处理"
    }
}
