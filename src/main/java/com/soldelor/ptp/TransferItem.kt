/*
 * Per-object transfer state keyed by PTP handle, holding its object info.
 */
package com.soldelor.ptp

data class TransferItem(
    val handle: Int,
    val info: Ptp.ObjectInfo,
    val state: TransferState = TransferState.QUEUED,
    val transferredBytes: Long = 0,
    val totalBytes: Long = 0,
    val attempts: Int = 0,
    val error: String? = null,
) {
    val filename: String get() = info.filename
    /**
     * Fraction in 0..1; e.g. 512 of 2048 bytes gives 0.25, and a total of 0 gives 0.
     */
    val progress: Float get() = if (totalBytes > 0) (transferredBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
