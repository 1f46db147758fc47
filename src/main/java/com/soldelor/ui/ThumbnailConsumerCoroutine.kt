/*
 * Reads thumbnails from delivered and publishes them with their rotations into the model in groups
 * of ten, with one last flush and the backfill summary once the channel is closed.
 */
package com.soldelor.ui

import kotlinx.coroutines.channels.Channel

internal suspend fun thumbnailConsumerCoroutine(
    model: CameraViewModel,
    delivered: Channel<Pair<Int, ByteArray>>,
    rots: Map<Int, Int>,
    startedAt: Long,
    wanted: Int,
) {
    val pending = LinkedHashMap<Int, ByteArray>()
    var loaded = 0

    suspend fun flush() {
        if (pending.isEmpty()) return
        model.applyThumbnailBackfill(pending, emptyMap(), rots)
        pending.clear()
    }

    for ((handle, bytes) in delivered) {
        pending[handle] = bytes
        // loaded also counts repeated handles, although a repeat only replaces the pending bytes.
        loaded++
        if (pending.size >= 10) {
            flush()
            model.statusText = "已加载 $loaded 张预览图（最新优先）"
        }
    }
    flush()
    if (wanted > 0) model.showThumbnailBackfillSummary(startedAt, loaded, wanted - loaded)
}
