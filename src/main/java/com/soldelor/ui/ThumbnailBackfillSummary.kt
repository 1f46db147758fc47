/*
 * Writes the backfill result to the status line.
 */
package com.soldelor.ui

/**
 * 把本次图库回填结果写进状态行：取到的张数、用时（秒）、平均每张毫秒数，以及相机未返回预览的张数。
 */
internal fun CameraViewModel.showThumbnailBackfillSummary(startedAt: Long, fetched: Int, failed: Int) {
    // Clamped to at least 1 ms; e.g. 2500 ms for 5 photos shows 2.5 seconds, 500ms each.
    val ms = (System.currentTimeMillis() - startedAt).coerceAtLeast(1)
    val per = if (fetched > 0) ms / fetched else 0L
    statusText = (
        if (fetched > 0) "预览已就绪：$fetched 张 · 用时 ${ms / 1000.0}秒（平均 ${per}ms/张）" +
            if (failed > 0) "（$failed 张相机未返回预览）" else ""
        else "读取列表完成，但相机未返回预览图（缩略图不可用）"
    )
}
