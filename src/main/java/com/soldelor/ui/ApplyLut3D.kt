/*
 * Maps every pixel of a bitmap through a Lut3D and blends the result with the source according to
 * strength. When a face is present, it then pulls skin-like pixels back toward their source
 * colour. Alpha is kept from the source, and the result is a new ARGB_8888 bitmap.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.roundToInt

/**
 * Negative strength counts as 0. Strength above 1 pushes past the LUT output, and the result is
 * clamped to 0..255.
 */
fun applyLut3D(src: Bitmap, lut: Lut3D, strength: Float = 1f, face: FaceRegion? = null): Bitmap {
    val w = src.width; val h = src.height
    val n = w * h
    val px = IntArray(n)
    src.getPixels(px, 0, w, 0, 0, w, h)
    val s = strength.coerceAtLeast(0f)
    val rgb = FloatArray(3)
    val useFace = face != null && face.hasFace
    for (i in 0 until n) {
        val c = px[i]
        val sr = (c ushr 16) and 0xFF
        val sg = (c ushr 8) and 0xFF
        val sb = c and 0xFF
        lut.sample(sr / 255f, sg / 255f, sb / 255f, rgb)
        var lr = (rgb[0] * 255f).roundToInt().coerceIn(0, 255)
        var lg = (rgb[1] * 255f).roundToInt().coerceIn(0, 255)
        var lb = (rgb[2] * 255f).roundToInt().coerceIn(0, 255)
        // Blending is skipped within 0.001 of full strength. Example: s=0.5, sr=100, lr=200 gives
        // 150.
        if (s < 0.999f || s > 1.001f) {
            lr = (sr + (lr - sr) * s).roundToInt().coerceIn(0, 255)
            lg = (sg + (lg - sg) * s).roundToInt().coerceIn(0, 255)
            lb = (sb + (lb - sb) * s).roundToInt().coerceIn(0, 255)
        }
        if (useFace) {
            val skin = skinWeight(sr, sg, sb)
            if (skin > 0.01f) {
                // i % w and i / w recover x and y from the row-major index. Example: skin 1 with
                // at() 0 gives protect 0.15, which moves the colour 15% of the way back to the
                // source.
                val protect = skin * (0.15f + 0.73f * face!!.at(i % w, i / w, w, h))
                if (protect > 0.005f) {
                    lr = (lr + (sr - lr) * protect).roundToInt().coerceIn(0, 255)
                    lg = (lg + (sg - lg) * protect).roundToInt().coerceIn(0, 255)
                    lb = (lb + (sb - lb) * protect).roundToInt().coerceIn(0, 255)
                }
            }
        }
        // Source alpha bits are kept and only the RGB bits are replaced.
        px[i] = (px[i] and 0xFF000000.toInt()) or (lr shl 16) or (lg shl 8) or lb
    }
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(px, 0, w, 0, 0, w, h)
    return out
}
