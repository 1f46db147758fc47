/*
 * Polls the engine for new photos and returns its integer result. Each reported item gets its own
 * view-model coroutine that adds its card.
 */
package com.soldelor.ui

import androidx.lifecycle.viewModelScope

import com.soldelor.ptp.TransferEngine

import kotlinx.coroutines.launch

suspend fun collectNewPhotos(engine: TransferEngine, model: CameraViewModel): Int {
    return engine.pollForNewPhotos { item ->
        model.viewModelScope.launch {
            addPhotoFromTransfer(item, model)
        }
    }
}
