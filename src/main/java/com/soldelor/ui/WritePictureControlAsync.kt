/*
 * Writes a preset's record to a slot on ioScope and returns the client's integer result.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ui.CameraViewModel.Np3Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Write failures are not caught here, so await rethrows them to the caller.
 */
private suspend fun writePictureControlAsync(ioScope: CoroutineScope, client: PtpCameraClient, slot: Int, preset: Np3Preset): Int =
    ioScope.async { client.writePictureControl(slot, preset.record) }.await()
