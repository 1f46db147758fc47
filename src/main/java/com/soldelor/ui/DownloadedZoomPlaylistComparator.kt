/*
 * Orders items by finishedAt ascending; each must be a DownloadRecord, otherwise the cast throws.
 */
package com.soldelor.ui

class DownloadedZoomPlaylistComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ar = a as CameraViewModel.DownloadRecord; val br = b as CameraViewModel.DownloadRecord
        return compareValues(ar.finishedAt, br.finishedAt)
    }
}
