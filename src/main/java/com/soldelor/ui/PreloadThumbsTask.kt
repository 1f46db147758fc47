/*
 * Takes the first component of the disk preload result and adds all its thumbnails in a single
 * call, skipping empty results.
 */
package com.soldelor.ui

/**
 * 从磁盘预载缩略图缓存，读到内容时写入内存中的缩略图表。
 */
internal suspend fun CameraViewModel.preloadThumbsTask() {
    val (thumbs) = preloadThumbCacheFromDisk()
    if (thumbs.isNotEmpty()) {
        putThumbs(*thumbs.entries.map { it.toPair() }.toTypedArray())
    }
}
