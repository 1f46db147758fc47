/*
 * Grades a bitmap in one pass over its pixels. A global stage applies exposure and contrast
 * through a 256-entry table, then temperature and tint shifts, saturation and vibrance around
 * luma, and a warmth shift weighted by skinWeight. A region stage then changes brightness, warmth
 * and saturation by a spatial weight times skinWeight. The spatial weight comes from face.at, from
 * a band below the first face box, or from one minus both. The source is returned untouched when
 * nothing applies; otherwise the result is a new ARGB_8888 bitmap.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/* 颜色分级引擎
 * 两种作用范围：
 *  · 全局调整 —— 曝光、对比度、色温/色调、饱和度/自然饱和度、肤色色温，作用于整幅画面。
 *  · 区域调整 —— 亮度、色温、饱和度，按区域权重（人脸 / 人脸框下方 / 人脸之外）并乘以肤色权重生效。
 * 任一滑块非 0 即生效；全 0 时不做任何处理。负值反向（去饱和等）。
 */
fun applyGrade(src: Bitmap, face: FaceRegion?, p: GradeParams): Bitmap {
    if (!p.any) return src
    val w = src.width
    val h = src.height
    // Images narrower or shorter than 8 pixels are returned as they are.
    if (w < 8 || h < 8) return src
    // Region work needs a face, except region 2, which treats the whole image as outside the face
    // when none is given.
    val hasRegion = p.anyRegion && (face != null || p.region == 2)
    if (!p.anyGlobal && !hasRegion) return src

    val doGlobal = p.anyGlobal
    val expMul = 2.0.pow((p.exposure * 0.8f).toDouble()).toFloat()
    val contrastF = (1f + p.contrast * 0.55f)
    val lut = IntArray(256)
    for (i in 0..255) {
        // Exposure scales first, then contrast stretches the value around 128; for example,
        // exposure 1 gives 2^0.8 ≈ 1.741, so input 100 maps to 174.
        lut[i] = (((i * expMul - 128f) * contrastF + 128f + 0.5f).toInt()).coerceIn(0, 255)
    }
    val satGain = 1f + p.saturation
    val vib = p.vibrance * 0.9f
    val temp = p.temp * 20f
    val tint = -p.tint * 14f
    // Temp 1 adds 20 to red and takes 20 from blue; tint 1 takes 14 from green and adds 6 to red
    // and blue.
    val magenta = p.tint * 6f

    // 参考人脸框：取其下方区域（region==1 及 region==2 使用）
    var hx = 0f; var ha = 1f; var top = 1f; var base = 0f; var span = 1f
    // Only the first face box is used; with box width 100, height 100 and bottom 300, the band
    // runs from 290 to 380 (span 90) with half-width 46.
    val bx = face?.boxes?.firstOrNull()
    if (bx != null) {
        hx = bx.exactCenterX()
        ha = max(1f, bx.width() * 0.46f)
        top = bx.bottom - bx.height() * 0.10f
        base = bx.bottom + bx.height() * 0.80f; span = max(1f, base - top)
    }

    val px = IntArray(w * h)
    src.getPixels(px, 0, w, 0, 0, w, h)
    val region = p.region
    val rBright = p.regionBright
    val rTemp = p.regionTemp * 18f
    val rSat = p.regionSat * 0.90f
    for (y in 0 until h) {
        val row = y * w
        for (x in 0 until w) {
            val o = px[row + x]
            val r0 = (o ushr 16) and 0xFF
            val g0 = (o ushr 8) and 0xFF
            val b0 = o and 0xFF
            var r: Int; var g: Int; var b: Int
            if (doGlobal) {
                r = lut[r0]; g = lut[g0]; b = lut[b0]
                if (temp != 0f || tint != 0f || magenta != 0f) {
                    r = (r + temp + magenta).toInt(); g = (g + tint).toInt(); b = (b - temp + magenta).toInt()
                }
                if (satGain != 1f || vib != 0f) {
                    val fr = r.toFloat(); val fg = g.toFloat(); val fb = b.toFloat()
                    val lm = 0.299f * fr + 0.587f * fg + 0.114f * fb
                    val chroma = (max(r, max(g, b)) - min(r, min(g, b))) / 255f
                    // Vibrance boosts dull pixels more: with vibrance 1, a gray pixel (chroma 0)
                    // gets gain 1.9 while a fully saturated one stays at 1.
                    val eff = satGain + vib * (1f - chroma)
                    if (eff != 1f) {
                        r = (lm + (fr - lm) * eff + 0.5f).toInt()
                        g = (lm + (fg - lm) * eff + 0.5f).toInt()
                        b = (lm + (fb - lm) * eff + 0.5f).toInt()
                    }
                }
                if (p.skinTemp != 0f) {
                    val ws = skinWeight(r, g, b)
                    if (ws > 0.01f) {
                        val skinShift = p.skinTemp * 18f * ws
                        r = (r + skinShift).toInt(); b = (b - skinShift).toInt()
                    }
                }
            } else { r = r0; g = g0; b = b0 }

            if (hasRegion) {
                val w1 = when (region) {
                    0 -> if (face != null) face.at(x, y, w, h) else 0f
                    1 -> {
                        // The weight is a triangle across the box centre, faded in over the first
                        // 18% of the band and out over the last 28%; at x = hx and 8 px below top
                        // with span 90, it is 8/16.2 ≈ 0.49.
                        if (bx == null || y.toFloat() !in top..(base) || base <= top) 0f
                        else {
                            val dx = abs(x - hx) / ha
                            if (dx > 1f) 0f
                            else {
                                val faceV = (1f - dx).coerceAtMost(1f)
                                val topV = ((y - top) / (span * 0.18f)).coerceIn(0f, 1f)
                                val botV = ((base - y) / (span * 0.28f)).coerceIn(0f, 1f)
                                (faceV.coerceAtMost(topV)).coerceAtMost(botV)
                            }
                        }
                    }
                    else -> {
                        // 身体 = 人脸之外区域
                        var fw = if (face != null) face.at(x, y, w, h) else 0f
                        if (bx != null && y.toFloat() in top..(base)) {
                            val dx = abs(x - hx) / ha
                            if (dx < 1f) {
                                val faceV = ((1f - dx).coerceAtMost(1f))
                                    .coerceAtMost(((y - top) / (span * 0.18f)).coerceIn(0f, 1f))
                                    .coerceAtMost(((base - y) / (span * 0.28f)).coerceIn(0f, 1f))
                                if (faceV > fw) fw = faceV
                            }
                        }
                        // The body weight is one minus the larger of the face mask and the
                        // below-face band weight.
                        1f - fw
                    }
                }
                // The spatial weight is multiplied by skinWeight, and very small products are
                // skipped.
                if (w1 > 0.02f) {
                    val sw = skinWeight(r, g, b)
                    val we = w1 * sw
                    if (we > 0.01f) {
                        if (rBright > 0f) {
                            // Brightening moves each channel toward 255 by up to 35%; at full
                            // strength and weight, 100 becomes 154.
                            r += ((255 - r) * 0.35f * rBright * we).toInt(); g += ((255 - g) * 0.35f * rBright * we).toInt(); b += ((255 - b) * 0.35f * rBright * we).toInt()
                        } else if (rBright < 0f) {
                            // Darkening scales the channels down, to 0.45 at full strength and
                            // weight.
                            val k = 1f + rBright * 0.55f * we
                            r = (r * k + 0.5f).toInt(); g = (g * k + 0.5f).toInt(); b = (b * k + 0.5f).toInt()
                        }
                        if (rTemp != 0f) {
                            val t = (rTemp * we).toInt()
                            r += t; b -= t
                        }
                        if (rSat != 0f) {
                            val fr = r.toFloat(); val fg = g.toFloat(); val fb = b.toFloat()
                            val lm = 0.299f * fr + 0.587f * fg + 0.114f * fb
                            val ef = 1f + rSat * we
                            r = (lm + (fr - lm) * ef + 0.5f).toInt()
                            g = (lm + (fg - lm) * ef + 0.5f).toInt()
                            b = (lm + (fb - lm) * ef + 0.5f).toInt()
                        }
                    }
                }
            }
            // Alpha is kept, and channels are clamped only here, so the earlier steps work on
            // unclamped values; unchanged pixels keep their original value.
            if (r != r0 || g != g0 || b != b0) px[row + x] = (o and 0xFF000000.toInt()) or
                (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
        }
    }
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(px, 0, w, 0, 0, w, h)
    return out
}
