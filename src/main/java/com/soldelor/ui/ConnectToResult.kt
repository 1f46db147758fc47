/*
 * Opens a new connection on fixed port 15740 with the GUID from DeviceIdentity, skips every
 * pairing check and returns the client, device info and engine. The transport is published through
 * createdTransport first, so the caller can close it if a later step throws.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.ptp.TransferEngine
import com.soldelor.transfer.DeviceIdentity
import kotlin.jvm.internal.Ref

/**
 * Open a fresh PTPIP session to [host]:15740 under the device's stable GUID
 * and return the (client, deviceInfo, engine) triple without pairing.
 */
internal suspend fun CameraViewModel.connectToResult(
    host: String,
    createdTransport: Ref.ObjectRef<PtpIpTransport?>,
): Triple<PtpCameraClient, Ptp.DeviceInfo, TransferEngine> {
    val transport = PtpIpTransport(
        host,
        15740,
        connectTimeoutMs = 8000,
        readTimeoutMs = 20000,
        handshakeRetries = 4,
        keepAlive = true,
    ).also {
        // stableGuid is set before the session opens, so each reconnect presents the identity
        // supplied by DeviceIdentity.
        it.stableGuid = DeviceIdentity.guid(getApplication())
        createdTransport.element = it
    }
    val client = PtpCameraClient(transport)

    client.openSession()
    val deviceInfo = client.deviceInfo
    log("相机声明支持 ${deviceInfo.operationsSupported.size} 个操作")
    noteOperations(deviceInfo.operationsSupported.size)

    val openedVia = establishReadableSession(client)
    if (openedVia != null) {
        log("✓ 可读，方式：$openedVia")
    } else {
        log("★ 三种方式都读不到（相机可能处于需重启的拒绝状态）")
    }
    // The engine is built even when no readable method was found; that case is only logged.
    val engine = buildEngine(client)
    return Triple(client, deviceInfo, engine)
}
