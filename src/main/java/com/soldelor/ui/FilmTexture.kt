/*
 * Adds a film look to a bitmap in up to three passes over one working pixel copy. Soft-focus
 * screen-blends with a blurred copy, halation blurs highlights and adds them mostly to red, and
 * grain adds the same hashed offset to all three channels. Each pass reads the result of the one
 * before, so their order shapes the output. Pixels are written back opaque into a new ARGB_8888
 * bitmap.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Film-stock texture pass: grain + halation + optional soft-focus.
 *
 * All amounts are clamped to 0..1; when all of them are (near) zero the source bitmap is returned
 * as is. Steps, in order:
 *   1. soft-focus — blend towards a screen blend of the image with a box-blurred copy;
 *   2. halation — above-threshold highlights are blurred and added back, mostly into red;
 *   3. grain — position-hashed noise, the same offset on all channels, weighted towards mid-luminance.
 */
fun applyFilmTexture(
    src: Bitmap,
    grain: Float = 0f,
    halation: Float = 0f,
    softFocus: Float = 0f,
): Bitmap {
    val g = grain.coerceIn(0f, 1f)
    val h = halation.coerceIn(0f, 1f)
    val sf = softFocus.coerceIn(0f, 1f)
    // If every amount is at most 0.001, the same src object is returned.
    if (g <= 0.001f && h <= 0.001f && sf <= 0.001f) return src

    val w = src.width
    val ht = src.height
    val n = w * ht
    val source = IntArray(n)
    src.getPixels(source, 0, w, 0, 0, w, ht)
    val pixels = Arrays.copyOf(source, n)

    if (sf > 0.001f) {
        // The blur radius grows with image size. A 1200 px short side gives 4, while 6000 px gives
        // 20, which is capped at 12.
        val radius = (min(w, ht) / 300).coerceAtLeast(2).coerceIn(2, 12)
        val blurred = boxBlur(source, w, ht, radius)
        val blend = sf * 0.55f
        for (i in pixels.indices) {
            val dry = pixels[i]
            val wet = blurred[i]
            val dr = (dry ushr 16) and 0xff
            val dg = (dry ushr 8) and 0xff
            val db = dry and 0xff
            val wr = (wet ushr 16) and 0xff
            val wg = (wet ushr 8) and 0xff
            val wb = wet and 0xff
            // This is a screen blend. For example, dr = wr = 100 gives 255 − 155·155/255 = 161,
            // and at sf = 1 the 0.55 blend moves 100 to 134.
            val sr = 255 - (255 - dr) * (255 - wr) / 255
            val sg = 255 - (255 - dg) * (255 - wg) / 255
            val sb = 255 - (255 - db) * (255 - wb) / 255
            val nr = (dr + (sr - dr) * blend).roundToInt().coerceIn(0, 255)
            val ng = (dg + (sg - dg) * blend).roundToInt().coerceIn(0, 255)
            val nb = (db + (sb - db) * blend).roundToInt().coerceIn(0, 255)
            pixels[i] = (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nb
        }
    }

    // ---- Halation -----------------------------------------------------------------------------
    if (h > 0.001f) {
        // Keep only the highlights that would bloom. The knee starts at luma 0.72.
        val glow = IntArray(n)
        var hasGlow = false
        for (i in pixels.indices) {
            val px = pixels[i]
            val r = (px ushr 16) and 0xff
            val gr = (px ushr 8) and 0xff
            val b = px and 0xff
            val y = (0.299f * r + 0.587f * gr + 0.114f * b) / 255f
            // The highlight weight rises linearly from luma 0.72 to 1.0. For example, luma 0.86
            // keeps half of each channel, and darker pixels stay 0 in glow.
            val weight = ((y - 0.72f) / 0.28f).coerceIn(0f, 1f)
            if (weight > 0f) {
                val glowR = (r * weight).roundToInt().coerceIn(0, 255)
                val glowG = (gr * weight).roundToInt().coerceIn(0, 255)
                val glowB = (b * weight).roundToInt().coerceIn(0, 255)
                glow[i] = (0xFF shl 24) or (glowR shl 16) or (glowG shl 8) or glowB
                hasGlow = true
            }
        }
        if (hasGlow) {
            // The halation radius is twice as large as the soft-focus one, clamped to 3..24. For
            // example, a 1200 px short side gives 8.
            val hRadius = (min(w, ht) / 150).coerceAtLeast(3).coerceIn(3, 24)
            val glowBlur = boxBlur(glow, w, ht, hRadius)
            val amount = h * 0.55f
            for (i in pixels.indices) {
                val glowPx = glowBlur[i]
                val glowR = (glowPx ushr 16) and 0xff
                val glowG = (glowPx ushr 8) and 0xff
                val glowB = glowPx and 0xff
                // Pixels with no blurred glow are left as they are, so they keep their alpha when
                // halation is the only effect.
                if (glowR + glowG + glowB == 0) continue
                val px = pixels[i]
                val r = (px ushr 16) and 0xff
                val gr = (px ushr 8) and 0xff
                val b = px and 0xff
                // Red bloom first, green only partially, blue barely — the warm fringe of film.
                val nr = (r + glowR * amount).coerceIn(0f, 255f).roundToInt()
                val ng = (gr + glowG * 0.32f * amount).coerceIn(0f, 255f).roundToInt()
                val nb = (b + glowB * 0.12f * amount).coerceIn(0f, 255f).roundToInt()
                pixels[i] = (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nb
            }
        }
    }

    // ---- Grain --------------------------------------------------------------------------------
    if (g > 0.001f) {
        val strength = g * 26f // peak offset at g = 1
        for (i in pixels.indices) {
            val px = pixels[i]
            val r = (px ushr 16) and 0xff
            val gr = (px ushr 8) and 0xff
            val b = px and 0xff
            val y = (0.299f * r + 0.587f * gr + 0.114f * b) / 255f
            // Mid-tone peaked weight: 1.0 at luma 0.5, falling linearly to 0.15 at pure black/white.
            val weight = 1f - abs(y - 0.5f) * 1.7f
            if (weight <= 0f) continue
            val shared = hashNoise(i) * strength * weight
            val nr = (r + shared).coerceIn(0f, 255f).roundToInt()
            val ng = (gr + shared).coerceIn(0f, 255f).roundToInt()
            val nb = (b + shared).coerceIn(0f, 255f).roundToInt()
            pixels[i] = (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nb
        }
    }

    val out = Bitmap.createBitmap(w, ht, Bitmap.Config.ARGB_8888)
    out.setPixels(pixels, 0, w, 0, 0, w, ht)
    return out
}

/**
 * Hash noise in [-1, 1) from the pixel index: a multiply-xorshift mix.
 * Deterministic, so the same photo always grains the same way.
 */
private fun hashNoise(i: Int): Float {
    // The noise depends only on the pixel index. Int multiplication wraps, and the mixing spreads
    // neighbouring indices into unrelated values.
    var v = i * 374761393 + 668265263
    v = (v xor (v shr 13)) * 1274126177
    v = v xor (v shr 16)
    // The low 16 bits give 0..65535. Dividing by 32768 and subtracting 1 maps that to [−1, 1).
    return ((v and 0xffff) / 32768f) - 1f
}
