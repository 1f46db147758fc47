/*
 * Caches decoded thumbnail images by key in an LRU bounded by pixel bytes, checking each hit
 * against the source bytes. lookup returns the stored image only when the bytes match and evicts a
 * stale entry otherwise, while put stores the bytes and their hash.
 */
package com.soldelor.ui

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import java.util.Arrays

/** 缩略图位图缓存：按 key 存放解码结果，并用原始字节校验缓存是否仍然有效。 */
private object ThumbBitmaps {
    private class Entry(val bytes: ByteArray, val hash: Int, val bmp: ImageBitmap)

    /** 按位图像素字节（每像素 4 字节）计量，上限 48MB。 */
    private val lru = object : LruCache<String, Entry>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Entry) =
            value.bmp.width * value.bmp.height * 4
    }
    fun lookup(key: String, bytes: ByteArray): ImageBitmap? = lru[key]?.let {
        when {
            it.bytes === bytes -> it.bmp
            // A different array counts as a match when its length and content hash are equal.
            it.bytes.size == bytes.size && it.hash == Arrays.hashCode(bytes) -> it.bmp
            else -> {
                lru.remove(key)
                null
            }
        }
    }
    fun put(key: String, bytes: ByteArray, bmp: ImageBitmap) {
        lru.put(key, Entry(bytes, Arrays.hashCode(bytes), bmp))
    }
}
