/*
 * Probes the hosts in the ARP neighbour table, skipping this device's own addresses, and returns
 * the first camera found, or null.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

internal suspend fun CameraViewModel.probeArpNeighbors(locals: List<String>): Discovered? {
    val arp = CameraDiscovery.arpNeighbors()
    val localSet = locals.toSet()
    // Own addresses are left out of probing but still appear in the log line below.
    val hosts = arp.filterNot { it in localSet }
    log("ARP 表中设备：" + (if (arp.isEmpty()) "无" else arp.joinToString(", ")))
    for (host in hosts) {
        val r = CameraDiscovery.probeDetailed(host, timeoutMs = 1500, pingFallbackOnTimeout = true)
        r.found?.let { return Discovered(it, r.liveTransport) }
    }
    return null
}
