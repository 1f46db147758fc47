/*
 * Drops thumbnail and rotation entries whose handle fails the caller's predicate, and replaces
 * both maps with filtered copies.
 */
package com.soldelor.ui

/** 修剪缩略图与旋转映射（保留条件由调用方给出）。 */
internal fun CameraViewModel.filterThumbs(keep: (Int) -> Boolean) {
    thumbnailByHandle = thumbnailByHandle.filterKeys(keep)
    thumbRotation = thumbRotation.filterKeys(keep)
}
