/*
 * Waits briefly, then writes an exposure value to the camera and reads it back when the write
 * succeeds. The outcome goes to applyExposureSend on the main dispatcher, and the property, raw
 * and read-back values are logged in hex. Nothing happens after the pause if the model has no
 * client.
 */
package com.soldelor.ui

import com.soldelor.capture.ExposureMath

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun sendExposure(
    model: CameraViewModel,
    previous: CameraViewModel.ExposureSlot,
    raw: Long,
    kind: ExposureMath.Kind,
) {
    // Pauses 260 ms before the client is looked up and the write is sent.
    delay(260)
    val client = model.client ?: return
    val ok = client.writePropValue(previous.property, raw, previous.dataType, previous.channel)
    // Read the value back; fall back to the property info when the direct read yields nothing.
    val readBack = if (ok) {
        client.readPropValue(previous.property, previous.dataType)
            ?: client.readPropInfo(previous.property)?.current
    } else null
    // View-model state is only changed on the main dispatcher.
    withContext(Dispatchers.Main) {
        applyExposureSend(ok, model, kind, readBack, raw, previous)
    }
    val result = if (ok) "" else "失败"
    model.log(
        "曝光下发$result ${kind.name} prop=0x%04X raw=0x%08X readBack=%s".format(
            previous.property,
            raw,
            readBack?.let { "0x%08X".format(it) } ?: "-",
        ),
    )
}
