/*
 * Sends a delete for a slot and returns the camera's response code.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient

/** 删除槽位预设的异步任务：确保链路可用后发删除指令，返回响应码。 */
internal suspend fun CameraViewModel.deletePictureTask(client: PtpCameraClient, slot: Int): Int {
    // ensureUsable runs only when the link is unusable; if it fails, error throws
    // IllegalStateException.
    if (!client.isUsable() && !ensureUsable(client)) error("相机连接不可用")
    return client.deletePictureControl(slot)
}
