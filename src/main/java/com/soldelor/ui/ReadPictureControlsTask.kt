/*
 * Reads all picture-control slots, reconnecting first if needed and failing otherwise, while
 * posting per-slot progress to the main thread until alive clears.
 */
package com.soldelor.ui

import com.soldelor.ptp.PictureControlSlotRead
import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.atomic.AtomicBoolean

internal fun CameraViewModel.readPictureControlsTask(
    client: PtpCameraClient,
    alive: AtomicBoolean,
    slotsTotal: Int,
): List<PictureControlSlotRead> {
    if (!client.isUsable() && !ensureUsable(client)) {
        error("相机连接不可用")
    }
    return client.readAllPictureControlSlots { i ->
        if (!alive.get()) return@readAllPictureControlSlots
        postToMain {
            // Checked again because alive may clear before the posted block runs.
            if (alive.get()) {
                np3Status = "正在读取相机槽位：C-$i / $slotsTotal…"
            }
        }
    }
}
