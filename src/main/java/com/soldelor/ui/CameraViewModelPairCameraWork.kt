/*
 * Pairs with a camera over the network on the IO dispatcher, then updates the view model from the
 * result. If pairing is confirmed, it records the camera account. If the camera has closed the
 * session, it releases it, marks the camera disconnected and explains the reconnect steps.
 * Otherwise it adopts the same connection as the working session, starts the heartbeat and
 * refreshes the library. Any failure becomes an error text, and pairingRunning is always cleared.
 */
package com.soldelor.ui

import android.app.Application
import com.soldelor.ptp.Ptp
import com.soldelor.transfer.CameraAccountStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * 配对流程：在 IO 线程完成配对；配对确认后记录相机账号。
 * 若相机仍保持连接，直接把这条连接接管为传输会话；否则断开并提示用户重进「连接到PC」。
 */
internal suspend fun CameraViewModel.pairCameraWork(host: String, port: Int, manualCode: String) {
    // 配对过程中读到的相机设备信息
    var deviceInfo: Ptp.DeviceInfo? = null

    // Any Throwable from pairing or later steps, including the IO call, lands in the catch, so
    // failures never escape to the caller; only a cancellation goes on to it.
    try {
        val outcome = withContext(Dispatchers.IO) {
            // The callback stores the device info in the local variable on the IO thread; it is
            // read only after withContext returns.
            pairCameraResult(host, port, manualCode) { deviceInfo = it }
        }

        // The code, paired flag, host and paired mark are set before sessionLost is checked, so
        // both branches keep them.
        pairingCode = outcome.pairing.code
        paired = outcome.pairing.confirmed
        rememberCameraHost(host)
        markPaired()

        if (outcome.pairing.confirmed) {
            // 记录账号失败不影响后续流程
            runCatching {
                val info = deviceInfo
                if (info != null) {
                    CameraAccountStore.record(getApplication<Application>(), info, host)
                }
                reloadCameraAccounts()
            }
        }

        // 会话已结束 → 断开，不切工作会话，提示用户重新连接
        if (outcome.sessionLost) {
            // The early return below skips the client, engine, heartbeat and library refresh, so
            // no second connection is opened.
            releaseLocalSession()
            cameraState = CameraState.Disconnected
            pairingText = buildString {
                appendLine("✓ 配对成功 —— 相机已记住本机。")
                appendLine()
                appendLine("App 读回的配对码：${outcome.pairing.code}")
                if (outcome.pairing.rawBytes != null)
                    appendLine("相机返回的原始字节：${outcome.pairing.rawBytes}")
                appendLine()
                appendLine("★ 但相机在配对后**关闭了连接**，所以这次无法顺便读照片。")
                appendLine()
                appendLine("原因是这台相机的固件限制：")
                appendLine("· 它只给**一次**完整可读的会话（那时声明 5 个操作）；")
                appendLine("· 第二个连接一律声明 96 个操作，所有读取被回 0x200F。")
                appendLine("· 而配对本身就用掉了那一次。")
                appendLine()
                appendLine("★ 接下来这样做（很快）：")
                appendLine("① 在相机上按 OK，确认「配对完成。」")
                appendLine("② 在相机上**退出「连接到PC」再重新进入一次**（这会重置那个「第一次」名额）")
                appendLine("③ 停在「正在连接计算机」画面")
                appendLine("④ 回到本应用，点【直接连接相机】—— 这次会一次会话直接读到照片")
                appendLine()
                append("★ 这台相机已经记进本机账号，第 ④ 步**不会再让你配对**（不会再弹码）。")
            }
            statusText = "✓ 配对已完成（相机已记住本机）——请让相机重进「连接到PC」后点【直接连接相机】（不会再配对）"
            log("★ 配对成功，但相机收走了连接；已停止后续步骤（不新建连接以免掉进只读拒绝态）")
            log("★ 下一步：相机上退出并重进「连接到PC」→ 回本应用点【直接连接相机】")
            return
        }

        // 会话仍在 → 用这条连接作为工作会话
        val session = outcome.client
        // The client, engine and heartbeat all use this one session; replacing one without the
        // others would split them across connections.
        client = session
        engine = buildEngine(session)
        connectedModelName = outcome.model
        cameraState = CameraState.Connected(outcome.desc, outcome.model)
        reconnectAttempts = 0
        startHeartbeat(session)
        pairingText = buildString {
            appendLine("配对成功！相机已记住本机。")
            appendLine()
            appendLine("App 读回的配对码：${outcome.pairing.code}")
            if (outcome.pairing.manualCode != null)
                appendLine("你在相机屏幕上看到的：${outcome.pairing.manualCode}")
            if (outcome.pairing.rawBytes != null)
                appendLine("相机返回的原始字节：${outcome.pairing.rawBytes}")
            appendLine()
            // PC 模式是否切换成功
            if (outcome.pcModeSet) {
                appendLine("✓ 已切到 PC 模式（0x90C2=0）")
            } else {
                appendLine("⚠ 未能切到 PC 模式")
                // A response code of zero is treated as no reply at all, not as a camera status.
                if (outcome.pcModeResponseCode == 0) {
                    appendLine("　没有收到相机的任何应答 —— 链路在切换模式时断开了。")
                    appendLine("　（相机在配对后可能自行关闭了连接；请重新连接再试）")
                } else {
                    // %04X zero-pads the code to four hex digits, so 255 prints as 0x00FF.
                    appendLine("　相机应答：0x%04X %s".format(
                        outcome.pcModeResponseCode,
                        Ptp.Response.describe(outcome.pcModeResponseCode)))
                }
                appendLine("　这可能就是读不到照片的原因——相机没把自己当\"电脑\"。")
            }
            appendLine()
            appendLine("★ 已直接接上传输会话，现在就可以用了：")
            append("　去「图库」页刷新，就能看到并传输相机里的照片。")
        }
        statusText = "已连接：${outcome.desc}（配对后直接复用同一条连接）"
        // Only the code's length is logged, not the code itself.
        log("配对完成并已接管为传输会话：${outcome.pairing.code.length} 位，已确认")
        log("PC 模式切换：${if (outcome.pcModeSet) "成功" else "★ 失败——相机可能因此拒绝读文件"}")
        log("★ 现在请到「图库」页刷新——无需再点连接")
        // The refresh runs last, after the working session is installed.
        refreshLibrary()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A null message falls back to the exception's simple class name, so the substring checks
        // below always have text.
        val msg = e.message ?: e.javaClass.simpleName
        pairingText = "配对失败：$msg"
        pairingCode = null
        log("配对失败：$msg")
        // Hints come from substring matches on the message; both hints can be logged for one
        // failure.
        if (msg.contains("位数无效") || msg.contains("非法数字")) {
            log("提示：相机返回的配对码格式不符预期——可能相机没停在等待配对的画面")
        }
        if (msg.contains("InitFail") || msg.contains("拒绝")) {
            log("提示：握手就被拒。请确认相机停在「连接到计算机」的等待画面，且没有其它软件（SnapBridge / ZRelay）占用相机。")
        }
    } finally {
        pairingRunning = false
    }
}
