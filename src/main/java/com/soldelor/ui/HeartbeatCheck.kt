/*
 * Runs one heartbeat step for a client and takes one of three paths. If the link is usable, the
 * device is marked ready and the UI is resynced. If the app is in the background, reconnection is
 * skipped. In the foreground, it tries an in-place reconnect and starts full recovery if that
 * fails.
 */
package com.soldelor.ui

import androidx.lifecycle.viewModelScope
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.launch

internal fun heartbeatCheck(viewModel: CameraViewModel, client: PtpCameraClient) {
    if (client.isUsable()) {
        // 链路正常：标记设备就绪，并同步已连接状态
        client.deviceReady()
        // The resync is launched only when the state is not already Connected, so a healthy beat
        // usually changes nothing.
        if (viewModel.cameraState !is CameraState.Connected) viewModel.viewModelScope.launch { heartbeatRestored(viewModel) }
    } else if (!viewModel.appVisible) {
        // 后台不自动重连，只记一次日志（不刷屏）
        if (!viewModel.bgReconnectSkipLogged) { viewModel.bgReconnectSkipLogged = true; viewModel.log("后台不自动重连：等回到前台再连（保护相机唯一一次可读名额）") }
    } else {
        // Resetting the flag lets the next time the app goes to the background log its skip
        // message once again.
        viewModel.bgReconnectSkipLogged = false
        val now = System.currentTimeMillis()
        // 链路不可用日志最多每 10 秒一条
        if (now - viewModel.lastLinkDownLogAt > 10_000L) {
            viewModel.lastLinkDownLogAt = now
            val net = viewModel.networkInfo?.describe() ?: "未知"
            viewModel.log("心跳：链路不可用 → 开始原地重连（网络：$net）")
        }
        // 前台：原地重连
        val ok = viewModel.ensureUsable(client)
        if (ok) viewModel.log("心跳发现断线，已自动重连")
        else {
            // 原地重连未成功：界面标为断开，并进入“整条连接自愈”
            viewModel.viewModelScope.launch { heartbeatLinkDown(viewModel) }
            // Full recovery is reached only in the foreground, after ensureUsable has returned
            // false.
            viewModel.startFullRecovery("心跳：原地重连均失败")
        }
    }
}
