/*
 * Renders a Recipe. compileRecipe folds its tone settings (tone map, gains, gammas, curve points,
 * black lift, S-curve, highlight roll-off and split-tone tints) into the per-channel tables of a
 * Lut. applyRecipe runs that Lut over a bitmap with the colour settings it carries (mono,
 * saturation, vibrance, HSL bands, clarity, skin lift and, with a face, skin protection) and
 * blends the result with the source by strength. Alpha is kept; the result is a new bitmap.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** 把 Recipe 的色调部分折叠成三通道 256 项查表。 */
private fun compileRecipe(rc: Recipe): Lut {
    fun table(gain: Float, gamma: Float, sh: Float, hi: Float) = IntArray(256) { i ->
        var v = toneMap(rc.toneMap, i / 255f) * gain
        v = v.coerceAtLeast(0f).pow(1f / gamma.coerceAtLeast(0.05f))
        // Curve points move black, mid and white by quadratic Bernstein weights.
        v += rc.curveBlack * (1f - v) * (1f - v) + rc.curveMid * 4f * v * (1f - v) + rc.curveWhite * v * v
        v = rc.blackLift + v * (1f - rc.blackLift)
        v = v.coerceIn(0f, 1f)
        // A positive sCurve pulls toward smoothstep (more contrast); a negative one away from it.
        v += rc.sCurve * 2f * (v * v * (3f - 2f * v) - v)
        if (v > 0.6f && rc.highlightRoll != 0f) {
            val t = (v - 0.6f) / 0.4f
            v = 0.6f + 0.4f * (t - rc.highlightRoll * t * t * 0.5f)
        }
        // Balance above 0.5 favours the highlight tint, below it the shadow tint.
        v += sh * (1f - v) * (1f - v) * 2f * (1f - rc.balance) + hi * v * v * 2f * rc.balance
        (v.coerceIn(0f, 1f) * 255f).roundToInt()
    }
    return Lut(
        table(rc.gainR, rc.gammaR, rc.shadowTint.first, rc.highlightTint.first),
        table(rc.gainG, rc.gammaG, rc.shadowTint.second, rc.highlightTint.second),
        table(rc.gainB, rc.gammaB, rc.shadowTint.third, rc.highlightTint.third),
        rc.saturation, rc.vibrance, rc.mono, rc.monoW, rc.skinProtect, rc.skinLift, rc.clarity, rc.hsl,
    )
}

/** 1 ACES, 2 Hable, 3 Hejl, 4 对数；输入放大 2 倍后按白点归一，0 为原样。 */
private fun toneMap(kind: Int, v: Float): Float {
    fun f(x: Float): Float = when (kind) {
        1 -> x * (2.51f * x + 0.03f) / (x * (2.43f * x + 0.59f) + 0.14f)
        2 -> (x * (0.15f * x + 0.05f) + 0.004f) / (x * (0.15f * x + 0.5f) + 0.06f) - 0.02f / 0.3f
        3 -> max(0f, x - 0.004f).let { it * (6.2f * it + 0.5f) / (it * (6.2f * it + 1.7f) + 0.06f) }
        else -> ln(1f + 4f * x) / ln(9f)
    }
    return if (kind in 1..4) f(v * 2f) / f(2f) else v
}

/**
 * 按配方渲染：strength 0 为原图、1 为满效（大于 1 外推并截断）。有人脸时按 skinProtect
 * 把肤色拉回原色。
 */
