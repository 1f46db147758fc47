/*
 * Clears filterBusy and shows a status saying there is nothing to apply the filter to.
 */
package com.soldelor.ui

/**
 * No local file and no connected camera -> nothing to apply to.
 */
internal class ApplyNoSourceStatus(
    private val model: CameraViewModel,
) {
    operator fun invoke() {
        model.filterBusy = false
        model.statusText = "没有本地文件，也没连相机 —— 无法套用"
    }
}
