/*
 * Looks for the camera first among ARP neighbours that are not this device's own addresses,
 * probing each with a 5-second timeout. It then scans each distinct 192.168.x subnet the device is
 * on, stopping at the first host found and logging progress into notes.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

/** 先探 ARP 邻居（排除本机地址），再逐个扫本机所在的 192.168.x 网段，找出相机地址；过程记进 notes。 */
internal suspend fun CameraViewModel.findCameraHostFromNeighbors(locals: List<String>, notes: MutableList<String>): String? {
    val ours = locals.toSet()
    val neighbors = CameraDiscovery.arpNeighbors()
    notes += "ARP 邻居：" + (if (neighbors.isEmpty()) "无" else neighbors.joinToString(", "))
    val neighborHit = neighbors.asSequence()
        .filter { it !in ours }
        .firstNotNullOfOrNull { CameraHostProbe(it).probe() }
    if (neighborHit != null) return neighborHit
    return locals.asSequence()
        .filter { it.startsWith("192.168.") }
        .mapNotNull { it.substringBeforeLast('.', "").takeIf(String::isNotEmpty) }
        .distinct()
        .firstNotNullOfOrNull { base ->
            notes += "扫描网段 $base.x …"
            CameraDiscovery.discoverOnHotspotWithTransport("$base.1").also { it.liveTransport?.close() }.found?.host
        }
}
