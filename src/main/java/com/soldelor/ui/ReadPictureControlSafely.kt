/*
 * Reads one picture-control slot on ioScope while the suspending caller waits for the bytes.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 在 ioScope 上异步读取槽位，失败时返回 null。 */
internal suspend fun readPictureControlSafely(ioScope: CoroutineScope, client: PtpCameraClient, slot: Int): ByteArray? =
    ioScope.async {
        // Catching inside async keeps the failure out of the deferred, so await gets null instead.
        try {
            client.readPictureControl(slot)
        } catch (e: Throwable) {
            null
        }
    }.await()
