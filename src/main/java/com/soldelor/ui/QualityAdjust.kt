/*
 * Applies optional quality adjustments to a bitmap and returns a new ARGB_8888 bitmap, or the
 * source itself when nothing would change. One 3x3 box blur of the original pixels is the
 * reference for both denoise, which pulls toward it, and sharpen/clarity, which push away from it.
 * Highlight compression, shadow lift and a radial vignette then run in that order on each pixel,
 * and alpha is carried through unchanged.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.sqrt

fun applyQuality(src: Bitmap, p: QualityParams): Bitmap {
  val denoise = p.denoise.coerceIn(0f, 1f)
  val sharpen = p.sharpen.coerceIn(0f, 1f)
  val clarity = p.clarity.coerceIn(0f, 1f)
  val vignette = p.vignette.coerceIn(0f, 1f)
  val highlight = p.highlight.coerceIn(0f, 1f)
  val shadow = p.shadow.coerceIn(0f, 1f)
  // All-zero parameters return the same instance, not a copy.
  if (denoise <= 0f && sharpen <= 0f && clarity <= 0f && vignette <= 0f && highlight <= 0f && shadow <= 0f) return src
  val w = src.width
  val h = src.height
  if (w < 8 || h < 8) return src
  val srcPx = IntArray(w * h)
  src.getPixels(srcPx, 0, w, 0, 0, w, h)
  // The blur is taken once from the unmodified pixels; the loop below rewrites srcPx in place, but
  // only at the current index.
  val blurred = if (denoise > 0f || sharpen > 0f || clarity > 0f) boxBlur3(srcPx, w, h) else null
  for (y in 0 until h) {
    val row = y * w
    val ny = (y.toFloat() / h - 0.5f) * 1.15f
    for (x in 0 until w) {
      val idx = row + x
      val c = srcPx[idx]
      var r = ((c ushr 16) and 0xFF).toFloat()
      var g = ((c ushr 8) and 0xFF).toFloat()
      var b = (c and 0xFF).toFloat()
      if (blurred != null) {
        val bc = blurred[idx]
        val br = (bc ushr 16) and 0xFF
        val bg = (bc ushr 8) and 0xFF
        val bb = bc and 0xFF
        if (denoise > 0f) {
          // Edge-aware: a summed channel difference of 45 gives 0.5 and halves the smoothing, and
          // 90 or more turns it off.
          val diff = (abs(r - br) + abs(g - bg) + abs(b - bb)) / 90f
          val smooth = 0.65f * denoise * (1f - diff.coerceIn(0f, 1f))
          r += (br - r) * smooth; g += (bg - g) * smooth; b += (bb - b) * smooth
        }
        if (sharpen > 0f || clarity > 0f) {
          // Sharpen 1 with clarity 1 gives an amount of 1.13.
          val amt = sharpen * 0.85f + clarity * 0.28f
          r += (r - br) * amt; g += (g - bg) * amt; b += (b - bb) * amt
        }
      }
      var luma = r * 0.299f + g * 0.587f + b * 0.114f
      if (highlight > 0f && luma > 175f) {
        // At luma 255 with highlight 1, the mix is 0.42 toward 175.
        val mix = ((luma - 175f) / 80f) * highlight * 0.42f
        r += (175f - r) * mix; g += (175f - g) * mix; b += (175f - b) * mix
        // Recomputed so the shadow test sees the compressed value.
        luma = 0.299f * r + 0.587f * g + 0.114f * b
      }
      if (shadow > 0f && luma < 85f) {
        val lift = ((85f - luma) / 85f) * shadow * 0.40f
        // Pulls toward a bluish grey; at luma 0 and shadow 1 the step is 0.4 × 0.45 = 0.18.
        r += (200f - r) * lift * 0.45f; g += (200f - g) * lift * 0.45f; b += (215f - b) * lift * 0.45f
      }
      if (vignette > 0f) {
        val nx = (x.toFloat() / w - 0.5f) * 1.15f
        // There is no darkening within 0.34 of the centre and full strength from 0.8, so corners
        // (about 0.81) reach a multiplier of 0.58.
        val d = ((sqrt(nx * nx + ny * ny) - 0.34f) / 0.46f).coerceIn(0f, 1f)
        val mul = 1f - d * d * vignette * 0.42f
        r *= mul; g *= mul; b *= mul
      }
      val ri = r.toInt().coerceIn(0, 255)
      val gi = g.toInt().coerceIn(0, 255)
      val bi = b.toInt().coerceIn(0, 255)
      srcPx[idx] = (c and 0xFF000000.toInt()) or (ri shl 16) or (gi shl 8) or bi
    }
  }
  val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
  out.setPixels(srcPx, 0, w, 0, 0, w, h)
  return out
}

/**
 * A horizontal pass and then a vertical pass, with border pixels repeated at the edges.
 */
private fun boxBlur3(src: IntArray, w: Int, h: Int): IntArray {
  val tmp = IntArray(src.size)
  val dst = IntArray(src.size)
  for (y in 0 until h) {
    val row = y * w
    for (x in 0 until w) {
      val xl = (x - 1).coerceIn(0, w - 1)
      val xr = (x + 1).coerceIn(0, w - 1)
      tmp[row + x] = avg3(src[row + xl], src[row + x], src[row + xr])
    }
  }
  for (y in 0 until h) {
    val yu = (y - 1).coerceIn(0, h - 1) * w
    val yc = y * w
    val yd = (y + 1).coerceIn(0, h - 1) * w
    for (x in 0 until w) {
      dst[yc + x] = avg3(tmp[yu + x], tmp[yc + x], tmp[yd + x])
    }
  }
  return dst
}

/**
 * Channels are averaged with truncation, and alpha comes from the middle pixel.
 */
private fun avg3(a: Int, b: Int, c: Int): Int {
  val r = (((a ushr 16) and 0xFF) + ((b ushr 16) and 0xFF) + ((c ushr 16) and 0xFF)) / 3
  val g = (((a ushr 8) and 0xFF) + ((b ushr 8) and 0xFF) + ((c ushr 8) and 0xFF)) / 3
  val bl = ((a and 0xFF) + (b and 0xFF) + (c and 0xFF)) / 3
  return (b and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or bl
}
