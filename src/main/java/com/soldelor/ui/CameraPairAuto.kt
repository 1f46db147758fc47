/*
 * Finds a camera by probing remembered hosts one at a time on the IO dispatcher, and falls back to
 * a full scan only if none answers. It then records the host and starts pairing. The scan log
 * lines and the scanning flag are set in finally blocks, so they take effect even when discovery
 * throws.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动查找相机 + 尝试配对。
 *
 * 1. 逐个探测历史记住的 IP
 * 2. 历史全失败 → 全网扫描（日志追加到 scanLog）
 * 3. 找到相机后记住该地址并开始配对。
 */
internal class CameraPairAuto(
    private val model: CameraViewModel,
    private val manualCode: String,
) {
    suspend fun run() {
        val scanLines = mutableListOf<String>()
        val hit = try {
            try {
                model.setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在自动查找相机…")
                // 先逐个尝试历史记住的 IP（每 IP 超时 5s）
                val histHost = model.loadRememberedHosts().firstNotNullOfOrNull { h ->
                    withContext(Dispatchers.IO) { CameraHostProbe(h).probe() }
                }
                // 历史失败 → 全网扫描
                histHost ?: model.findCameraHost(scanLines)
            } finally {
                model.scanLog = model.scanLog + scanLines
            }
        } finally {
            model.isScanning = false
        }

        // A null hit stops here with guidance for the user, so pairing never starts.
        if (hit == null) {
            model.statusText = "没找到相机 —— 请确认相机停在「正在连接计算机」画面，且手机与相机在同一个网络里"
            return
        }
        model.discoveredHost = hit; model.rememberCameraHost(hit)
        model.log("★ 自动找到相机：$hit，开始配对")
        model.pairCamera(hit, manualCode)
    }
}
