/*
 * Reads all picture control slots from the camera, first restoring the connection if it is not
 * usable.
 */
package com.soldelor.ui

import com.soldelor.ptp.PictureControlSlotRead
import com.soldelor.ptp.PtpCameraClient

internal fun CameraViewModel.readPictureControlSlots(
    client: PtpCameraClient,
    slotsTotal: Int,
): List<PictureControlSlotRead> {
    if (!client.isUsable() && !ensureUsable(client)) error("相机连接不可用")
    return client.readAllPictureControlSlots { ci ->
        postToMain {
            // Progress text is shown only while an np3 operation is still busy.
            if (np3Busy) np3Status = "正在读取槽位：C-$ci / $slotsTotal…"
        }
    }
}
