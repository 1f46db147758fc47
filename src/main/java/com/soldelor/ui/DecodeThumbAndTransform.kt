/*
 * Decodes a thumbnail bounded by maxSide, then applies the optional transform; a failed decode
 * returns null and skips the transform.
 */
package com.soldelor.ui

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun decodeThumbAndTransform(
    bytes: ByteArray,
    maxSide: Int,
    transform: ((androidx.compose.ui.graphics.ImageBitmap) -> androidx.compose.ui.graphics.ImageBitmap)?,
): androidx.compose.ui.graphics.ImageBitmap? {
    val raw = decodeThumbTolerant(bytes, maxSide)
    if (raw == null) return null
    return if (transform != null) transform(raw) else raw
}
