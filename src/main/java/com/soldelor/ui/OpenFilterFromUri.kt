/*
 * Loads a gallery photo picked by URI into the Filter panel: bytes are read on IO, decoded on
 * Default, then committed as the filter photo, base and preview.
 */
package com.soldelor.ui

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Feed the Filter panel from a device gallery photo instead of a camera-fetched handle.
 * The carved-out chunks (read bytes → decode bitmap) live in OpenFilterFromUri*.
 *
 * The camera hasn't seen this photo, so its [PhotoCard.handle] is `-1`.
 */
internal suspend fun CameraViewModel.openFilterFromUri(uri: Uri) {
    filterBusy = true
    statusText = "正在读取照片…"
    try {
        val bytes = withContext(Dispatchers.IO) { readFilterBytes(uri) }
        if (bytes == null) { filterBusy = false; statusText = "读不到这张照片"; return }
        val bmp = withContext(Dispatchers.Default) { openFilterFromUriBitmap(bytes) }
        if (bmp == null) { filterBusy = false; statusText = "这张照片解不开（NEF/HEIF 之类请先转成 JPEG）"; return }
        // Uses the URI's last path segment after any slash as the name, with a default when it is
        // missing or blank.
        val fname = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "本地照片.jpg"
        filterPhoto = PhotoCard(handle = -1, filename = fname, sizeBytes = bytes.size.toLong(), captureDate = "", isRaw = false)
        filterLocalBytes = bytes
        filterBaseBmp = bmp
        filterPreviewBmp = bmp
        // Cleared so no saved path from an earlier photo carries over to this one.
        filterSavedPath = null
        statusText = "已选择本地照片：${fname}（${bytes.size / 1024} KB）"
        log("滤镜：从本地选择照片 $fname")
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        statusText = "读取失败：${t.message ?: t.javaClass.simpleName}"
    } finally {
        // Runs on every exit, including early returns, errors and cancellation, so the busy flag
        // set above is always released.
        filterBusy = false
    }
}
