/*
 * Probes one host for a camera with a 5000 ms timeout and returns the found host or null.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

/**
 * 探测一个已记住的 IP 上是否有相机，超时 5s；找到时返回相机地址。
 */
internal class CameraHostProbe(private val host: String) {
    fun probe(): String? {
        return CameraDiscovery.probeDetailed(host, timeoutMs = 5000).found?.host
    }
}
