/*
 * Patches small spots, given as fractions of width and height, by blending a disc around each one
 * toward the colour of the skin surrounding it. The target colour comes from 32 samples on two
 * rings outside the disc, weighted by skinWeight. All samples and blend inputs read the original
 * pixels, so a later spot overwrites an earlier one where their discs overlap.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** 用点周围的皮肤颜色做小范围局部修复。 */
fun healSpots(src: Bitmap, spots: List<FloatArray>): Bitmap {
    if (spots.isEmpty()) return src
    val w = src.width; val h = src.height
    // Images smaller than 16 pixels on a side are returned unchanged.
    if (w < 16 || h < 16) return src
    val px = IntArray(w * h); src.getPixels(px, 0, w, 0, 0, w, h)
    val out = px.copyOf()
    // The disc radius is 1.1% of the shorter side, at least 3. For example, 1000x800 gives 8.8.
    val radius = max(3f, min(w, h) * 0.011f)
    var changed = false
    for (spot in spots) {
        // Entries with fewer than two values are skipped, and any values beyond the first two are
        // ignored.
        if (spot.size < 2) continue
        val cx = spot[0] * w; val cy = spot[1] * h
        if (!cx.isFinite() || !cy.isFinite() || cx < 0f || cy < 0f || cx >= w || cy >= h) continue
        var skinW = 0.0; var n = 0
        var sr = 0.0; var sg = 0.0; var sb = 0.0
        var ar = 0.0; var ag = 0.0; var ab = 0.0
        for (s in 0 until 32) {
            val ang = s * Math.PI * 2.0 / 32.0
            // Samples alternate between 1.55 and 1.95 radii, outside the patched disc, so the
            // spot's own colour is excluded.
            val rr = if (s % 2 == 0) 1.55f else 1.95f
            val x = (cos(ang).toFloat() * radius * rr + cx).roundToInt().coerceIn(0, w - 1)
            val y = (sin(ang).toFloat() * radius * rr + cy).roundToInt().coerceIn(0, h - 1)
            val v = px[y * w + x]
            val red = v ushr 16 and 255; val green = v ushr 8 and 255; val blue = v and 255
            val weight = skinWeight(red, green, blue)
            n++; ar += red; ag += green; ab += blue
            if (weight > 0.05f) { skinW += weight; sr += red * weight; sg += green * weight; sb += blue * weight }
        }
        val cnt = max(1, n)
        // If the total skin weight is at most 0.08, the plain average of all samples is used
        // instead.
        val tr = (if (skinW > 0.08) (sr / skinW).roundToInt() else (ar / cnt).roundToInt()).coerceIn(0, 255)
        val tg = (if (skinW > 0.08) (sg / skinW).roundToInt() else (ag / cnt).roundToInt()).coerceIn(0, 255)
        val tb = (if (skinW > 0.08) (sb / skinW).roundToInt() else (ab / cnt).roundToInt()).coerceIn(0, 255)
        val x0 = (cx - radius).toInt().coerceIn(0, w - 1); val x1 = (cx + radius).toInt().coerceIn(0, w - 1)
        val y0 = (cy - radius).toInt().coerceIn(0, h - 1); val y1 = (cy + radius).toInt().coerceIn(0, h - 1)
        for (y in y0..y1) {
            val base = y * w
            val nyv = (y - cy) / radius
            for (x in x0..x1) {
                val nxv = (x - cx) / radius
                val d = nxv * nxv + nyv * nyv
                if (d >= 1f) continue
                // d is the squared normalized distance from the spot. With f = (1-d)²·0.92, the
                // centre moves 92% toward the target, d=0.5 moves 23%, and the rim does not move.
                val falloff = (1f - d)
                val f = falloff * falloff * 0.92f
                val i = base + x; val old = px[i]
                val red = old ushr 16 and 255; val green = old ushr 8 and 255; val blue = old and 255
                val r2 = (red + (tr - red) * f).roundToInt().coerceIn(0, 255)
                val g2 = (green + (tg - green) * f).roundToInt().coerceIn(0, 255)
                val b2 = (blue + (tb - blue) * f).roundToInt().coerceIn(0, 255)
                out[i] = (old and 0xFF000000.toInt()) or (r2 shl 16) or (g2 shl 8) or b2
                changed = true
            }
        }
    }
    // Returns src itself when no pixel was touched.
    return if (!changed) src else Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(out, 0, w, 0, 0, w, h) }
}
