/*
 * Orders download records by when they started, so the earliest-enqueued record comes first.
 */
package com.soldelor.ui

import com.soldelor.ui.CameraViewModel.DownloadRecord

/** Start-time order, falling back to completion time; records with neither sort last. */
internal class DownloadRecordStartOrder : Comparator<DownloadRecord> {
    override fun compare(a: DownloadRecord, b: DownloadRecord): Int {
        // Zero or negative times count as missing: enqueuedAt 0 with finishedAt 500 sorts as 500,
        // ahead of a record enqueued at 800.
        val aTime = a.enqueuedAt.takeIf { it > 0L } ?: a.finishedAt.takeIf { it > 0L } ?: Long.MAX_VALUE
        val bTime = b.enqueuedAt.takeIf { it > 0L } ?: b.finishedAt.takeIf { it > 0L } ?: Long.MAX_VALUE
        return compareValues(aTime, bTime)
    }
}
