/*
 * Caches decoded thumbnail images by key in an LRU bounded by pixel bytes, checking each hit
 * against the source bytes. lookup returns the stored image only when the bytes match and evicts a
 * stale entry otherwise, while put stores the bytes and their hash.
 */
package com.soldelor.ui

import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

/** 解码缩略图（长边不超过 [maxSide]）；字节解不开时为 null。 */
internal fun decodeThumbTolerant(bytes: ByteArray, maxSide: Int): ImageBitmap? =
    runCatching { decodeSampledBitmap(bytes, maxSide)?.asImageBitmap() }.getOrNull()

/** 记住 [handle] 的缩略图位图：同样的字节只解码一次（[tag] 区分不同尺寸的用处）；解不开时调 [onUndecodable]。 */
@Composable
internal fun rememberThumbBitmap(
    handle: Int, bytes: ByteArray?, maxSide: Int, tag: String, rotation: Int = 0, onUndecodable: () -> Unit = {},
): ImageBitmap? {
    val key = "$tag:$handle:$rotation"
    val bmp by produceState(bytes?.let { ThumbBitmaps.lookup(key, it) }, key, bytes) {
        val b = bytes ?: return@produceState
        if (value != null) return@produceState
        value = withContext(Dispatchers.Default) {
            decodeThumbAndTransform(b, maxSide, if (rotation == 0) null else { img -> rotateBitmap(img.asAndroidBitmap(), rotation).asImageBitmap() })
        }?.also { ThumbBitmaps.put(key, b, it) }
        if (value == null) onUndecodable()
    }
    return bmp
}
