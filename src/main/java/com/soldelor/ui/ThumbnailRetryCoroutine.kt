/*
 * Re-fetches failed thumbnail batches for up to three rounds and sends each non-null image to
 * delivered as a handle and bytes pair, its rotation noted in rots first. A batch that throws is
 * queued again for the next round.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

internal suspend fun CoroutineScope.thumbnailRetryCoroutine(
    handles: List<Int>,
    model: CameraViewModel,
    engine: TransferEngine,
    delivered: Channel<Pair<Int, ByteArray>>,
    rots: MutableMap<Int, Int>,
) {
    // 首屏缺缩略图的句柄分批排队；失败的批次留待下一轮重试
    val failedBatches = ArrayDeque(handles.chunked(8))
    if (handles.isNotEmpty() && isActive) {
        model.log("缩略图按需加载（刷新秒回，不排后台预取）")
    }
    // 最多重试 3 轮，失败批次按先进先出重新排队
    var round = 0
    // Each round takes a copy of the queue and empties it, so only this round's failures are
    // retried next time.
    while (failedBatches.isNotEmpty() && round < 3 && isActive) {
        round++
        val retryQueues = failedBatches.toList()
        failedBatches.clear()
        model.log("预览图回补第 $round 轮：${retryQueues.sumOf { it.size }} 张")
        for (batch in retryQueues) {
            if (!isActive) break
            try {
                model.withReconnect("回补预览图") {
                    engine.prefetchThumbnails(
                        batch,
                        { handle, bytes ->
                            if (bytes != null) {
                                rots[handle] = model.client?.lastThumbRotationDegrees ?: 0
                                delivered.trySend(handle to bytes)
                            }
                        },
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is never caught below and mistaken for a
                // failed batch.
                throw e
            } catch (_: Throwable) {
                failedBatches.addLast(batch)
            }
        }
    }
}
