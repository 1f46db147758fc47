/*
 * Sets the UI back to Connected with the model name, or "相机" when the name is blank.
 */
package com.soldelor.ui

internal fun heartbeatRestored(viewModel: CameraViewModel) {
    // 心跳/重连已恢复：把 UI 状态同步为 Connected；型号为空时显示“相机”。
    val model = viewModel.connectedModelName
    val label = model.ifBlank { "相机" }
    viewModel.cameraState = CameraState.Connected(label, model)
    viewModel.log("链路已恢复，界面状态已同步")
}
