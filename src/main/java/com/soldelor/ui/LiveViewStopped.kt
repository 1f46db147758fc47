/*
 * Clears live-view state; the last frame stays visible only when keepFrameWhilePaused is set.
 */
package com.soldelor.ui

internal suspend inline fun liveViewStopped(model: CameraViewModel) {
    model.liveViewOn = false
    model.liveViewStarting = false
    model.liveViewFps = 0f
    if (!model.keepFrameWhilePaused) {
        model.liveViewBmp = null
    }
}
