/*
 * Pairs with a camera over PTP/IP, then opens a separate session to get a client that can read
 * images. A one-shot pairing transport opens a session, stores pre-pairing device info in the
 * caller's ref, and runs the code confirmation through awaitPairingCodeConfirmation before being
 * closed. A retry loop then builds fresh transports until establishReadableSession reports a
 * working method. The PairingOutcome carries either that client or the closed pairing client with
 * sessionLost set.
 */
package com.soldelor.ui

import android.app.Application
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.transfer.DeviceIdentity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Pair with the camera, then reconnect with a fresh session.
 *
 * Returns the pairing-confirmation [PtpCameraClient.PairingResult] plus, on success, the
 * reconnected (usable) second client and the model/subtitle shown in the library header.
 * The app mode is not switched here; the pairing session is closed and a new connection
 * is opened afterwards.
 */
internal suspend fun CameraViewModel.pairAndReadOutcome(
    host: String,
    port: Int,
    pairTimeInfo: Ref.ObjectRef<Ptp.DeviceInfo?>,
    manualCode: String?,
): PairingOutcome {
    // The pairing transport turns reconnect off and carries the app's stable GUID, the same GUID
    // later set on every reconnect transport.
    val transport =
        PtpIpTransport(
            host,
            port,
            connectTimeoutMs = 8000,
            commandTimeoutMs = 20000,
            reconnect = false,
            connectionNumber = 4,
            keepAlive = true,
        ).apply { stableGuid = DeviceIdentity.guid(getApplication<Application>()) }
    val pairClient = PtpCameraClient(transport)
    pairClient.openSession()
    // Device info as seen before pairing; null if it can't be read.
    pairTimeInfo.element = runCatching { pairClient.deviceInfo }.getOrNull()
    probeReadability(pairClient, "刚连接")
    // The flag is set before pairing and cleared in finally, so a thrown pairing failure still
    // resets it and clears pendingPairingCode.
    pairClient.pairingInProgress = true
    val result =
        try {
            // Log the code read from the camera and wait for the user to confirm it.
            val awaitConfirm: (String) -> Unit = { code ->
                log("已从相机读到配对码（${code.length} 位）：$code")
                awaitPairingCodeConfirmation(code)
            }
            // A non-null manualCode goes in as fixedPairCode. The confirmation callback is a plain
            // non-suspending function, so it runs synchronously inside pairWithCamera.
            pairClient.pairWithCamera(awaitPairing = awaitConfirm, fixedPairCode = manualCode)
        } catch (t: Throwable) {
            // A failed pairing ends this client: its socket is closed so the camera takes the next one.
            runCatching { pairClient.close() }
            throw t
        } finally {
            // Pairing attempt is over.
            pairClient.pairingInProgress = false
            pendingPairingCode = null
        }
    probeReadability(pairClient, "配对后")

    // Report whether the code on the camera screen differs from the one read back.
    if (result.codeMismatch) {
        // submittedParam is printed as four hex digits; for example, 43 becomes 0x002B.
        log(
            "★ 注意：相机屏幕上是 ${result.manualCode}，而 0x952B 读回的是 ${result.code} " +
            "—— 两者不同，已按屏幕上的值提交" +
            String.format("（参数 0x%04X）", result.submittedParam),
        )
    } else {
        log(String.format("提交配对确认参数：0x%04X", result.submittedParam))
    }
    // Close the pairing session only while the channel is still usable.
    runCatching {
        // This check sits inside runCatching, so a failing CloseSession cannot abort the reconnect
        // phase.
        if (pairClient.isUsable()) {
            pairClient.closeSessionGracefully()
            log("已按 ZRelay 的做法关闭配对会话（CloseSession）")
        }
    }
    if (!pairClient.isUsable()) {
        log("配对会话已随相机关闭而结束（正常）")
    }
    val switchedAck = result.pcModeSet
    val switchedRc = result.pcModeResponseCode
    log("★ 相机在配对确认后结束了会话（这是它的正常行为）")
    log("  按 ZRelay 的做法重建连接；这次**不切换应用模式**…")
    // The pairing client is always closed here; if no reconnect succeeds, the outcome still
    // returns this closed client.
    runCatching { pairClient.close() }

    // Reconnect within this same flow, backing off between attempts.
    var reconnected = false
    var reconnectedClient: PtpCameraClient = pairClient
    var newModel = ""
    var newSubtitle = host
    // The waits come before each attempt: 1500 ms, attempt 1, 2500 ms, attempt 2, and so on. By
    // the fifth attempt the flow has waited 24000 ms in total, and there is no wait after the last
    // attempt.
    val delaysMs = longArrayOf(1500, 2500, 4000, 6000, 10000)
    // Wait before the first attempt.
    delay(delaysMs[0])
    for (attempt in delaysMs.indices) {
        val attemptNo = attempt + 1
        val hint = "正在自动连接相机…（第 $attemptNo/${delaysMs.size} 次）\n"
        // The status text is rebuilt on every pass so the counter reads 1/5, then 2/5, and so on.
        pairingText =
            "✓ 配对成功，相机已记住本机。\n\n$hint" +
                "· 相机屏幕若显示「配对完成」，请在相机上按 OK\n" +
                "· 相机若退出了「连接到PC」，重新进入一次即可\n\n" +
                "App 会一直自动重试，连上后直接进图库，不需要你再点【连接相机】。"
        var c: PtpCameraClient? = null
        try {
            val t =
                PtpIpTransport(
                    host,
                    port,
                    connectTimeoutMs = 4000,
                    commandTimeoutMs = 15000,
                    reconnect = true,
                    connectionNumber = 2,
                    keepAlive = true,
                )
            t.stableGuid = DeviceIdentity.guid(getApplication<Application>())
            c = PtpCameraClient(t)
            c.openSession()
            val info = c.deviceInfo
            log("配对后重连 #$attemptNo：相机声明支持 ${info.operationsSupported.size} 个操作")
            val how = establishReadableSession(c)
            // A null result means no read method worked, so the client is closed and the loop
            // moves to the next delay.
            if (how != null) {
                log("✓ 配对后第 $attemptNo 次重连可读，方式：$how —— 配对与读图就此一次走通")
                reconnected = true
                reconnectedClient = c
                newModel = info.model
                // Blanks are trimmed away; if both manufacturer and model are blank, the host
                // string is used.
                newSubtitle = (info.manufacturer + " " + info.model).trim().ifBlank { host }
                break
            }
            log("★ 配对后第 $attemptNo 次重连三种方式都读不到")
            runCatching { c.close() }
        } catch (e: Throwable) {
            // The inner finally closes the half-built client even if logging throws.
            try {
                log("配对后第 $attemptNo 次重连失败：${e.message ?: e.javaClass.simpleName}")
            } finally {
                if (c != null) runCatching { c.close() }
            }
        }
        if (attempt < delaysMs.size - 1) delay(delaysMs[attempt + 1])
    }

    // The session counts as lost when no reconnect became readable.
    return PairingOutcome(
        pairing = result,
        client = reconnectedClient,
        model = newModel,
        desc = newSubtitle,
        pcModeSet = switchedAck,
        pcModeResponseCode = switchedRc,
        sessionLost = !reconnected,
    )
}
