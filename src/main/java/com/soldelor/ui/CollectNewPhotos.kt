/*
 * Polls the engine for new photos and returns its integer result. Each reported item gets its own
 * view-model coroutine that adds its card. A photo the model has not listed yet is left to the
 * new-photo watch, and a burst frame is left on the camera unless autoTransferBurst is set.
 */
package com.soldelor.ui

import androidx.lifecycle.viewModelScope

import com.soldelor.ptp.TransferEngine

import kotlinx.coroutines.launch

suspend fun collectNewPhotos(engine: TransferEngine, model: CameraViewModel): Int {
    return engine.pollForNewPhotos({ h -> model.photos.none { it.handle == h } || (!model.autoTransferBurst && h in model.burstHandles) }) { item ->
        model.viewModelScope.launch {
            addPhotoFromTransfer(item, model)
        }
    }
}
