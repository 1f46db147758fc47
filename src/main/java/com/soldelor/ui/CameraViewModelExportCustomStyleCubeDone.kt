/*
 * Clears the busy flag and shows where the export was saved.
 */
package com.soldelor.ui

/** 导出完成后结束忙碌状态，并显示导出位置。 */
internal suspend fun CameraViewModel.exportCustomStyleCubeDone(location: String) {
    styleBusy = false
    styleNote = "已导出：$location"
}
