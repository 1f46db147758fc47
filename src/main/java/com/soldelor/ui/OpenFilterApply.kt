/*
 * Commits a background-loaded filter image on the main thread, then rebuilds the preview.
 */
package com.soldelor.ui

import android.graphics.Bitmap

/**
 * Main-thread hop for the decoded filter preview — bitmap already in hand,
 * only assigned (no I/O). Applied only while the same filter session and photo are still open.
 */
internal fun CameraViewModel.applyOpenFilter(sessionAtStart: Int, p: PhotoCard, bytes: ByteArray?, bmp: Bitmap?) {
    if (filterSessionId != sessionAtStart) return
    if (filterPhoto?.handle != p.handle) return
    filterLocalBytes = bytes
    filterBaseBmp = bmp
    // Cleared only past both checks, so a stale load never touches the newer session's busy flag.
    filterBusy = false
    rebuildFilterPreview()
}
