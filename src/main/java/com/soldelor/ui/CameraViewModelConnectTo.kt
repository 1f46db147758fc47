/*
 * Connects to a camera over Wi-Fi (PTP/IP). The transport and client are opened and the engine is
 * built on the IO dispatcher, and the client, engine and connected state are published only after
 * that whole block returns. The transport is held in rawTransport so both catch branches can close
 * it if setup fails partway. Cancellation closes it and rethrows; other errors become a Failed
 * state and an error step, and scanning is cleared in every outcome.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpIpTransport
import com.soldelor.transfer.LinkKeepAliveService
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 Wi-Fi（PTP/IP）连接一台相机的协程体。
 */
internal suspend fun CameraViewModel.connectToHostBody(host: String) {
    // Declared outside withContext so a transport created before open or buildEngine threw can
    // still be closed by the catch blocks.
    val rawTransport = Ref.ObjectRef<PtpIpTransport?>()
    try {
        setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在连接 $host …")
        val (camera, info, createdEngine) = withContext(Dispatchers.IO) { connectToResult(host, rawTransport) }
        client = camera
        engine = createdEngine
        // Example: a manufacturer of "" and a model of "X" give "X" after trim, and if both are
        // blank the name falls back to host.
        val name = (info.manufacturer + " " + info.model).trim().ifBlank { host }

        connectedModelName = info.model
        cameraState = CameraState.Connected(name, info.model)
        reconnectAttempts = 0
        clearQuotaWarning()
        rememberCameraHost(host)
        startHeartbeat(camera)
        // 连接期间用前台服务保活
        LinkKeepAliveService.start(application)
        setStep(ConnectStep.DONE, StepStatus.OK, "已连接：$name")
        statusText = "已连接：$name"
        refreshLibrary()
    } catch (e: CancellationException) {
        // 取消时关闭已建立的传输层，再重抛
        try { rawTransport.element?.close() } catch (_: Throwable) {}
        throw e
    } catch (e: Throwable) {
        // engine/client 尚未赋值，只需关闭传输层
        try { rawTransport.element?.close() } catch (_: Throwable) {}
        val msg = e.message ?: e.javaClass.simpleName
        cameraState = CameraState.Failed(msg)
        setStep(ConnectStep.DISCOVER, StepStatus.ERROR, "连接 $host 失败：$msg")
        statusText = "连接失败：$msg"
    } finally {
        // 无论成败都结束扫描态
        isScanning = false
    }
}
