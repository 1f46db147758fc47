/*
 * Diagnoses the .1 host of each subnet in turn and logs every note as it arrives. An empty subnet
 * list returns the blank starting diagnosis.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery

/**
 * 多子网存活诊断：对每个子网的 .1 跑一遍热点诊断，备注逐条写日志。
 * 存活主机累加，备注和结论取最后一个子网的结果。
 */
internal suspend fun CameraViewModel.diagnoseSubnets(subnets: List<String>): CameraDiscovery.HotspotDiagnosis {
    var diagnosis = CameraDiscovery.HotspotDiagnosis(emptyList(), ArrayList<String>(), "")
    for (subnet in subnets) {
        val d = CameraDiscovery.diagnoseHotspot("$subnet.1")
        d.notes.forEach { log(it) }
        diagnosis = CameraDiscovery.HotspotDiagnosis(diagnosis.liveHosts + d.liveHosts, d.notes, d.conclusion)
    }
    return diagnosis
}
