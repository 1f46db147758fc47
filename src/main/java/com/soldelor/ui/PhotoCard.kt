/*
 * Immutable state for one photo or video, keyed by handle, starting queued with zero progress and
 * no error.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferState

data class PhotoCard(
    val handle: Int, val filename: String, val sizeBytes: Long,
    val captureDate: String, val isRaw: Boolean, val isVideo: Boolean = false, val thumbnail: ByteArray? = null,
    val state: TransferState = TransferState.QUEUED, val progress: Float = 0f, val error: String? = null,
)
