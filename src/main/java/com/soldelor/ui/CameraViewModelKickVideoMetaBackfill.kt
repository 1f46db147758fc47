/*
 * Fills in durations for at most 30 videos in photos that have none, one at a time with an 80 ms
 * pause between them. The finally block clears videoMetaBackfillRunning.
 */
package com.soldelor.ui

import kotlinx.coroutines.delay

/**
 * 串行补算 [photos] 中尚无时长的视频，每条之间等待 80ms。
 */
internal suspend fun CameraViewModel.kickVideoMetaBackfillBody() {
    try {
        loadVideoMetaCacheOnce()
        // 仅补算尚无时长、且已落盘或已下载过的视频，至多 30 条
        val targets = photos
            .filter { it.isVideo }
            .filter { videoDurationMs[it.handle] == null }
            .filter { it.handle in savedLocations || downloadedFileNames.contains(normalizeFileName(it.filename)) }
            .take(30)

        for (item in targets) {
            // If no saved URI can be resolved, the item is skipped with no pause.
            val uri = savedLocations[item.handle] ?: findSavedVideoUri(item.filename) ?: continue
            runCatching { loadVideoDuration(item.handle, uri) }
                .onFailure { err ->
                    log("视频封面/时长回填失败：${item.filename} —— ${err.message ?: err.javaClass.simpleName}")
                }
            delay(80)
        }
    } finally {
        videoMetaBackfillRunning.set(false)
    }
}
