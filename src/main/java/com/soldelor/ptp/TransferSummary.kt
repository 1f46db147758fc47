/*
 * Counts and byte totals summed over a transfer queue.
 */
package com.soldelor.ptp

data class TransferSummary(
    val total: Int,
    val done: Int,
    val failed: Int,
    val running: Int,
    val queued: Int,
    val totalBytes: Long,
    val transferredBytes: Long,
) {
    val progress: Float get() = if (totalBytes > 0) (transferredBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    /**
     * True once nothing is queued or running, even if some items failed.
     */
    val isFinished: Boolean get() = queued == 0 && running == 0
}
