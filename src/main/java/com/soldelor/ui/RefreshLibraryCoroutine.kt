/*
 * Lists the camera's files into found as PhotoCard entries and keeps the view model's progress,
 * stall and status fields current while listing runs. Every fifth card, a sorted snapshot is
 * merged into model.photos on viewModelScope, unless refreshFinalized is already set.
 * lastProgressLogAt and refreshFinalized are shared with the caller, which owns them.
 */
package com.soldelor.ui

import androidx.lifecycle.viewModelScope
import com.soldelor.ptp.TransferEngine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal suspend fun refreshLibraryCoroutine(
    model: CameraViewModel,
    found: MutableList<PhotoCard>,
    refreshStartedAt: Long,
    engine: TransferEngine,
    lastProgressLogAt: Ref.LongRef,
    refreshFinalized: AtomicBoolean,
) {
    model.withReconnect("读取文件列表") {
        // Clearing inside the block means each run of it starts from an empty list.
        found.clear()
        engine.buildQueue(
            false,
            { item, count ->
                found += PhotoCard(
                    item.handle,
                    item.filename,
                    item.totalBytes,
                    item.info.captureDate,
                    item.info.isRawLike,
                    item.info.isVideo,
                )
                val now = System.currentTimeMillis()
                model.libraryRefreshProgressAtMs = now
                // The stall counter is written only when it is nonzero, so most callbacks just
                // read it.
                if (model.libraryStallCount.get() != 0) model.libraryStallCount.set(0)
                // Progress is logged at most once per 30 s: with the last log at 0 ms, callbacks
                // at 10 000 ms and 29 999 ms log nothing, and one at 30 000 ms logs.
                if (now - lastProgressLogAt.element >= 30_000L) {
                    lastProgressLogAt.element = now
                    model.log("图库枚举进度：已读 ${count} 张，耗时 ${now - refreshStartedAt}ms")
                }
                if (count % 5 == 0) {
                    // Only the first two batches (count 5 and 10) ask for visible thumbnails,
                    // capped at the first 12 cards.
                    if (count <= 12) {
                        model.requestVisibleThumbsForCards(found.take(found.size.coerceAtMost(12)))
                    }
                    // The list is copied before launching, so cards that enumeration appends later
                    // do not change what is published.
                    val snapshot = found.toList().sortNewestFirst()
                    model.viewModelScope.launch {
                        // A batch that runs after the caller has finalized is dropped, so it
                        // cannot overwrite the final list.
                        if (refreshFinalized.get()) return@launch
                        model.photos = mergePhotoRefresh(model.photos, snapshot)
                        model.summary = engine.summary()
                        model.statusText = "正在读取…已找到 $count 张（可先选这些传输）"
                    }
                }
            },
        )
    }
    model.libraryRefreshProgressAtMs = System.currentTimeMillis()
    model.libraryStallCount.set(0)
    model.log("图库枚举完成：${found.size} 张，耗时 ${System.currentTimeMillis() - refreshStartedAt}ms")
}
