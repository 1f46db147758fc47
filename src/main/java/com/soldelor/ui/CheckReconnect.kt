/*
 * Runs after a reconnect and leaves a Connected state untouched; any other state is overwritten.
 */
package com.soldelor.ui

/**
 * If the reconnect did not end in [CameraState.Connected], marks the connection as failed and
 * tells the user how to reconnect manually.
 */
fun checkReconnect(model: CameraViewModel) {
    // Any state that is not Connected is replaced, including one that is already Failed.
    if (model.cameraState !is CameraState.Connected) {
        model.cameraState = CameraState.Failed(
            "与相机的连接已断开",
        )
        model.statusText = "自动重连未成功。请确认相机仍停在「连接到PC」画面，点顶部红条或回连接页手动重连。"
    }
}
