/*
 * Connects to a host and port the user gives by wrapping the host in a CameraDiscovery.Found,
 * which uses it for both of its first two values, and passing that to connectAndFinish. A false
 * result appends troubleshooting steps to statusText. A thrown error sets the camera state to
 * Failed and the DISCOVER step to ERROR. Cancellation is rethrown unchanged, and the finally block
 * always clears manualConnecting and scanning.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery
import java.util.concurrent.CancellationException

/**
 * Connects directly to host:port, skipping automatic discovery.
 */
suspend fun CameraViewModel.manualConnect(host: String, port: Int?) {
    try {
        setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "手动连接 $host:$port …")
        log("手动连接：$host:$port（跳过自动查找；换手机/找不到相机时用这条）")
        val fake = CameraDiscovery.Found(host, host, 0L)
        val okEcho = connectAndFinish(fake, null, port = port!!)
        if (!okEcho) {
            statusText = statusText + "\n\n—— 换手机后连不上的常见处置 ——\n" +
                "① 先看相机屏幕：是否停在「正在连接计算机」（不是相册/回放）\n" +
                "② 强制停止 SnapBridge 等会抢相机的 App\n" +
                "③ 相机上退出「连接到PC」再重新进入，然后点【手动连接】重试\n" +
                "④ 仍失败：点配对卡片里的【重新配对】，按相机屏幕的码核对"
        }
    } catch (c: CancellationException) { throw c }
    catch (t: Throwable) {
        // Surface the failure in the camera state, the connect step and statusText.
        cameraState = CameraState.Failed(t.message ?: t.javaClass.simpleName)
        setStep(ConnectStep.DISCOVER, StepStatus.ERROR,
            "手动连接 $host:$port 失败：${t.message ?: t.javaClass.simpleName}")
        statusText = "手动连接失败：${t.message ?: t.javaClass.simpleName}"
    } finally {
        manualConnecting = false
        isScanning = false
    }
}
