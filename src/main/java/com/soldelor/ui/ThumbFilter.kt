/*
 * Drops thumbnail and rotation entries whose handle fails the caller's predicate, and replaces
 * both maps with filtered copies.
 */
package com.soldelor.ui

/** 修剪缩略图与旋转映射（保留条件由调用方给出）。 */
internal class ThumbFilter(
    private val model: CameraViewModel,
    private val keep: (Int) -> Boolean,
) {
    suspend operator fun invoke() {
        model.thumbnailByHandle = model.thumbnailByHandle.filterKeys(keep)
        model.thumbRotation = model.thumbRotation.filterKeys(keep)
    }
}
