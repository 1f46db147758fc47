/*
 * Connects to a camera over USB. On the IO dispatcher it first closes any existing engine and
 * client, then tries two orders of the first PTP commands, each on a fresh transport, and the
 * first order that succeeds wins. A failed order closes its transport and records a message, and
 * if both fail one PtpException carries every message. Back on the caller's context, usbBusy is
 * cleared first. Success then installs the client and engine and records the camera account, while
 * failure adds a Wi-Fi hint based on the phone's current network name.
 */
package com.soldelor.ui

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpException
import com.soldelor.transfer.CameraAccountStore
import com.soldelor.transfer.NetworkInfoReader
import com.soldelor.transfer.PtpUsbTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * 通过 USB 连接一台相机的协程体。
 */
internal suspend fun CameraViewModel.connectUsbBody(device: UsbDevice) {
    val attempt = runCatching {
        withContext(Dispatchers.IO) {
            // 先关掉旧连接
            try { engine?.close() } catch (_: Throwable) {}
            try { client?.close() } catch (_: Throwable) {}
            // Cleared before the attempts, so if both orders fail, client and engine stay null
            // rather than pointing at closed objects.
            engine = null; client = null

            // 两种首条命令顺序依次尝试，先跑通的那种胜出，全部失败才抛错。
            val usbManager = application.getSystemService(Context.USB_SERVICE) as UsbManager
            val attempts = listOf(
                "GetDeviceInfo→OpenSession" to { c: PtpCameraClient ->
                    val di = c.deviceInfo
                    c.openSession()
                    di
                },
                "OpenSession→GetDeviceInfo" to { c: PtpCameraClient ->
                    c.openSession()
                    c.deviceInfo
                }
            )
            val errors = mutableListOf<String>()
            for ((name, block) in attempts) {
                // A new transport is built for each order because the previous one was closed in
                // its catch.
                val t = PtpUsbTransport(usbManager, device, logger = { log("USB[$name]: $it") })
                val c = PtpCameraClient(t)
                try {
                    t.connect()
                    val info = block(c)   // 失败时由下方 catch 关闭 transport
                    // Returning from withContext ends the loop, so the second order runs only if
                    // the first threw.
                    return@withContext Triple(c, info, name)
                } catch (e: Throwable) {
                    val m = e.message ?: e.javaClass.simpleName
                    errors += "$name 失败：$m"
                    log("USB $name 失败：$m")
                    try { t.close() } catch (_: Throwable) {}
                }
            }
            // Example: if both orders fail, the message has two lines, one for
            // "GetDeviceInfo→OpenSession" and then one for "OpenSession→GetDeviceInfo".
            throw PtpException("两种首条命令顺序都失败：\n" + errors.joinToString("\n"))
        }
    }

    usbBusy = false
    // A cancelled connect ends here, not as a failure.
    attempt.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    attempt.onSuccess { (c, info, usedVariant) ->
        client = c
        engine = buildEngine(c)
        connectedModelName = info.model

        // The key comes from the device info plus the "USB" tag, and lens state is reset with it
        // before the connected state is published.
        val pseudoForUsb = CameraAccountStore.keyOf(info, "USB")
        resetLensStateOnConnect(pseudoForUsb)

        val name = ("USB " + info.manufacturer + " " + info.model).trim()
        cameraState = CameraState.Connected(name, info.model)
        try {
            CameraAccountStore.record(application, info, "USB")
        } catch (e: Throwable) { /* 记账失败吞错，不破连接态 */ }
        reloadCameraAccounts()
        setStep(ConnectStep.DONE, StepStatus.OK, "USB 已连接：${info.model}")
        statusText = "USB 已连接：${info.model}（首条命令：$usedVariant）"
        log("USB 连接成功：${info.manufacturer} ${info.model}（$usedVariant）")
        refreshLibrary()
    }.onFailure { e ->
        val msg = e.message ?: e.javaClass.simpleName
        // 手机连着相机热点时，提示先关闭相机 Wi-Fi；否则附上当前 Wi-Fi 名称
        val ssid = runCatching { NetworkInfoReader.readSsid(application) }.getOrNull()
        val hotspotHint =
            if (NetworkInfoReader.looksLikeCameraSsid(ssid)) {
                "\n\n★ 手机当前连着相机热点「$ssid」——相机开着 Wi-Fi 时 USB 通常只供电、不处理 PTP 命令。" +
                "请先在相机上关闭 Wi-Fi（菜单 → 网络 → 连接至智能设备 → 关闭），再插拔数据线。"
            } else {
                // When the network name is null or blank, no suffix is added to the error.
                if (ssid.isNullOrBlank()) ""
                else "\n\n（手机当前 Wi-Fi：「$ssid」）"
            }
        cameraState = CameraState.Failed(msg)
        statusText = "USB 连接失败：$msg$hotspotHint"
        setStep(ConnectStep.DONE, StepStatus.ERROR, "USB 连接失败：$msg")
        log("USB 连接失败：$msg$hotspotHint")
    }
}
