/*
 * Reads thumbnails from delivered and publishes them into model.thumbnailByHandle in groups of
 * ten, with one last flush once the channel is closed.
 */
package com.soldelor.ui

import kotlinx.coroutines.channels.Channel

internal suspend fun thumbnailConsumerCoroutine(
    model: CameraViewModel,
    delivered: Channel<Pair<Int, ByteArray>>,
) {
    val pending = LinkedHashMap<Int, ByteArray>()
    var loaded = 0

    suspend fun flush() {
        if (pending.isEmpty()) return
        // A new map is assigned, not mutated, so the change can be observed.
        model.thumbnailByHandle = model.thumbnailByHandle + pending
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
    model.statusText = "预览图已加载 $loaded 张"
}
