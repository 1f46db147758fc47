/*
 * Moves the camera state from Connected to Failed; any other state, including an earlier failure,
 * is left unchanged.
 */
package com.soldelor.ui

/** 若当前仍为「已连接」，改判为连接失败并在状态栏提示正在自动重连。 */
internal fun CameraViewModel.markDisconnectedIfConnected() {
    if (cameraState is CameraState.Connected) {
        cameraState = CameraState.Failed("与相机的连接已断开，正在自动重连…")
        statusText = "相机已断开：正在自动重连（先原地重建，必要时整条重连）…"
    }
}
