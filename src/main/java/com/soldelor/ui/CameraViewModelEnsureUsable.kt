/*
 * Stops auto-reconnect: only a Connected state becomes Failed, and the status message is always
 * replaced.
 */
package com.soldelor.ui

/**
 * 连接反复中断时停止自动重连并提示用户；仍显示已连接时改为失败状态。
 */
internal suspend fun CameraViewModel.ensureUsable() {
    if (cameraState is CameraState.Connected) {
        cameraState = CameraState.Failed("与相机的连接反复中断，已停止自动重连")
    }
    statusText = "连接反复中断，已停止自动重连。请确认相机停在「正在连接计算机」画面（" +
        "必要时把相机的 Wi-Fi 连接退出再重进），然后点「连接相机」。"
}
