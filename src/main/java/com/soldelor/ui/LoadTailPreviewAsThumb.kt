/*
 * Fetches a photo's tail preview from the camera client and, when bytes arrive, stores them as its
 * grid thumbnail, shows them on the main thread and writes them to the thumbnail cache. A null or
 * empty result raises that handle's count in tailFailCount, and the third miss marks the photo as
 * having no preview on the main thread. Every failure path removes the handle from
 * tailPreviewTried so it can be picked again later.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Grid fallback: when a photo's embedded thumbnail is unavailable, its tail
 * preview is used as the thumbnail instead. After three failed attempts the
 * photo is marked as having no preview.
 */
suspend fun CameraViewModel.loadTailPreviewAsThumb(c: PtpCameraClient, handle: Int) {
    try {
        // A handle missing from photos gives a total of 0L, which is passed on to getMediumPreview
        // as is.
        val total = photos.firstOrNull { it.handle == handle }?.sizeBytes ?: 0L
        val bytes = c.getMediumPreview(handle, total)
        if (bytes != null && bytes.isNotEmpty()) {
            putThumbs(handle to bytes)
            withContext(Dispatchers.Main) { showTailPreviewOnMain(handle) }
            log("网格兜底：0x${Integer.toHexString(handle)} 内嵌缩略图不可用 → 用尾部预览 ${bytes.size}B")
            writeThumbCache(handle, bytes)
        } else {
            // Count failures; the photo is only marked as having no preview
            // after the third one, earlier failures are retried later.
            val n = (tailFailCount[handle] ?: 0) + 1
            tailFailCount[handle] = n
            tailPreviewTried.remove(handle)
            if (n < 3) log("网格兜底未成：0x${Integer.toHexString(handle)} 第 $n 次，稍后空闲时再试")
            else {
                withContext(Dispatchers.Main) { markTailPreviewFailedOnMain(handle) }
                log("网格兜底未成：0x${Integer.toHexString(handle)} 连试 $n 次仍拿不到尾部预览 → 标记无预览")
            }
        }
    } catch (ce: CancellationException) {
        tailPreviewTried.remove(handle); throw ce
    } catch (t: Throwable) {
        tailPreviewTried.remove(handle)
            log("网格兜底异常：${t.message ?: t.javaClass.simpleName}")
    }
}
