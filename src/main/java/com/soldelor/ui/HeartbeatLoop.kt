/*
 * Pings the camera every 3 seconds on the IO dispatcher after an initial 3-second wait, skipping
 * rounds while pairing is in progress and logging failures without stopping the loop.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend inline fun CoroutineScope.heartbeatLoop(client: PtpCameraClient, model: CameraViewModel) {
    try {
        if (!isActive) return
        delay(3000)
        while (true) {
            if (!isActive) return
            if (!client.pairingInProgress) {
                try {
                    withContext(Dispatchers.IO) {
                        heartbeatCheck(model, client)
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so cancellation ends the loop rather than being logged as a failed
                    // heartbeat.
                    throw ce
                } catch (t: Throwable) {
                    model.log("心跳失败：${t.message ?: t.javaClass.simpleName}")
                }
            }
            if (!isActive) return
            delay(3000)
        }
    } finally {
        // Runs on every exit, including cancellation.
        model.connectionKeeper.releaseAll()
    }
}
