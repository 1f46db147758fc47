/*
 * Smooths skin by pulling each skin-coloured pixel toward a box-blurred copy of the image while
 * leaving other pixels untouched. isSkin decides which pixels qualify, and boxBlur builds the
 * blurred reference. The pull is weakened where a pixel differs strongly from the blur, so edges
 * keep their detail. When a face region is present, the pull is also scaled by its per-pixel
 * weight. Alpha is always carried over unchanged.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.abs

/** 窄变量保边磨皮：只在肤色区域、按受控强度向平滑图移动。 */
fun smoothSkinBitmap(src: Bitmap, strength: Float, face: FaceRegion? = null): Bitmap {
    // A non-positive strength returns the same src instance rather than a copy.
    if (strength <= 0f) return src
    val w = src.width
    val h = src.height
    val size = w * h
    val pixels = IntArray(size)
    src.getPixels(pixels, 0, w, 0, 0, w, h)
    // Blur radius grows with strength and width, and strength is not clamped here. For example,
    // strength 1 at width 3000 gives (7+2)*2 = 18, and strength 0.5 at width 1500 gives 5.5,
    // truncated to 5.
    val ref = boxBlur(pixels, w, h, ((7f * strength + 2f) * (w / 1500f).coerceIn(0.5f, 4f)).toInt().coerceIn(2, 30))
    val out = IntArray(size)
    val s = strength.coerceIn(0f, 1f)
    val hasFace = face?.hasFace == true
    for (i in 0 until size) {
        val px = pixels[i]
        val r = px ushr 16 and 0xFF
        val g = px ushr 8 and 0xFF
        val b = px and 0xFF
        if (!isSkin(r, g, b)) { out[i] = px; continue }
        val m = ref[i]
        val mr = m ushr 16 and 0xFF
        val mg = m ushr 8 and 0xFF
        val mb = m and 0xFF
        // Mean absolute channel difference from the blur, capped at 34. protect then runs from 1
        // at diff 0 to 0 at diff 34, so diff 17 halves the blend.
        val diff = ((abs(r - mr) + abs(g - mg) + abs(b - mb)) / 3f).coerceIn(0f, 34f)
        val protect = 1f - diff / 34f
        // Maps the face value v to 0.1 + 0.9v, so a pixel where at() gives 0 still keeps 10% of
        // the blend.
        val faceW = if (hasFace) 0.1f + (face?.at(i % w, i / w, w, h) ?: 0f) * 0.9f else 1f
        val t = protect * s * faceW
        // Very small blends are skipped so the original pixel is copied exactly.
        if (t <= 0.004f) { out[i] = px; continue }
        val nr = (r + (mr - r) * t).toInt().coerceIn(0, 255)
        val ng = (g + (mg - g) * t).toInt().coerceIn(0, 255)
        val nb = (b + (mb - b) * t).toInt().coerceIn(0, 255)
        out[i] = (px and 0xFF000000.toInt()) or (nr shl 16) or (ng shl 8) or nb
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(out, 0, w, 0, 0, w, h) }
}

/** 可分离的方框模糊：先水平后垂直，边缘像素夹取，输出不透明。 */
fun boxBlur(px: IntArray, w: Int, h: Int, radius: Int): IntArray {
    val tmp = IntArray(px.size)
    val out = IntArray(px.size)
    // Each window covers 2*radius+1 samples, and integer division truncates the averages.
    val div = radius * 2 + 1
    for (y in 0 until h) {
        val row = y * w
        var r = 0; var g = 0; var b = 0
        // Primes the window with indices clamped into the row, so the edge pixel is counted
        // repeatedly near borders.
        for (k in -radius..radius) {
            val p = px[k.coerceIn(0, w - 1) + row]
            r += p ushr 16 and 0xFF
            g += p ushr 8 and 0xFF
            b += p and 0xFF
        }
        for (x in 0 until w) {
            tmp[row + x] = (r / div shl 16) or 0xFF000000.toInt() or (g / div shl 8) or (b / div)
            // Slides the window one step: the pixel entering at x+radius+1 is added and the one
            // leaving at x-radius is removed, both clamped the same way as the priming loop.
            val add = px[(x + radius + 1).coerceAtMost(w - 1) + row]
            val rem = px[(x - radius).coerceAtLeast(0) + row]
            r += (add ushr 16 and 0xFF) - (rem ushr 16 and 0xFF)
            g += (add ushr 8 and 0xFF) - (rem ushr 8 and 0xFF)
            b += (add and 0xFF) - (rem and 0xFF)
        }
    }
    // The vertical pass reads the horizontal result, so the two passes together form a 2D box
    // average.
    for (x in 0 until w) {
        var r = 0; var g = 0; var b = 0
        for (k in -radius..radius) {
            val p = tmp[k.coerceIn(0, h - 1) * w + x]
            r += p ushr 16 and 0xFF
            g += p ushr 8 and 0xFF
            b += p and 0xFF
        }
        for (y in 0 until h) {
            out[y * w + x] = (r / div shl 16) or 0xFF000000.toInt() or (g / div shl 8) or (b / div)
            val add = tmp[(y + radius + 1).coerceAtMost(h - 1) * w + x]
            val rem = tmp[(y - radius).coerceAtLeast(0) * w + x]
            r += (add ushr 16 and 0xFF) - (rem ushr 16 and 0xFF)
            g += (add ushr 8 and 0xFF) - (rem ushr 8 and 0xFF)
            b += (add and 0xFF) - (rem and 0xFF)
        }
    }
    return out
}

/**
 * Converts to Y, Cb and Cr with BT.601 full-range coefficients. A pixel counts as skin only if Cb
 * is in 77..127, Cr is in 133..173 and luma is in 60..250.
 */
private fun isSkin(r: Int, g: Int, b: Int): Boolean {
    val y = 0.299f * r + 0.587f * g + 0.114f * b
    val cb = -0.168736f * r - 0.331264f * g + 0.5f * b + 128f
    val cr = 0.5f * r - 0.418688f * g - 0.081312f * b + 128f
    return cb in 77f..127f && cr in 133f..173f && y in 60f..250f
}

/**
 * Soft form of [isSkin]: 1 inside its Cb, Cr and luma ranges, falling linearly to 0 over 10 units
 * of Cb or Cr and 20 of luma outside them.
 */
fun skinWeight(r: Int, g: Int, b: Int): Float {
    val y = 0.299f * r + 0.587f * g + 0.114f * b
    val cb = -0.168736f * r - 0.331264f * g + 0.5f * b + 128f
    val cr = 0.5f * r - 0.418688f * g - 0.081312f * b + 128f
    return band(cb, 77f, 127f, 10f) * band(cr, 133f, 173f, 10f) * band(y, 60f, 250f, 20f)
}

private fun band(v: Float, lo: Float, hi: Float, edge: Float): Float =
    (1f - maxOf(lo - v, v - hi, 0f) / edge).coerceAtLeast(0f)
