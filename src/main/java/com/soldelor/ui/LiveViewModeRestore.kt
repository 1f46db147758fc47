/*
 * Undoes live-view setup and ignores every failure: it stops live view, resets control mode if it
 * was set, and resets application modes if they were switched.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.delay

internal suspend inline fun restoreLiveViewModes(
    controlModeSet: Boolean,
    modesSwitched: Boolean,
    client: PtpCameraClient,
) {
    runCatching { client.stopLiveView() }
    if (controlModeSet) {
        // A call that throws maps to -1, so it also triggers the retry.
        val returnedCode = runCatching { client.setControlMode(0) }
            .getOrDefault(-1)
        // Retry once after a short pause unless the camera answered OK (0x2001).
        if (returnedCode != Ptp.Response.OK) {
            delay(100)
            runCatching { client.setControlMode(0) }
        }
    }
    if (modesSwitched) {
        runCatching { client.changeApplicationModeVendor(0) }
        runCatching { client.setApplicationMode(0) }
    }
}
