/*
 * Always shows the new frame; fps and status text update only when updateStatus is true, with fps
 * shown to one decimal.
 */
package com.soldelor.ui

import android.graphics.Bitmap

internal suspend inline fun liveViewFrameUpdate(
    model: CameraViewModel,
    bmp: Bitmap?,
    updateStatus: Boolean,
    fps: Float,
) {
    model.liveViewBmp = bmp
    if (updateStatus) {
        model.liveViewFps = fps
        model.liveViewStatus = "取景中 · %.1f 帧/秒".format(fps)
    }
}
