/*
 * Loads a photo's bytes, first from the given location and then by the card's downloaded filename,
 * and passes them to zoomBody on the main thread.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按句柄加载真身并打开放大大图。
 *
 * 依次尝试：loc → 已下载文件名。
 * 加载完成后切回主线程调用 [zoomBody]。
 */
internal class OpenZoomByHandleLoader(
    private val loc: String?,
    private val model: CameraViewModel,
    private val card: PhotoCard,
) {
    suspend fun run() {
        var locOut:   String?     = loc
        var bytesOut: ByteArray?  = loc?.let { model.readFromLocation(it) }
        if (bytesOut == null || bytesOut.isEmpty()) {
            // This fallback runs when loc is null or reads nothing or an empty array; on a hit,
            // the downloaded file's location replaces loc.
            val real: Pair<String, ByteArray>? = model.readDownloadedByName(card.filename)
            if (real != null) {
                locOut   = real.first
                bytesOut = real.second
            }
        }
        // 空数组按未读到处理
        val bytes = bytesOut?.takeIf { it.isNotEmpty() }
        withContext(Dispatchers.Main) {
            // Nothing read means nothing was found, not even at loc.
            model.applyOpenZoomByHandle(card, bytes, locOut.takeIf { bytes != null }, loc)
        }
    }
}
