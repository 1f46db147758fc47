/*
 * Clears the thumbnail caches as the first backfill step.
 */
package com.soldelor.ui

/** 缩略图回填开始时先清理缩略图缓存。 */
internal suspend fun CameraViewModel.runThumbnailPrune() {
    pruneThumbCaches()
}
