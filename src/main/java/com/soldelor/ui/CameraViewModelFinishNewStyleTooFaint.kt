/*
 * Ends style creation when the image is too small or nearly transparent.
 */
package com.soldelor.ui

/** 图太小或几乎全透明：关掉忙碌状态并提示换图。 */
internal suspend fun CameraViewModel.finishNewStyleTooFaint() {
    styleBusy = false
    styleNote = "图太小或几乎全透明，换一张清楚的"
}
