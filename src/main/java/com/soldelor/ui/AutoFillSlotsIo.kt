/*
 * Runs the blocking slot read inside the given IO scope and suspends the caller until the list, or
 * the exception it threw, arrives.
 */
package com.soldelor.ui

import com.soldelor.ptp.PictureControlSlotRead
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 在 [ioScope] 上异步读取全部槽位并等待结果。 */
private suspend fun CameraViewModel.readPictureControlSlotsOnIo(
    ioScope: CoroutineScope,
    client: PtpCameraClient,
    slotsTotal: Int,
): List<PictureControlSlotRead> =
    ioScope.async {
        readPictureControlSlots(client, slotsTotal)
    }.await()
