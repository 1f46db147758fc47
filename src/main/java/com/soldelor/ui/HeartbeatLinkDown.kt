/*
 * Changes the state only while the UI still shows Connected, so calling it more than once has no
 * further effect.
 */
package com.soldelor.ui

internal fun heartbeatLinkDown(viewModel: CameraViewModel) {
    // 原地重连未成功：界面仍显示已连接时，改为断开并提示正在自动重建。
    if (viewModel.cameraState is CameraState.Connected) {
        viewModel.cameraState = CameraState.Failed("与相机的连接已断开，正在自动重建…")
        viewModel.statusText = "连接已断开：原地重连未成功，正在按手动连接的方式整条重建（不需要手动操作）…"
        viewModel.log("心跳：断线重建均失败，转入整条连接自愈")
    }
}
