/*
 * Applies face-guided retouching and geometric warps to ARGB bitmaps by reading all pixels into a
 * row-major IntArray, editing it and copying it into a new ARGB_8888 bitmap. retouchPortrait first
 * precomputes clipped eye, under-eye and mouth zones from the FaceRegion. It then makes one pass
 * over every pixel, chaining the skin, under-eye, oil, eye and teeth edits so that each step sees
 * the previous step's result. warpEyes and slimFace are inverse warps: for each region they
 * snapshot a patch of the current pixels, then fill each destination pixel with sampleBilinear
 * reads from that snapshot, so writes inside a region never feed back into its own samples. Each
 * function returns the input bitmap itself when it has nothing to do.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import kotlin.math.sqrt

/**
 * Local portrait retouching on an already-exposed bitmap. Every effect is weighted by proximity
 * to the detected face (eyes, mouth and face region), so areas away from the face are left
 * untouched.
 *
 * Returns [src] unchanged when no face is given, all strengths are zero, or the image is smaller
 * than 8×8.
 */
fun retouchPortrait(
    src: Bitmap,
    face: FaceRegion?,
    brighten: Float = 0f,
    skinTone: Float = 0f,
    eyes: Float = 0f,
    teeth: Float = 0f,
    darkCircles: Float = 0f,
    oil: Float = 0f,
): Bitmap {
    if (face == null) return src
    // Clamping happens before the all-zero check, so negative strengths behave like zero and are
    // caught by the early return.
    val b = brighten.coerceIn(0f, 1f)
    val s = skinTone.coerceIn(0f, 1f)
    val e = eyes.coerceIn(0f, 1f)
    val t = teeth.coerceIn(0f, 1f)
    val d = darkCircles.coerceIn(0f, 1f)
    val o = oil.coerceIn(0f, 1f)
    if (b <= 0f && s <= 0f && e <= 0f && t <= 0f && d <= 0f && o <= 0f) return src

    val w = src.width
    val h = src.height
    if (w < 8 || h < 8) return src
    // With stride w the array is row-major, so pixel (x, y) sits at y * w + x; every later index
    // relies on this layout.
    val px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }

    // --- Eye brightening: precompute eye circles (center x,y, radius) and clipped bounds ---
    val eyeEllipses = if (e > 0f) {
        // Each entry packs center x, y, the unscaled radius used for the distance test, then the
        // left, top, right and bottom of the 1.15x box clipped to the image. Example: radius 10 at
        // (100, 80) gives r 11.5 and a box of 88..111 by 68..91. Eyes that collapse at an edge are
        // dropped.
        face.eyes.mapNotNull { eye ->
            val r = eye.radius * 1.15f
            if (r < 2f) return@mapNotNull null
            val left = (eye.center.x - r).toInt().coerceIn(0, w - 1)
            val top = (eye.center.y - r).toInt().coerceIn(0, h - 1)
            val right = (eye.center.x + r).toInt().coerceIn(0, w - 1)
            val bottom = (eye.center.y + r).toInt().coerceIn(0, h - 1)
            if (right <= left || bottom <= top) return@mapNotNull null
            floatArrayOf(eye.center.x, eye.center.y, eye.radius, left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        }
    } else emptyList()

    // Teeth: a bright, low-saturation region near the mouth. Gated to inside the mouth
    // ellipse from landmarks — the only place whitening is allowed.
    val mc = face.mouthCenter
    val mr = face.mouthRadius
    // Half-extents are 1.05 and 0.72 mouth radii truncated to ints, so radius 20 gives hx 21 and
    // hy 14, a 42 by 28 box. A missing center or a radius of 1 or less disables whitening
    // entirely.
    val mouthBox = if (t > 0f && mc != null && mr > 1f) {
        val hx = (mr * 1.05f).toInt()
        val hy = (mr * 0.72f).toInt()
        intArrayOf((mc.x - hx).toInt().coerceAtLeast(0), (mc.y - hy).toInt().coerceAtLeast(0),
            (mc.x + hx).toInt().coerceAtMost(w - 1), (mc.y + hy).toInt().coerceAtMost(h - 1))
    } else null

    // Under-eye dark circles: conservative only. Geometry is derived from the detected
    // eyes, and edits become weaker when the underlying skin is already bright.
    val darkRegions = if (d > 0f) face.eyes.mapNotNull { eye ->
        val rx = (eye.radius * 1.3f).coerceAtLeast(3f)
        val ry = (eye.radius * 0.62f).coerceAtLeast(2f)
        val cx = eye.center.x
        // The zone sits 1.02 radii below the eye center, with semi-axes of 1.3 and 0.62 radii
        // floored at 3 and 2 pixels so tiny eyes still get a usable ellipse; radius 10 at y 80
        // gives a 13 by 6.2 ellipse centered at y 90.2.
        val cy = eye.center.y + eye.radius * 1.02f
        val left = (cx - rx).toInt().coerceIn(0, w - 1)
        val top = (cy - ry).toInt().coerceIn(0, h - 1)
        val right = (cx + rx).toInt().coerceIn(0, w - 1)
        val bottom = (cy + ry).toInt().coerceIn(0, h - 1)
        if (right <= left || bottom <= top) return@mapNotNull null
        // Entry layout: cx, cy, rx, ry, then the clipped left, top, right and bottom used for the
        // cheap box test.
        floatArrayOf(cx, cy, rx, ry, left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    } else emptyList()

    // Edits on a pixel run in a fixed order on the same r, g and bl, so later gates such as the
    // oil luminance test see values already changed by brightening or the under-eye lift.
    for (y in 0 until h) {
        val row = y * w
        for (x in 0 until w) {
            val idx = row + x
            val c = px[idx]
            var r = (c ushr 16) and 0xFF
            var g = (c ushr 8) and 0xFF
            var bl = c and 0xFF

            // This gate applies only to the skin and oil edits; the under-eye, eye and teeth edits
            // use their own geometry and face.at weights instead.
            val nearFace = face.atNearest(x, y, w, h) > 0.02f
            var modified = false

            // --- Skin brightening + tone, skin-mask + face gated ---
            if (nearFace && (b > 0f || s > 0f)) {
                val skin = skinWeight(r, g, bl)
                val faceW = face.at(x, y, w, h)
                // Weight by proximity to the detected face, scaled by how skin-toned the pixel is.
                val gate = faceW * (0.9f * skin + 0.1f)
                if (gate > 0.02f) {
                    var lum = 0.299f * r + 0.587f * g + 0.114f * bl
                    if (b > 0f) {
                        // Lift toward white, less in already-bright pixels.
                        val headroom = (255f - lum) * 0.45f * b * gate
                        if (headroom > 0.5f) {
                            r = (r + headroom).toInt().coerceIn(0, 255)
                            g = (g + headroom).toInt().coerceIn(0, 255)
                            bl = (bl + headroom).toInt().coerceIn(0, 255)
                            lum += headroom
                            modified = true
                        }
                    }
                    if (s > 0f && skin > 0.15f) {
                        // Even out the skin tone: pull each channel toward the luminance (red
                        // most) with a slight blue lift. Scaled by gate so it stays on the face.
                        val k = s * skin * gate
                        r = (r + (lum - r) * 0.30f * k).toInt().coerceIn(0, 255)
                        g = (g + (lum - g) * 0.16f * k).toInt().coerceIn(0, 255)
                        // The fixed 6 * k term raises blue even when blue already equals
                        // luminance.
                        bl = (bl + (lum - bl) * 0.06f * k + 6f * k).toInt().coerceIn(0, 255)
                        modified = true
                    }
                }
            }

            if (darkRegions.isNotEmpty()) {
                for (zone in darkRegions) {
                    // The box test rejects most pixels before the sqrt; the distance is elliptical
                    // because x and y are normalised by rx and ry separately.
                    if (x < zone[4] || x > zone[6] || y < zone[5] || y > zone[7]) continue
                    val dx = (x - zone[0]) / zone[2]
                    val dy = (y - zone[1]) / zone[3]
                    val dist = sqrt(dx * dx + dy * dy)
                    if (dist >= 1f) continue
                    val faceW = face.at(x, y, w, h)
                    if (faceW <= 0.02f) continue
                    val fall = 1f - dist
                    // The falloff is quadratic, so at half the radius amt is 0.25 * d * faceW.
                    val amt = fall * fall * d * faceW
                    val lum = 0.299f * r + 0.587f * g + 0.114f * bl
                    // The lift shrinks linearly toward luminance 205 and stops there. Example: lum
                    // 105 with amt 1 gives a lift of 42, so red gains about 44.5 and blue about
                    // 40.3, a slightly warm lift.
                    if (lum >= 205f) continue
                    val lift = (205f - lum) * 0.42f * amt
                    r = (r + lift * 1.06f).toInt().coerceIn(0, 255)
                    g = (g + lift).toInt().coerceIn(0, 255)
                    bl = (bl + lift * 0.96f).toInt().coerceIn(0, 255)
                    modified = true
                }
            }

            if (o > 0f && nearFace) {
                val lum = 0.299f * r + 0.587f * g + 0.114f * bl
                if (lum > 158f) {
                    // chromaGate drops from 1 for a neutral pixel to 0 at a channel spread of 70,
                    // so only near-gray highlights are toned down.
                    val chromaGate = (1f - ((maxOf(r, g, bl) - minOf(r, g, bl)) / 70f)).coerceIn(0f, 1f)
                    if (chromaGate > 0.02f) {
                        // highlight rises from 0 at luminance 158 to 1 at 255, and channels move
                        // 30 percent of amt toward 152. Pure white with o 1 and face weight 1
                        // lands at about 224.
                        val highlight = ((lum - 158f) / 97f).coerceIn(0f, 1f)
                        val amt = highlight * chromaGate * o * face.at(x, y, w, h)
                        if (amt > 0.002f) {
                            r = (r + (152f - r) * 0.30f * amt).toInt().coerceIn(0, 255)
                            g = (g + (152f - g) * 0.30f * amt).toInt().coerceIn(0, 255)
                            bl = (bl + (152f - bl) * 0.30f * amt).toInt().coerceIn(0, 255)
                            modified = true
                        }
                    }
                }
            }

            // --- Eye brightening: lift values inside detected eye circles ---
            if (eyeEllipses.isNotEmpty()) {
                for (ell in eyeEllipses) {
                    // The box comes from the 1.15x radius, but the distance is normalised by the
                    // plain radius, so the lift fades to zero at one radius.
                    if (x < ell[3] || x > ell[5] || y < ell[4] || y > ell[6]) continue
                    val dx = (x - ell[0]) / ell[2]
                    val dy = (y - ell[1]) / ell[2]
                    val dist = sqrt(dx * dx + dy * dy)
                    if (dist >= 1f) continue
                    // alpha is a linear falloff times strength with no face.at weight. Example:
                    // lum 100 with alpha 0.5 gives a head of about 42.6.
                    val alpha = (1f - dist) * e
                    val lum = 0.299f * r + 0.587f * g + 0.114f * bl
                    val head = (255f - lum) * 0.55f * alpha
                    if (head > 0.5f) {
                        r = (r + head).toInt().coerceIn(0, 255)
                        g = (g + head).toInt().coerceIn(0, 255)
                        bl = (bl + head).toInt().coerceIn(0, 255)
                        modified = true
                    }
                }
            }

            // --- Teeth whitening: lift bright, low-saturation pixels inside the mouth ---
            if (mouthBox != null && x in mouthBox[0]..mouthBox[2] && y in mouthBox[1]..mouthBox[3]) {
                // The ellipse is rebuilt from the clipped box, so near an image edge its center
                // and axes follow the clipping.
                val ex = ((mouthBox[2] - mouthBox[0]) * 0.5f).coerceAtLeast(1f)
                val ey = ((mouthBox[3] - mouthBox[1]) * 0.5f).coerceAtLeast(1f)
                val dx = (x - (mouthBox[0] + mouthBox[2]) * 0.5f) / ex
                val dy = (y - (mouthBox[1] + mouthBox[3]) * 0.5f) / ey
                val dist = sqrt(dx * dx + dy * dy)
                if (dist < 1f) {
                    val lum = 0.299f * r + 0.587f * g + 0.114f * bl
                    val mx = maxOf(r, g, bl)
                    val mn = minOf(r, g, bl)
                    // Only bright & low-saturation → actual teeth, not lips or shadow.
                    if (lum > 105f && (mx - mn) < 72) {
                        val alpha = (1f - dist) * t * face.at(x, y, w, h)
                        // Pull toward white, with a stronger lift on blue.
                        r = (r + (255f - r) * 0.34f * alpha).toInt().coerceIn(0, 255)
                        g = (g + (255f - g) * 0.34f * alpha).toInt().coerceIn(0, 255)
                        bl = (bl + (255f - bl) * 0.52f * alpha).toInt().coerceIn(0, 255)
                        modified = true
                    }
                }
            }

            // Only modified pixels are rewritten, and they keep their original alpha; all other
            // pixels keep their exact source value.
            if (modified) px[idx] = (c and 0xFF000000.toInt()) or (r shl 16) or (g shl 8) or bl
        }
    }

    // A new bitmap is allocated here even if the loop changed no pixel.
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(px, 0, w, 0, 0, w, h)
    return out
}

/**
 * Eye enlarge (大眼): locally magnify the region around each detected eye, gated to a circle
 * around the eye — never the whole face/frame. A radial inverse warp pulls the source
 * toward the eye center with a smooth falloff (strongest near the pupil, zero at the region
 * edge), which enlarges the eye while keeping everything outside the local eye patch pixel-exact.
 * No landmarks → no-op.
 */
fun warpEyes(src: Bitmap, face: FaceRegion?, amount: Float): Bitmap {
    if (face == null) return src
    val a = amount.coerceIn(0f, 1f)
    if (a <= 0.001f) return src
    if (face.eyes.isEmpty()) return src
    val w = src.width
    val h = src.height
    if (w < 16 || h < 16) return src
    val px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
    var changed = false

    for (eye in face.eyes) {
        // The warp disc is 2.3 eye radii across, and discs under 3 pixels are skipped.
        val r = eye.radius * 2.3f
        if (r < 3f) continue
        val cx = eye.center.x
        val cy = eye.center.y
        // The bounds stay one pixel inside each image edge; boxes narrower than 4 pixels are
        // skipped, which also keeps the patch at least 5 pixels wide for sampleBilinear.
        val x0 = (cx - r).toInt().coerceAtLeast(1)
        val x1 = (cx + r).toInt().coerceAtMost(w - 2)
        val y0 = (cy - r).toInt().coerceAtLeast(1)
        val y1 = (cy + r).toInt().coerceAtMost(h - 2)
        if (x1 - x0 < 4 || y1 - y0 < 4) continue
        // copy the local region so we sample the pre-warp source (sources can move by up to 22% of r)
        val bw = x1 - x0 + 1
        val bh = y1 - y0 + 1
        val tmp = IntArray(bw * bh)
        // tmp holds the box row by row, with patch pixel (xx, yy) matching image pixel (x0 + xx,
        // y0 + yy), which is the layout sampleBilinear expects.
        for (yy in 0 until bh) System.arraycopy(px, (y0 + yy) * w + x0, tmp, yy * bw, bw)
        for (yy in 0 until bh) {
            for (xx in 0 until bw) {
                val x = x0 + xx
                val y = y0 + yy
                val dx = x - cx
                val dy = y - cy
                val nx = dx / r
                val ny = dy / r
                val d = sqrt(nx * nx + ny * ny)
                if (d >= 1f) continue
                val falloff = 1f - d
                // Sample closer to the eye center, strongest near the center.
                val scale = 1f - 0.22f * a * falloff * falloff
                px[y * w + x] = sampleBilinear(tmp, bw, bh, x0, y0, cx + dx * scale, cy + dy * scale)
                changed = true
            }
        }
    }
    // When every eye is skipped, the original bitmap is returned and nothing is allocated.
    if (!changed) return src
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, w, 0, 0, w, h) }
}

