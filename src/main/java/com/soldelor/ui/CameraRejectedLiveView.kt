/*
 * Sets the status shown when the camera refuses to start live view.
 */
package com.soldelor.ui

internal suspend inline fun cameraRejectedLiveView(model: CameraViewModel) {
    model.liveViewStatus = "相机拒绝了开始取景（0x9201）"
}
