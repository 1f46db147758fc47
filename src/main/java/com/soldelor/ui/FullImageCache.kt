/*
 * Keeps full-size image bytes in an access-ordered LinkedHashMap, so reads also refresh recency.
 */
package com.soldelor.ui

// 全图缓存：Int 键 -> 原图字节，按访问顺序 LRU，超出 FULL_CACHE_SIZE 淘汰最老。
internal class FullImageCache(private val model: CameraViewModel) : LinkedHashMap<Int, ByteArray>(4, 0.75f, true) {
    /**
     * LinkedHashMap checks this after each insertion and drops at most one eldest entry per put.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ByteArray>?): Boolean = size > model.FULL_CACHE_SIZE
}