/**
 * Bilinear sample from a copied patch whose top-left is at ([ox], [oy]) in image coordinates.
 * Alpha is taken from the top-left neighbour.
 */
private fun sampleBilinear(
    tmp: IntArray, bw: Int, bh: Int, ox: Int, oy: Int, sxAbs: Float, syAbs: Float
): Int {
    // Coordinates are shifted into patch space and clamped to 0..bw-1 and 0..bh-1, so a sample
    // past the patch takes its edge pixel. The cell index is then held to 0..bw-2 and 0..bh-2 so
    // that all four neighbours lie inside the patch; this needs bw and bh of at least 2.
    var sx = sxAbs - ox
    var sy = syAbs - oy
    if (sx < 0f) sx = 0f
    if (sy < 0f) sy = 0f
    if (sx > bw - 1f) sx = bw - 1f
    if (sy > bh - 1f) sy = bh - 1f
    var ix = sx.toInt()
    var iy = sy.toInt()
    if (ix > bw - 2) ix = bw - 2
    if (iy > bh - 2) iy = bh - 2
    if (ix < 0) ix = 0
    if (iy < 0) iy = 0
    val fx = sx - ix
    val fy = sy - iy
    val i00 = tmp[iy * bw + ix]; val i10 = tmp[iy * bw + ix + 1]
    val i01 = tmp[(iy + 1) * bw + ix]; val i11 = tmp[(iy + 1) * bw + ix + 1]
    fun ch(shift: Int): Int {
        val c00 = (i00 ushr shift) and 0xFF
        val c10 = (i10 ushr shift) and 0xFF
        val c01 = (i01 ushr shift) and 0xFF
        val c11 = (i11 ushr shift) and 0xFF
        // Interpolates along x on both rows, then along y. Example: c00 0, c10 100 and fx 0.25
        // give 25 on the top row.
        val cx0 = c00 + (c10 - c00) * fx
        val cx1 = c01 + (c11 - c01) * fx
        return (cx0 + (cx1 - cx0) * fy).toInt().coerceIn(0, 255)
    }
    // RGB is interpolated per channel, while alpha comes from i00 alone.
    return (i00 and 0xFF000000.toInt()) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

/**
 * Face slim (瘦脸): a local horizontal inverse warp for each detected face. Pixels on the
 * cheeks (between about 0.32 and 1.25 face half-widths from the center, in the band from just
 * above the face center down to the chin) sample from further out, pulling the face outline
 * inward. Falls back to the face box when the oval landmarks are missing or too small.
 */
fun slimFace(src: Bitmap, face: FaceRegion?, amount: Float): Bitmap {
    if (face == null) return src
    val a = amount.coerceIn(0f, 1f)
    if (a <= 0.001f) return src
    if (face.marks.isEmpty()) return src

    val w = src.width
    val h = src.height
    if (w < 16 || h < 16) return src

    val px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
    var changed = false

    for (mark in face.marks) {
        // The oval's bounding box is gathered first. If the oval is empty, the extremes stay at
        // plus and minus MAX_VALUE, and the size check below sends it to the box fallback.
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (p in mark.oval) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
        // The face box is used instead when there are fewer than 8 oval points or the oval spans
        // under 8 pixels; a face whose box is also under 8 pixels is skipped.
        if (mark.oval.size < 8 || maxX - minX < 8f || maxY - minY < 8f) {
            if (mark.box.width() < 8 || mark.box.height() < 8) continue
            minX = mark.box.left.toFloat()
            maxX = mark.box.right.toFloat()
            minY = mark.box.top.toFloat()
            maxY = mark.box.bottom.toFloat()
        }

        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        val rx = (maxX - minX) * 0.5f
        val ry = (maxY - minY) * 0.5f
        // The patch spans 1.45 half-widths on each side, matching the 1.25 reach of the horizontal
        // falloff plus room for the outward samples. Vertically it runs from 0.30 half-heights
        // above center to 1.10 below, and it stays one pixel in from the image edges.
        val x0 = (cx - rx * 1.45f).toInt().coerceAtLeast(1)
        val x1 = (cx + rx * 1.45f).toInt().coerceAtMost(w - 2)
        val y0 = (cy - ry * 0.30f).toInt().coerceAtLeast(1)
        val y1 = (cy + ry * 1.10f).toInt().coerceAtMost(h - 2)
        if (x1 - x0 < 8 || y1 - y0 < 8) continue

        val bw = x1 - x0 + 1
        val bh = y1 - y0 + 1
        val tmp = IntArray(bw * bh)
        for (yy in 0 until bh) {
            System.arraycopy(px, (y0 + yy) * w + x0, tmp, yy * bw, bw)
        }

        for (yy in 0 until bh) {
            val y = y0 + yy
            val yDist = (y.toFloat() - cy) / ry
            // The vertical weight is 0 above -0.10 half-heights, ramps to 1 by 0.20, holds until
            // 0.85, then ramps back to 0 at 1.05 below center.
            val yFalloff = when {
                yDist < -0.10f -> 0f
                yDist < 0.20f -> (yDist + 0.10f) / 0.30f
                yDist < 0.85f -> 1f
                yDist < 1.05f -> (1.05f - yDist) / 0.20f
                else -> 0f
            }
            if (yFalloff <= 0.001f) continue
            for (xx in 0 until bw) {
                val x = x0 + xx
                val dx = x.toFloat() - cx
                val xDist = Math.abs(dx) / rx
                // The horizontal weight is 0 inside 0.32 half-widths, rises to 1 at the face edge
                // and falls back to 0 at 1.25. Example: xDist 0.66 gives 0.5.
                val xFalloff = when {
                    xDist < 0.32f -> 0f
                    xDist < 1f -> (xDist - 0.32f) / 0.68f
                    xDist < 1.25f -> (1.25f - xDist) / 0.25f
                    else -> 0f
                }
                if (xFalloff <= 0.001f) continue
                // Displacement reaches at most 10 percent of dx. Example: a pixel 100 pixels right
                // of center with a 1 and both weights 1 samples from 110, pulling the outline in
                // by about 10 pixels. y is passed unchanged, so the warp is purely horizontal.
                val slim = a * 0.10f * xFalloff * yFalloff
                if (slim <= 0.0008f) continue
                val directionalScale = 1f + slim
                px[y * w + x] = sampleBilinear(
                    tmp,
                    bw,
                    bh,
                    x0,
                    y0,
                    cx + dx * directionalScale,
                    y.toFloat()
                )
                changed = true
            }
        }
    }

    // When every face is skipped, the original bitmap is returned and nothing is allocated.
    if (!changed) return src
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(px, 0, w, 0, 0, w, h) }
}
