/*
 * Rebuilds the camera link from scratch when in-place reconnection has failed. It stops the
 * viewfinder, drops the old session, then retries the normal connect path up to five times with
 * growing pauses, and always clears the shared recovery job at the end.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 整条连接自愈：像“手动断开→重新连接”一样整套重建 PTP 会话。
 * 停取景、释放旧会话后，按手动连接流程最多重试 5 次；名额用尽时提前停止。
 * 结束时（无论成功、失败或异常）清空 fullRecoveryJob。
 */
internal suspend fun fullRecoveryLoop(viewModel: CameraViewModel, reason: String, host: String) {
    try {
        viewModel.log("开始整条连接自愈（$reason）：停取景、释放旧会话，按手动连接流程重建")
        // 在主线程停止取景
        withContext(Dispatchers.Main) { stopLiveViewForRecovery(viewModel) }
        viewModel.releaseLocalSession()

        val maxAttempts = 5
        for (i in 1..maxAttempts) {
            if (!currentCoroutineContext().isActive) break
            // If connectAndFinish throws, the error is logged and the attempt counts as a failure
            // instead of ending the loop.
            val ok = runCatching {
                viewModel.connectAndFinish(
                    CameraDiscovery.Found(host, "相机", 0L), null,
                    0, 15_740, false,
                )
            }.getOrElse { t ->
                viewModel.log("整条连接自愈 #$i 异常：${t.message ?: t.javaClass.simpleName}"); false
            }
            if (ok) { viewModel.log("整条连接自愈成功（第 $i 次）"); viewModel.scheduleReplayAfterReconnect("整条自愈"); return }
            // 名额已用尽就别继续硬连
            if (!viewModel.canStartNewConnect()) { viewModel.log("整条连接自愈：名额已用尽，停止继续尝试（避免继续烧相机名额）"); break }
            // Pauses grow after each failure: 3 s after attempt 1, 6 s after attempt 2, up to 12 s
            // after attempt 4, with no pause after the last attempt.
            if (i < maxAttempts) delay(3_000L * i)
        }
        withContext(Dispatchers.Main) { checkReconnect(viewModel) }
    } finally {
        // Runs on success, failure or exception, and holds fullRecoveryMutex while clearing the
        // field.
        synchronized(viewModel.fullRecoveryMutex) { viewModel.fullRecoveryJob = null }
    }
}
