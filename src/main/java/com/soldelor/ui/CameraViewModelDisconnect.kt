/*
 * Closes the engine and client on the IO dispatcher, ignoring errors, then clears connection state
 * and resets every connect step to pending at the permission step.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.disconnectBody() {
    withContext(Dispatchers.IO) {
        runCatching { engine?.close() }
        runCatching { client?.close() }
    }
    // References are cleared even if closing failed.
    engine = null
    client = null
    photos = emptyList()
    exposurePickerKind = null
    connectionKeeper.releaseAll()
    cameraState = CameraState.Disconnected
    statusText = "已断开"
    stepStatus = ConnectStep.entries.associateWith { StepStatus.PENDING }
    stepHints = ConnectStep.entries.associateWith { "" }
    currentStep = ConnectStep.PERMISSION
    scanLog = emptyList()
}
