/*
 * Connects to a discovered camera, opens a PTP session and uses the account store and pairing
 * flags to decide whether this connection must pair first. A transport created here is handed back
 * through createdTransport before any step can throw, so the caller can close it. The function
 * returns the client, device info and engine when the session can be used for transfer. When it
 * has just paired, it closes that session and returns null so the caller can reconnect.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpException
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.ptp.TransferEngine
import com.soldelor.transfer.CameraAccountStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun CameraViewModel.connectAndFinishResult(
    existingTransport: PtpIpTransport?,
    found: CameraDiscovery.Found,
    port: Int,
    pairingRound: Int,
    allowPairingFallback: Boolean,
    createdTransport: Ref.ObjectRef<PtpIpTransport?>,
): Triple<PtpCameraClient, Ptp.DeviceInfo, TransferEngine>? {
    // An existing transport is reused as is; createdTransport is set only when this call creates a
    // new one.
    val transport = existingTransport ?: PtpIpTransport(
        found.host,
        port,
        connectTimeoutMs = 8000,
        readTimeoutMs = 20000,
        handshakeRetries = 4,
        keepAlive = true,
    ).also {
        createdTransport.element = it
    }
    val client = PtpCameraClient(transport)

    var paired = false
    client.openSession()
    val deviceInfo = client.deviceInfo
    log("相机声明支持 ${deviceInfo.operationsSupported.size} 个操作")
    noteOperations(deviceInfo.operationsSupported.size)

    val accountKey = CameraAccountStore.keyOf(deviceInfo, found.host)
    // Only round 0 consults the store, so on later rounds isNewAccount is false and a camera that
    // has just paired is not treated as new.
    val isNewAccount = (pairingRound == 0) && !CameraAccountStore.isKnown(getApplication(), accountKey)
    if (isNewAccount) {
        log("相机账号检查：$accountKey 不在本机账号列表 → 新相机，本次连接必须配对")
    } else {
        log("相机账号检查：$accountKey 已在账号列表 → 直接连接，无需额外配对")
    }

    // A new camera may only be used once pairing has gone through.
    var pairingOk = !isNewAccount
    // Pairing runs only in round 0 with fallback allowed, and then for a new account, a camera
    // never paired before, or a requested re-pair; round 1 always skips it.
    val pendingCfgOk = allowPairingFallback && pairingRound == 0 && (isNewAccount || !pairedBefore || forcePairNext)
    if (isNewAccount && !allowPairingFallback) {
        throw PtpException("这台相机不是本机首次登录账号，需要配对；请手动连接并按相机屏幕的配对码核对。")
    }
    if (pendingCfgOk) {
        if (forcePairNext) {
            log("用户要求重新配对：本次连接执行配对流程")
            forcePairNext = false
        }
        client.pairingInProgress = true
        try {
            val code = client.pairingCode
            // A code made only of '0' characters counts as no code, and the connection goes on as
            // if already paired.
            val hasRealCode = code.any { it != '0' }
            if (!hasRealCode) {
                log("相机未提供有效配对码（$code）—— 视为已配对，直接继续连接")
                pairingOk = true
            } else {
                log("已从相机读到配对码（${code.length} 位）：$code —— 请与相机屏幕核对")
                awaitPairingCodeConfirmation(code)
                if (client.confirmPairing()) {
                    log("✓ 已提交配对确认（ConfirmPairing 参数 0x2001）——相机应显示「配对完成」")
                    pairingOk = true; paired = true
                    markPaired()
                    // runCatching keeps a failure to record the account from aborting a pairing
                    // that the camera has already accepted.
                    runCatching { CameraAccountStore.record(getApplication(), deviceInfo, found.host) }
                    reloadCameraAccounts()
                    statusText = "✓ 配对完成（相机屏幕应显示「配对完成。」）。\n\n正在自动重新连接相机，请稍候…"
                } else {
                    log("★ 相机未接受配对确认")
                }
            }
        } catch (e: Throwable) {
            log("配对码步骤失败（不影响连接）：${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Cleared in finally, so the flag does not stay set after a pairing step that throws.
            client.pairingInProgress = false
        }
        if (!pairingOk) {
            throw PtpException("这台相机不是本机首次登录账号，配对未完成，已停止连接。请重新连接，并按相机屏幕上的配对码核对。")
        }
    } else {
        log(if (pairingRound != 0) "传输连接：按 ZRelay 序列不读配对码，直接进设备属性与读卡"
            else "已配对过 → 本次不配对（保持 5 个操作的可读状态，原图才下得下来）")
    }

    // A session that paired in round 0 is not used for transfer; every other case makes the
    // session readable and builds the engine.
    if (!paired || pairingRound != 0) {
        val openedVia = establishReadableSession(client)
        if (openedVia != null) {
            log("✓ 可读，方式：$openedVia")
        } else {
            log("★ 三种方式都读不到（相机可能处于需重启的拒绝状态）")
        }
        val engine = buildEngine(client)
        return Triple(client, deviceInfo, engine)
    } else {
        // The session that just paired is dropped; the caller reconnects for the transfer.
        log("按 ZRelay 的做法：配对会话已结束，另开一条新连接做传输…")
        try { client.closeSessionGracefully() } catch (_: Throwable) {}
        try { client.close() } catch (_: Throwable) {}
        delay(1500)
        // Null tells the caller that pairing finished and a fresh connection is needed.
        return null
    }
}
