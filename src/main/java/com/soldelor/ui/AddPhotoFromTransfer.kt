/*
 * Builds a photo card from a transfer item and puts it at the front of the model's photo list.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferItem

suspend fun addPhotoFromTransfer(item: TransferItem, model: CameraViewModel) {
    val newEntry = PhotoCard(
        handle = item.handle,
        filename = item.filename,
        sizeBytes = item.totalBytes,
        captureDate = item.info.captureDate,
        isRaw = item.info.isRawLike,
        state = item.state,
        progress = item.progress,
    )
    // Any card with the same handle is removed first, so each handle appears once. For example,
    // handles [3,5] plus item 5 gives [5,3].
    model.photos = (listOf(newEntry) + model.photos.filterNot { it.handle == item.handle })
}
