/*
 * Wraps another record comparator so that records it rates equal fall back to filename order.
 */
package com.soldelor.ui

import com.soldelor.ui.CameraViewModel.DownloadRecord

/** Adds filename as a tie-breaker after the previous comparator. */
internal class ThenByFilename(private val previous: Comparator<DownloadRecord>) : Comparator<DownloadRecord> {
    override fun compare(a: DownloadRecord, b: DownloadRecord): Int {
        val r = previous.compare(a, b)
        // The filename comparison is case-sensitive, unlike the preset name tie-breaker.
        return if (r != 0) r else compareValues(a.filename, b.filename)
    }
}
