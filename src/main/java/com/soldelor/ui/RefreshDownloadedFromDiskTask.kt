/*
 * Scans album filenames on the calling dispatcher, applies them on Main, and starts video metadata
 * backfill only after they are applied.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 后台任务：扫描图库中已下载的文件名，回到主线程提交结果，再回填视频元数据。
 */
internal suspend fun CameraViewModel.refreshDownloadedFromDiskTask() {
    val local = scanAlbumFilenames()
    withContext(Dispatchers.Main) {
        applyScannedFilenames(local)
    }
    kickVideoMetaBackfill()
}
