/*
 * Takes the look of a reference photo as a 3D LUT. decode reads the photo (scaled down); build
 * measures its tones (black, mid and white luma, 0..255) and colour (mean chroma, and the mean cast
 * of each channel from grey) over the mostly opaque pixels, and writes a LUT whose tone curve sends
 * black, middle grey and white of another picture to those levels, scales its colourfulness toward
 * the reference's chroma and adds the reference's cast, most in the midtones.
 */
package com.soldelor.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlin.math.ln
import kotlin.math.pow

internal object StyleFromPhoto {
    /** Luma levels of the darkest 1 %, the median and the brightest 1 %, and the mean chroma, all 0..255. */
    data class Profile(val black: Float, val mid: Float, val white: Float, val chroma: Float)

    private const val MAX_EDGE = 512
    private const val LUT_SIZE = 17
    /** Fewer mostly opaque pixels than this: too small or nearly transparent. */
    private const val MIN_PIXELS = 64
    /** Mean chroma of an ordinary photo; a reference at this level keeps the colourfulness. */
    private const val USUAL_CHROMA = 48f

    fun decode(context: Context, uri: Uri): Bitmap? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { readBytesCapped(it, 64 * 1024 * 1024) }?.let(::decode)
    }.getOrNull()

    fun decode(bytes: ByteArray): Bitmap? = runCatching { decodeSampledBitmap(bytes, MAX_EDGE) }.getOrNull()

    /** The LUT and the measured profile, or null when the photo has too few opaque pixels. */
    fun build(photo: Bitmap): Pair<Lut3D, Profile>? {
        val px = IntArray(photo.width * photo.height).also { photo.getPixels(it, 0, photo.width, 0, 0, photo.width, photo.height) }
        val hist = IntArray(256)
        var n = 0; var chroma = 0.0
        val cast = DoubleArray(3)
        for (c in px) {
            if (c ushr 24 < 128) continue
            val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
            val y = 0.299 * r + 0.587 * g + 0.114 * b
            hist[y.toInt().coerceIn(0, 255)]++
            chroma += maxOf(r, g, b) - minOf(r, g, b)
            cast[0] += r - y; cast[1] += g - y; cast[2] += b - y
            n++
        }
        if (n < MIN_PIXELS) return null
        fun level(q: Double): Float {
            var seen = 0
            for (i in 0..255) { seen += hist[i]; if (seen >= q * n) return i.toFloat() }
            return 255f
        }
        val prof = Profile(level(0.01), level(0.5), level(0.99), (chroma / n).toFloat())
        val black = prof.black / 255f; val span = (prof.white - prof.black) / 255f
        // Gamma that puts middle grey at the reference's median.
        val gamma = if (span < 1e-3f) 1f else (ln(((prof.mid / 255f - black) / span).coerceIn(0.05f, 0.95f)) / ln(0.5f))
        val sat = (prof.chroma / USUAL_CHROMA).coerceIn(0f, 2f)
        val shift = FloatArray(3) { (cast[it] / n / 255).toFloat() }
        val s = LUT_SIZE - 1
        val data = FloatArray(LUT_SIZE * LUT_SIZE * LUT_SIZE * 3)
        var i = 0
        for (bi in 0..s) for (gi in 0..s) for (ri in 0..s) {
            val rgb = floatArrayOf(ri / s.toFloat(), gi / s.toFloat(), bi / s.toFloat())
            val y = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]
            val toned = black + span * y.pow(gamma)
            val weight = 4f * toned * (1f - toned)
            for (c in 0..2) data[i++] = (toned + (rgb[c] - y) * sat + shift[c] * weight).coerceIn(0f, 1f)
        }
        return Lut3D(LUT_SIZE, data) to prof
    }
}
