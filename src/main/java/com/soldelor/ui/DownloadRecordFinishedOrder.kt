/*
 * Orders download records by finishedAt, earliest first, so a finishedAt of 0 sorts before any
 * positive time.
 */
package com.soldelor.ui

import com.soldelor.ui.CameraViewModel.DownloadRecord

/** Ascending completion-time order. */
internal class DownloadRecordFinishedOrder : Comparator<DownloadRecord> {
    override fun compare(a: DownloadRecord, b: DownloadRecord): Int =
        compareValues(a.finishedAt, b.finishedAt)
}
