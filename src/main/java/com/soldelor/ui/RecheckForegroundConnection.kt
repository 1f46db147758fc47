/*
 * Probes the camera with deviceReady after the app returns to the foreground, marking it
 * disconnected and then starting full recovery if it stays silent.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 回到前台后的连接体检。
 *
 * 最多探测 3 次（间隔 1.5 秒）；相机正忙于读图/传输时跳过本次体检。
 * 都无回应才判为断开，10 秒后仍处于失败状态则整条重连。
 */
internal suspend fun CameraViewModel.recheckForegroundConnection(cli: PtpCameraClient) {
    val alive = run {
        var got = false
        for (attempt in 1..3) {
            // A running transfer or thumbnail load counts as alive and ends the check without
            // probing.
            if (transferRunningHandle != 0 || visibleThumbLoading) {
                log("回到前台体检：相机正忙于读图/传输，本次探测跳过（不是断线）")
                return@run true
            }
            // A probe that throws counts the same as one answering false.
            got = runCatching { cli.deviceReady() }.getOrDefault(false)
            if (got) break
            // There is no wait after the third attempt, so a silent camera is judged after about 3
            // seconds.
            if (attempt < 3) { log("回到前台体检：第 $attempt 次探测没回应，1.5 秒后再试"); delay(1_500) }
        }
        got
    }
    if (alive) return
    // 状态更新在主线程进行。
    withContext(Dispatchers.Main) { markDisconnectedIfConnected() }
    delay(10_000)
    // 10 秒后仍未恢复，则整条重连。
    if (cameraState is CameraState.Failed) startFullRecovery("回到前台体检失败且 10 秒未恢复")
}
