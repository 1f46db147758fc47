/*
 * Probes four exposure properties through the client and reports one summary line for each, both
 * as the exposure status and in the log, on the main thread.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.diagnoseExposure(client: PtpCameraClient) {
    val lines = listOf(
        "快门" to Ptp.Operation.NIKON_SHUTTER_SPEED,
        "快门标准" to 0x500D,
        "光圈" to F_NUMBER_PROPERTY,
        "ISO" to 0x500F
    ).map { (label, code) ->
        val probes = client.rawProbe(code)
        // Each probe renders as kind=code:hex with a dash for blank hex, and a property with no
        // probes gets the fallback text.
        val probeText = probes.joinToString(" / ") { probe ->
            val kind = if (probe.opcode == Ptp.Operation.GET_DEVICE_PROP_DESC) "desc" else "value"
            "$kind=${"%04X".format(probe.code)}:${probe.hex.ifBlank { "-" }}"
        }.ifBlank { "无应答" }
        "$label@${"%04X".format(code)} → $probeText"
    }
    withContext(Dispatchers.Main) {
        exposureStatus = lines.joinToString("\n")
        log("曝光诊断：${lines.joinToString(" | ")}")
    }
}
