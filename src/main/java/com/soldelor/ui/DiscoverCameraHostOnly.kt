/*
 * Searches once for the camera's address, records the search log, and on success stores, remembers
 * and reports the host; every outcome ends by clearing the scanning flag.
 */
package com.soldelor.ui

import kotlin.coroutines.cancellation.CancellationException

/** 只查找相机地址（无需手填 IP），结果写入扫描日志与状态文字。 */
internal suspend fun CameraViewModel.discoverCameraHostOnly() {
    val log = ArrayList<String>()
    try {
        setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在查找相机地址…（无需手填 IP）")
        val found = findCameraHost(log)
        scanLog = scanLog + log
        if (found != null) {
            discoveredHost = found
            rememberCameraHost(found)
            this.log("★ 找到相机：$found")
            statusText = "已自动找到相机地址：$found（不必手填）"
        } else {
            statusText = (
                "没找到相机 —— 请确认相机停在「正在连接计算机」画面，" +
                    "且手机与相机在同一个网络里"
            )
        }
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        // Lines gathered before the exception are still appended, so a partial search stays
        // visible.
        scanLog = scanLog + log
        statusText = "查找失败：${t.message ?: t.javaClass.simpleName}"
    } finally {
        isScanning = false
    }
}
