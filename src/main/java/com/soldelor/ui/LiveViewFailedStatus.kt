/*
 * Sets the status shown once repeated frame failures have stopped live view.
 */
package com.soldelor.ui

internal suspend inline fun liveViewFailedStatus(model: CameraViewModel) {
    model.liveViewStatus = "连续取帧失败，已停止取景"
}
