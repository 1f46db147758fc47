/*
 * Finds a filter base bitmap in the background and hands it to the main thread to commit, or to
 * openFilterFallback when every source fails.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.openFilterLoad(p: PhotoCard, sessionAtStart: Int) {
    // Try the saved local copy first, then a cached full image, then a medium preview from the
    // camera. Only [CancellationException] is rethrown; any other failure means nothing loaded.
    val result: Pair<ByteArray?, Bitmap>? = try {
        // Prefer local cache: max resolution, already on phone.
        val localLoc = savedLocations[p.handle]
        var base = localLoc?.let { readFromLocation(it) }
        // Every source is decoded through decodeSampled with the same 1500 bound, so the size cap
        // on the base image is uniform.
        var baseBmp = base?.let { decodeSampled(it, 1500) }
        if (baseBmp == null) {
            // No usable local copy: reuse a previously-pulled full image if we have it.
            val full = getFullImage(p.handle)
            if (full != null) {
                // base is overwritten with the full image so the bytes handed on match the bitmap
                // decoded from them.
                base = full; baseBmp = decodeSampled(full, 1500)
            }
        }
        if (baseBmp == null) {
            // Fetch a medium preview for the filter; its bytes are not kept as the local copy.
            val preview = try {
                client?.getMediumPreview(p.handle, p.sizeBytes)
            } catch (_: Throwable) { null }
            if (preview != null) {
                baseBmp = decodeSampled(preview, 1500)
            }
        }
        // baseBmp may be null if decode failed — fall through to openFilterFallback below.
        baseBmp?.let { base to it }
    } catch (ce: CancellationException) {
        // Rethrown so cancelling the coroutine stops the load instead of being turned into the
        // empty-panel fallback.
        throw ce
    } catch (_: Throwable) {
        null
    }
    if (result != null) {
        // On the preview path first is null, so applyOpenFilter stores no local bytes for this
        // photo.
        withContext(Dispatchers.Main) { applyOpenFilter(sessionAtStart, p, result.first, result.second) }
    } else {
        // filterBusy=true but nothing loaded — flip to an empty panel.
        withContext(Dispatchers.Main) { openFilterFallback() }
    }
}
