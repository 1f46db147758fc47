/*
 * Ends the apply attempt: clears filterBusy and reports the failed original download.
 */
package com.soldelor.ui

/**
 * Downloading the original failed, so nothing can be applied.
 */
internal class ApplyDownloadFailedStatus(
    private val model: CameraViewModel,
) {
    operator fun invoke() {
        model.filterBusy = false
        model.statusText = "下载原图失败，无法套用"
    }
}
