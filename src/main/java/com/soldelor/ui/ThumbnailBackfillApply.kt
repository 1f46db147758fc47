/*
 * Merges fetched thumbnails and rotations into state; rots is added last, so it wins on handles
 * that rotsCopy also holds.
 */
package com.soldelor.ui

/**
 * 把本批取回的缩略图与旋转角合并进状态：有缩略图时一并合并 [rotsCopy]，[rots] 只要非空就合并。
 */
internal fun CameraViewModel.applyThumbnailBackfill(
    got: Map<Int, ByteArray>,
    rotsCopy: Map<Int, Int>,
    rots: Map<Int, Int>,
) {
    if (got.isNotEmpty()) {
        thumbnailByHandle = thumbnailByHandle + got
        if (rotsCopy.isNotEmpty()) thumbRotation = thumbRotation + rotsCopy
    }
    if (rots.isNotEmpty()) thumbRotation = thumbRotation + rots
}
