/*
 * Writes a record to a picture control slot, throwing unless the client is usable or ensureUsable
 * succeeds.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient

internal fun CameraViewModel.writePictureTask(client: PtpCameraClient, slot: Int, record: ByteArray): Int {
    if (!client.isUsable() && !ensureUsable(client)) {
        throw IllegalStateException("相机连接不可用")
    }
    return client.writePictureControl(slot, record)
}
