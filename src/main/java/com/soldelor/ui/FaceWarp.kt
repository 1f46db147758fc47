/*
 * Applies liquify-style reshaping to a portrait by inverse resampling. Each detected face
 * contributes a list of Op regions; each region is an ellipse with a centre and radii, plus a
 * scale about the centre and an (ax, ay) shift, and each is sized from the face's outline or box,
 * eyes, nose, chin and mouth corners. Only the union of the region boxes, widened by 25%, is
 * rewritten. Each pixel there sums the displacement of every region that covers it and bilinearly
 * samples an untouched copy of that area. sampleBilinear does the sampling.
 */
package com.soldelor.ui

import android.graphics.Bitmap

/**
 * 美型（Liquify 式）：多个局部形变区域的反向重采样 —— 输出点从位移后的源坐标双线性采样，
 * 每个区域内的位移从中心向外平滑衰减。p 的所有值都不大于 0 时直接短路返回原图。
 */
fun warpPortrait(src: Bitmap, face: FaceRegion?, p: ShapeParams): Bitmap {
    if (face == null) return src
    // Every early exit returns the same src object, not a copy. The work only goes ahead if at
    // least one strength, per-side ones included, is above zero.
    if (p.eye <= 0f && p.smallEye <= 0f && p.slim <= 0f && p.jaw <= 0f &&
        p.nose <= 0f && p.chin <= 0f && p.mouth <= 0f && p.forehead <= 0f &&
        p.eyeDist <= 0f && p.eyeL <= 0f && p.eyeR <= 0f && p.slimL <= 0f && p.slimR <= 0f
    ) return src

    if (face.marks.isEmpty()) return src
    val w0 = src.width; val h0 = src.height
    if (w0 < 16 || h0 < 16) return src

    // 形变算子列表：每个算子在椭圆影响域内按 (1 − r²)² 衰减，叠加相对中心的缩放 scale 与平移 (ax, ay)。
    val ops = ArrayList<Op>(24)
    for (mark in face.marks) {
        val oval = mark.oval
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (pt in oval) {
            if (pt.x < minX) minX = pt.x
            if (pt.x > maxX) maxX = pt.x
            if (pt.y < minY) minY = pt.y
            if (pt.y > maxY) maxY = pt.y
        }
        // The outline is used only if it has at least 8 points and spans 8 px on both axes.
        // Otherwise the detection box is used, and a mark whose box is also under 8 px adds no
        // regions.
        if (oval.size < 8 || maxX - minX < 8f || maxY - minY < 8f) {
            // 降级路径：若旧缓存没有轮廓则回退到检测框。
            if (mark.box.width() < 8 || mark.box.height() < 8) continue
            minX = mark.box.left.toFloat(); maxX = mark.box.right.toFloat()
            minY = mark.box.top.toFloat(); maxY = mark.box.bottom.toFloat()
        }
        // The centre and half-extents set the size of every region of this face. For example, a
        // face 200 px wide gives rx = 100, so slim = 1 shifts a cheek by up to 12 px.
        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        val rx = (maxX - minX) * 0.5f
        val ry = (maxY - minY) * 0.5f

        // 眼睛 —— 每只眼一个圆形缩放区域；最左侧的眼用 eyeL，其余用 eyeR。
        if (p.eye > 0f || p.smallEye > 0f || p.eyeL > 0f || p.eyeR > 0f) {
            // The eye with the smallest x is matched by identity below. A face with a single eye
            // therefore always uses eyeL.
            val leftEye = mark.eyes.minByOrNull { it.center.x }
            for (e in mark.eyes) {
                val rr = 2.3f * e.radius  // influence radius
                if (rr < 2f) continue
                val sideEye = if (e === leftEye) p.eyeL else p.eyeR
                // The summed eye amount is capped at 1 before scaling. For example, eye 0.5 with
                // eyeL 0.3 gives 0.8 × 0.22 = 0.176, and smallEye 0.5 then lowers this to 0.076. A
                // negative result shrinks the eye instead of enlarging it.
                val eyeStrength = (p.eye + sideEye).coerceAtMost(1f) * 0.22f
                val strength = eyeStrength - p.smallEye * 0.20f
                ops += Op(e.center.x, e.center.y, rr, rr, strength, 0f, 0f)
            }
        }

        // 两侧脸颊（slim）+ 下颚（jaw）
        if (p.slim > 0f || p.jaw > 0f || p.slimL > 0f || p.slimR > 0f) for (side in listOf(-1, 1)) {
            // On side −1 (left) the shift ax is positive, and the output reads from x − ax·k², so
            // the left cheek's content moves right, towards the face centre; the right side
            // mirrors this.
            val sx = cx + side * rx * 0.78f
            val sideSlim = if (side < 0) p.slimL else p.slimR
            val effSlim = (p.slim + sideSlim).coerceAtMost(1f)
            if (effSlim > 0f) ops += Op(sx, cy + ry * 0.10f, rx * 0.45f, ry * 0.62f,
                0f, -side * rx * 0.12f * effSlim, 0f)
            if (p.jaw > 0f) ops += Op(cx + side * rx * 0.62f, cy + ry * 0.55f,
                rx * 0.46f, ry * 0.42f, 0f, -side * rx * 0.16f * p.jaw, 0f)
        }
        // 上额
        if (p.forehead > 0f) for (side in listOf(-1, 1))
            ops += Op(cx + side * rx * 0.72f, cy - ry * 0.62f,
                rx * 0.48f, ry * 0.38f, 0f, -side * rx * 0.12f * p.forehead, 0f)

        // 鼻翼
        mark.nose?.let { nose ->
            if (p.nose > 0f) {
                val rr = 0.09f * (2f * rx)
                for (side in listOf(-1, 1))
                    ops += Op(nose.x + side * rr * 0.7f, nose.y,
                        rr * 0.9f, rr * 0.8f, 0f, -side * rr * 0.32f * p.nose, 0f)
            }
        }
        // 下巴朝上收一些
        mark.chin?.let { ch ->
            if (p.chin > 0f)
                ops += Op(ch.x, ch.y - ry * 0.18f, rx * 0.46f, ry * 0.34f,
                    0f, 0f, -ry * 0.14f * p.chin)
        }
        // 嘴角 —— 收窄嘴型
        if (p.mouth > 0f && mark.mouthCorners.size >= 2) {
            for (mc in mark.mouthCorners) {
                val rr = 2f * rx
                // Corners left of the face centre get a positive shift and corners to the right a
                // negative one, so both move inward. The negative ay moves the content downward.
                val outX = (cx - mc.x)
                ops += Op(mc.x, mc.y, rr * 0.13f, rr * 0.11f, 0f, outX * 0.10f * p.mouth, -rr * 0.07f * p.mouth)
            }
        }
        // 眼距 —— 按各眼相对两眼中点的水平偏移做平移
        if (p.eyeDist > 0f && mark.eyes.size >= 2) {
            // The midpoint uses only the first two eyes. Each eye is shifted by its distance from
            // that midpoint, so eyes further from it move further.
            val first = mark.eyes[0].center; val second = mark.eyes[1].center
            val midX = (first.x + second.x) * 0.5f
            for (e in mark.eyes) {
                val rr = 2f * rx
                ops += Op(e.center.x, e.center.y, rr * 0.24f, rr * 0.16f, 0f, (e.center.x - midX) * 0.16f * p.eyeDist, 0f)
            }
        }
    }
    if (ops.isEmpty()) return src

    // 恒等重采样 + 算子位移。只在所有算子影响包围盒的并集内逐像素插值；包围盒外保留原像素。
    val src32 = IntArray(w0 * h0).also { src.getPixels(it, 0, w0, 0, 0, w0, h0) }

    // Each region's box is 1.25 times its radii. This is wider than the ellipse, where the falloff
    // already reaches zero.
    var bx0 = Float.MAX_VALUE; var by0 = Float.MAX_VALUE; var bx1 = -Float.MAX_VALUE; var by1 = -Float.MAX_VALUE
    for (op in ops) {
        val box = 1.25f
        val left = op.cx - op.rx * box; val right = op.cx + op.rx * box
        val top = op.cy - op.ry * box; val bot = op.cy + op.ry * box
        bx0 = minOf(bx0, left); bx1 = maxOf(bx1, right)
        by0 = minOf(by0, top); by1 = maxOf(by1, bot)
    }
    // Clamping to 1..size−2 keeps the outermost row and column of the image unchanged. A box
    // smaller than 4 px after clamping leaves the image as it is.
    val x0 = bx0.toInt().coerceIn(1, w0 - 2); val y0 = by0.toInt().coerceIn(1, h0 - 2)
    val x1 = bx1.toInt().coerceIn(1, w0 - 2); val y1 = by1.toInt().coerceIn(1, h0 - 2)
    if (x1 - x0 < 4 || y1 - y0 < 4) return src

    // 包围盒副本，以便采样读取而不会与像素写入污染。
    val bw = x1 - x0 + 1; val bh = y1 - y0 + 1
    val tmp = IntArray(bw * bh)
    // This copies the box row by row. Samples read from this copy, so pixels already written into
    // src32 never feed later samples.
    for (y in 0 until bh) System.arraycopy(src32, (y0 + y) * w0 + x0, tmp, y * bw, bw)

    // 输出包围盒内的每个像素：叠加覆盖该点的算子位移，然后从 tmp 中双线性插值。
    for (y in y0..y1) for (x in x0..x1) {
        // Every region is tested against the original coordinate, not the already shifted one.
        // Overlapping regions therefore add their displacements instead of chaining them.
        var sx = x.toFloat(); var sy = y.toFloat()
        val origX = sx; val origY = sy   // original pixel coord
        for (op in ops) {
            val dx = (origX - op.cx) / op.rx; val dy = (origY - op.cy) / op.ry
            val rr = dx * dx + dy * dy
            if (rr >= 1f) continue
            val k = (1f - rr); val k2 = k * k   // smooth falloff
            // 从位移后的源坐标读取。
            sx -= ((origX - op.cx) * op.scale + op.ax) * k2
            sy -= ((origY - op.cy) * op.scale + op.ay) * k2
        }
        // Bilinear sampling from tmp at (sx, sy) given the tmp origin (x0, y0).
        src32[y * w0 + x] = sampleBilinear(tmp, bw, bh, x0, y0, sx, sy)
    }
    // The output is always a new ARGB_8888 bitmap, built from src32 with the box area replaced.
    val result = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888)
    result.setPixels(src32, 0, w0, 0, 0, w0, h0)
    return result
}

