/*
 * Shows a frozen preview bitmap and a live-view status line naming why the viewfinder is paused.
 */
package com.soldelor.ui

import android.graphics.Bitmap

/**
 * Freezes the preview on [frozenFrame] and shows that live view is paused for [reason].
 */
internal fun CameraViewModel.pauseLiveViewStatus(frozenFrame: Bitmap, reason: String) {
    liveViewBmp = frozenFrame
    liveViewStatus = "${reason}中，取景已暂停"
}
