/*
 * Probes one host for a camera with a 5000 ms timeout, closes the probe's connection, and returns the found host or null.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

/**
 * 探测一个已记住的 IP 上是否有相机，超时 5s；找到时返回相机地址。
 */
internal class CameraHostProbe(private val host: String) {
    fun probe(): String? {
        val r = CameraDiscovery.probeDetailed(host, timeoutMs = 5000)
        // Only the address is wanted: the probe's handshake is closed, as a camera takes one client at a time.
        r.liveTransport?.close()
        return r.found?.host
    }
}
