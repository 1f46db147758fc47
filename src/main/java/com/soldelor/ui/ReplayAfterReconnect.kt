/*
 * Waits 300 ms, then refreshes the model's library.
 */
package com.soldelor.ui

import kotlinx.coroutines.delay

suspend fun replayAfterReconnect(model: CameraViewModel) {
    delay(300)
    model.refreshLibrary()
}
