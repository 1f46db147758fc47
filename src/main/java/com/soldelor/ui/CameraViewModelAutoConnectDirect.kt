package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

/** 直接探测网关。 */
internal suspend fun probeGatewayDirect(gateway: String): CameraDiscovery.ProbeOutcome =
    CameraDiscovery.probeDetailed(gateway, tryKickPairing = true, tryDirect = true)
