/*
 * Copies only the matching card whose size differs; all others stay the same objects.
 */
package com.soldelor.ui

/**
 * 按 handle 更新列表中照片的文件大小；大小未变的卡片保持原样。
 */
internal fun CameraViewModel.updatePhotoSizes(h: Int, sz: Int) {
    photos = photos.map { if (it.handle == h && it.sizeBytes != sz.toLong()) it.copy(sizeBytes = sz.toLong()) else it }
}
