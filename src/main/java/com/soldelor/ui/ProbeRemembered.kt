/*
 * Probes remembered addresses in list order and returns the first camera found, or null if none
 * answers.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

internal suspend fun probeRemembered(remembered: List<String>): Discovered? {
    for (ip in remembered) {
        val r = CameraDiscovery.probeDetailed(ip, timeoutMs = 5000, pingFallbackOnTimeout = true, connectFallbackOnTimeout = true)
        // Returns at once, so the addresses after the first hit are never probed.
        r.found?.let { return Discovered(it, r.liveTransport) }
    }
    return null
}
