/*
 * Only sets the status text; filterBusy stays as the caller left it.
 */
package com.soldelor.ui

/**
 * Status shown while the original is downloaded from the camera for applying.
 */
internal class ApplyLoadingOriginalStatus(
    private val model: CameraViewModel,
) {
    operator fun invoke() {
        model.statusText = "正在从相机下载原图用于套用…"
    }
}
