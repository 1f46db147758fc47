/*
 * Orders download records by finishedAt ascending.
 */
package com.soldelor.ui

class DownloadedZoomPlaylistComparator : Comparator<CameraViewModel.DownloadRecord> {
    override fun compare(a: CameraViewModel.DownloadRecord, b: CameraViewModel.DownloadRecord): Int {
        return compareValues(a.finishedAt, b.finishedAt)
    }
}