fun applyRecipe(src: Bitmap, recipe: Recipe, strength: Float, face: FaceRegion?): Bitmap {
    val lut = compileRecipe(recipe)
    val w = src.width; val h = src.height
    val px = IntArray(w * h)
    src.getPixels(px, 0, w, 0, 0, w, h)
    val s = strength.coerceAtLeast(0f)
    val hasFace = face != null && face.hasFace
    val blur = if (lut.clarity != 0f) boxBlur(px, w, h, (min(w, h) / 50).coerceIn(2, 30)) else null
    val hsv = FloatArray(3)
    for (i in px.indices) {
        val c = px[i]
        val sr = (c ushr 16) and 0xFF; val sg = (c ushr 8) and 0xFF; val sb = c and 0xFF
        var r = lut.r[sr].toFloat(); var g = lut.g[sg].toFloat(); var b = lut.b[sb].toFloat()
        if (lut.mono) {
            val y = r * lut.monoW.first + g * lut.monoW.second + b * lut.monoW.third
            r = y; g = y; b = y
        } else {
            val lm = 0.299f * r + 0.587f * g + 0.114f * b
            val chroma = (max(r, max(g, b)) - min(r, min(g, b))) / 255f
            val eff = lut.saturation + lut.vibrance * (1f - chroma)
            r = lm + (r - lm) * eff; g = lm + (g - lm) * eff; b = lm + (b - lm) * eff
            if (lut.hsl != null) {
                hsv[0] = r; hsv[1] = g; hsv[2] = b
                shiftHsl(hsv, lut.hsl)
                r = hsv[0]; g = hsv[1]; b = hsv[2]
            }
        }
        if (blur != null) {
            val m = blur[i]
            val d = lut.clarity * (0.299f * (sr - (m ushr 16 and 0xFF)) + 0.587f * (sg - (m ushr 8 and 0xFF)) + 0.114f * (sb - (m and 0xFF)))
            r += d; g += d; b += d
        }
        val skin = if (lut.skinLift != 0f || hasFace) skinWeight(sr, sg, sb) else 0f
        val at = if (hasFace && skin > 0.01f) face!!.at(i % w, i / w, w, h) else 0f
        if (lut.skinLift != 0f && skin > 0.01f) {
            val k = lut.skinLift * skin * (if (hasFace) 0.1f + 0.9f * at else 1f)
            r += (255f - r) * k; g += (255f - g) * k; b += (255f - b) * k
        }
        r = sr + (r - sr) * s; g = sg + (g - sg) * s; b = sb + (b - sb) * s
        val protect = lut.skinProtect * skin * at
        if (protect > 0.005f) {
            r += (sr - r) * protect; g += (sg - g) * protect; b += (sb - b) * protect
        }
        px[i] = (c and 0xFF000000.toInt()) or (r.roundToInt().coerceIn(0, 255) shl 16) or
            (g.roundToInt().coerceIn(0, 255) shl 8) or b.roundToInt().coerceIn(0, 255)
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
}

/**
 * hsl holds six bands (red, yellow, green, cyan, blue, magenta at 0°, 60° … 300°), each as hue
 * shift in degrees, saturation change and lightness change; values between band centres are
 * interpolated, and the change scales with the pixel's own saturation so greys stay put.
 */
private fun shiftHsl(c: FloatArray, hsl: FloatArray) {
    val r = c[0].coerceIn(0f, 255f); val g = c[1].coerceIn(0f, 255f); val b = c[2].coerceIn(0f, 255f)
    val mx = max(r, max(g, b)); val d = mx - min(r, min(g, b))
    if (d < 1f) return
    var hue = when (mx) {
        r -> 60f * (((g - b) / d) % 6f)
        g -> 60f * ((b - r) / d + 2f)
        else -> 60f * ((r - g) / d + 4f)
    }
    if (hue < 0f) hue += 360f
    val p = hue / 60f; val i0 = floor(p).toInt() % 6; val i1 = (i0 + 1) % 6; val t = p - floor(p)
    fun band(k: Int) = hsl[i0 * 3 + k] + (hsl[i1 * 3 + k] - hsl[i0 * 3 + k]) * t
    val sat = d / mx
    val h2 = ((hue + band(0)) % 360f + 360f) % 360f
    val s2 = (sat * (1f + band(1))).coerceIn(0f, 1f)
    val v2 = (mx * (1f + band(2) * sat)).coerceIn(0f, 255f)
    val cc = v2 * s2; val x = cc * (1f - abs((h2 / 60f) % 2f - 1f)); val m = v2 - cc
    val (rr, gg, bb) = when ((h2 / 60f).toInt()) {
        0 -> Triple(cc, x, 0f); 1 -> Triple(x, cc, 0f); 2 -> Triple(0f, cc, x)
        3 -> Triple(0f, x, cc); 4 -> Triple(x, 0f, cc); else -> Triple(cc, 0f, x)
    }
    c[0] = rr + m; c[1] = gg + m; c[2] = bb + m
}
