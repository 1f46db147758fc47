/*
 * Ends style creation when the chosen image could not be read.
 */
package com.soldelor.ui

/** 图读不出来：关掉忙碌状态并提示。 */
internal suspend fun CameraViewModel.finishNewStyleUnreadable() {
    styleBusy = false
    styleNote = "这张图读不出来（不是图片，或文件已经不在）"
}