/** Sample tmp at absolute source coords (sx, sy) using the tmp copy's origin (ox, oy). */
private fun sampleBilinear(
    tmp: IntArray, bw: Int, bh: Int, ox: Int, oy: Int, sx: Float, sy: Float,
): Int {
    // Coordinates are clamped into the copied box. Samples that would land outside it repeat its
    // edge pixels, and the 1.001 margin keeps the +1 neighbours in range.
    var lx = sx - ox; var ly = sy - oy
    if (lx < 0f) lx = 0f; if (ly < 0f) ly = 0f
    if (lx > bw - 1.001f) lx = bw - 1.001f; if (ly > bh - 1.001f) ly = bh - 1.001f
    val x0 = lx.toInt(); val y0 = ly.toInt()
    val u = lx - x0; val v = ly - y0
    val i00 = y0 * bw + x0; val i10 = i00 + 1; val i01 = i00 + bw; val i11 = i01 + 1
    val p00 = tmp[i00]; val p10 = tmp[i10]; val p01 = tmp[i01]; val p11 = tmp[i11]
    fun ch(shift: Int): Int {
        val c00 = (p00 ushr shift) and 0xFF; val c10 = (p10 ushr shift) and 0xFF
        val c01 = (p01 ushr shift) and 0xFF; val c11 = (p11 ushr shift) and 0xFF
        // The top and bottom rows are each interpolated by u, then blended by v. For example, c00
        // = 100, c10 = 200, u = 0.25 gives 125 on the top row.
        return (c00 + (c10 - c00) * u + (c01 + (c11 - c01) * u - (c00 + (c10 - c00) * u)) * v)
            .toInt().coerceIn(0, 255)
    }
    // Alpha is taken from the top-left neighbour.
    return (p00 and 0xFF000000.toInt()) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}
