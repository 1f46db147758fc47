/*
 * Caches a thumbnail made from local JPEG bytes; the in-memory map is filled only when the handle
 * is absent.
 */
package com.soldelor.ui

/**
 * 用本地 JPG 字节生成缩略图并写入缓存；缩略图表里还没有该句柄时一并补上。
 */
internal suspend fun CameraViewModel.ensureThumbFromLocal(jpeg: ByteArray, handle: Int) {
    makeThumbFromJpeg(jpeg)?.let {
        writeThumbCache(handle, it)
        if (!thumbnailByHandle.containsKey(handle)) {
            putThumbs(arrayOf(handle to it))
        }
    }
}
