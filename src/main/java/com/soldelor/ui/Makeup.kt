/*
 * Copies the source pixels into one row-major ARGB int array and turns each strength into a capped
 * opacity. Then, for every face mark, it stamps each enabled effect in a fixed order: lips, brows,
 * blush, eye shadow, contour, aegyo, lashes and eyeliner. Later effects blend over earlier ones.
 * Every helper writes into the same array using the shared width and height, and reports whether
 * it drew. A new bitmap is built only if some helper drew; otherwise the original bitmap is handed
 * back.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * 软妆渲染（逐区域、按强度向目标色混合）：
 *  - 唇色：填充唇形多边形，强度最多 0.55
 *  - 腮红：每颊一个径向柔边圆
 *  - 眼影：以每只眼睛上方为中心的宽而柔和的椭圆
 */
fun applyMakeup(
    src: Bitmap,
    face: FaceRegion?,
    lip: Float = 0f,         // 0..1
    lipColor: Int = 0,
    blush: Float = 0f,       // 0..1
    blushColor: Int = 0,
    brow: Float = 0f,
    browColor: Int = 0,
    shadow: Float = 0f,
    shadowColor: Int = 0,
    contour: Float = 0f,     // 修容：两颊 + 鼻梁两侧的暗色软团
    aegyo: Float = 0f,       // 卧蚕：眼下方短横
    lash: Float = 0f,        // 睫毛：眼睛上方的弧线
    // 眼线
    eyeliner: Float = 0f,
): Bitmap {
    // Every early exit returns the same src object, not a copy.
    if (face == null) return src
    // Each strength is clamped to 0..1, then scaled to its maximum opacity. For example, lip 1.0
    // gives 0.55 and blush 0.5 gives 0.16.
    val pLip = lip.coerceIn(0f, 1f) * 0.55f          // 唇色最多 0.55
    val pBlush = blush.coerceIn(0f, 1f) * 0.32f
    val pB = brow.coerceIn(0f, 1f) * 0.65f        // 眉粉相对明显
    val pS = shadow.coerceIn(0f, 1f) * 0.40f
    // These four stay unscaled because each call site below multiplies them by its own factor.
    val pC = contour.coerceIn(0f, 1f)             // 原始，逐项缩放
    val pA = aegyo.coerceIn(0f, 1f)
    val pL = lash.coerceIn(0f, 1f)
    val pE = eyeliner.coerceIn(0f, 1f)
    // Any value at or below 0.001 counts as off here and in every helper.
    if (pLip <= 0.001f && pBlush <= 0.001f && pB <= 0.001f && pS <= 0.001f &&
        pC <= 0.001f && pA <= 0.001f && pL <= 0.001f && pE <= 0.001f) return src
    if (face.marks.isEmpty()) return src
    val w = src.width; val h = src.height
    if (w < 8 || h < 8) return src
    // Pixel (x, y) lives at index y * w + x, and all helpers modify this array in place.
    val px = IntArray(w * h)
    src.getPixels(px, 0, w, 0, 0, w, h)
    var changed = false

    for (mk in face.marks) {
        // 唇：填充唇形多边形 — 不是圆点。颜色混合，抗锯齿边缘。
        if (pLip > 0.001f && mk.lip.size >= 3) {
            if (fillPolygon(px, w, h, mk.lip, lipColor, pLip)) changed = true
        }
        // 眉粉：填充眉形多边形
        if (pB > 0.001f) {
            for (b in mk.brows) {
                if (b.size >= 3 && fillPolygon(px, w, h, b, browColor, pB)) changed = true
            }
        }
        // 腮红：每颊一个柔边圆
        if (pBlush > 0.001f) {
            // The blush radius is 17% of the face box width, with a floor of 6. A box 200 wide
            // gives 34.
            val r = (mk.box.width() * 0.17f).coerceAtLeast(6f)
            for (c in mk.cheeks) {
                if (softCircle(px, w, h, c.x, c.y, r, blushColor, pBlush)) changed = true
            }
        }
        // 眼影：以眼睛上方为中心的柔和椭圆
        if (pS > 0.001f) {
            for (e in mk.eyes) {
                // The raw eye center is passed because softEyelid itself shifts its ellipse 0.35
                // radius upward.
                val r = e.radius
                if (softEyelid(px, w, h, e.center.x, e.center.y, r, shadowColor, pS)) changed = true
            }
        }
        // 修容：两颊外侧 + 鼻梁两侧的暗色软团，使用固定的暖暗色，与唇色无关。
        if (pC > 0.001f) {
            // The face box width is the scale for all contour blobs. With width 200, each cheek
            // blob moves 26 px outward and 4 px down, with radius 26 and opacity up to 0.26.
            val cr = mk.box.width()
            val cx = mk.box.exactCenterX()
            for (ch in mk.cheeks) {
                // 外侧 x：从每颊背离脸部中线偏移（稍微）
                val dx = if (ch.x < cx) -1f else 1f
                if (softCircle(px, w, h, ch.x + dx * cr * 0.13f, ch.y + cr * 0.02f,
                               cr * 0.13f, 0xFF58402F.toInt(), pC * 0.26f)) changed = true
            }
            // Nose blobs appear only when a nose point exists. With width 200 they sit 9 px either
            // side and 4 px above it, with radius 12.
            mk.nose?.let { n ->
                for (sgn in intArrayOf(-1, 1)) {
                    if (softCircle(px, w, h, n.x + sgn * cr * 0.045f, n.y - cr * 0.02f,
                                   cr * 0.06f, 0xFF58402F.toInt(), pC * 0.20f)) changed = true
                }
            }
        }
        // 卧蚕：主眼下方一条短宽的淡粉/淡珊瑚色横段
        if (pA > 0.001f) {
            for (e in mk.eyes) {
                val r = e.radius
                // The aegyo patch is centered 0.85 eye radius below the eye, 0.95 radius wide, and
                // flattened to 30% of that height.
                if (softCircle(px, w, h, e.center.x, e.center.y + r * 0.85f, r * 0.95f,
                               0xFFFFEDE2.toInt(), pA * 0.30f, ry = 0.30f)) changed = true
            }
        }
        // 睫毛：沿眼睛上方的弧线点出深色小圆点
        if (pL > 0.001f) {
            for (e in mk.eyes) {
                if (drawLash(px, w, h, e.center.x, e.center.y, e.radius, 0xFF2B211C.toInt(), pL)) changed = true
            }
        }
        // 眼线：有眼线折线时沿折线绘制，否则退回到眼睛上方的对称弧线。
        if (pE > 0.001f) {
            // The largest eye radius sets eyeliner size for every line of this mark. Without eyes
            // it falls back to 5% of the box width.
            val er = mk.eyes.maxByOrNull { it.radius }?.radius ?: (mk.box.width() * 0.05f)
            if (mk.eyeLines.isNotEmpty()) {
                for (ln in mk.eyeLines) {
                    if (drawEyeliner(px, w, h, ln, mk.box.exactCenterX(), er, 0xFF241A16.toInt(), pE)) changed = true
                }
            } else {
                for (e in mk.eyes) {
                    if (drawEyelinerArc(px, w, h, e.center.x, e.center.y, e.radius, 0xFF241A16.toInt(), pE)) changed = true
                }
            }
        }
    }
    // If no helper reported drawing, the caller gets src itself.
    if (!changed) return src
    // The result is always a fresh ARGB_8888 bitmap, and src is left untouched.
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    out.setPixels(px, 0, w, 0, 0, w, h); return out
}

/** 沿眼睑线折线绘制眼线。按地标半径缩放粗细；末端向外延伸出眼尾。 */
private fun drawEyeliner(
    px: IntArray, w: Int, h: Int, pts: List<PointF>,
    faceCx: Float, er: Float, color: Int, p: Float,
): Boolean {
    // At least one segment and a radius of 3 or more are required.
    if (pts.size < 2 || er < 3f || p <= 0.001f) return false
    // 沿线的印章间距 —— 约 0.11ER，保持连续笔触
    val spacing = (er * 0.11f).coerceAtLeast(1.2f)
    var changed = false
    for (i in 1 until pts.size) {
        val a = pts[i - 1]; val b = pts[i]
        val dx = b.x - a.x; val dy = b.y - a.y
        val len = kotlin.math.sqrt(dx * dx + dy * dy)
        // Each segment is split into 1..96 steps with stamps at both ends. A length of 22 at
        // spacing 2.2 gives 11 stamps, and shared vertices are stamped twice.
        val n = (len / spacing).toInt().coerceIn(1, 96)
        for (k in 0..n) {
            val t = k.toFloat() / n
            val cx = a.x + dx * t; val cy = a.y + dy * t
            // 印章半径为 spacing（至少 softCircle 的 2 像素），强度 p × 0.72，重叠处累积
            if (softCircle(px, w, h, cx, cy, spacing.coerceAtLeast(2f), color, p * 0.72f, 0.80f)) changed = true
        }
    }
    // 眼尾：离脸部中线更远的端点向外、略向上延伸
    val outer = if (kotlin.math.abs(pts.first().x - faceCx) > kotlin.math.abs(pts.last().x - faceCx))
        pts.first() else pts.last()
    val dir = if (outer.x < faceCx) -1f else 1f
    // The tail runs half of er outward and rises 0.32 of that. Its four stamps shrink from 0.875
    // to 0.5 of spacing, but not below softCircle's 2 pixels.
    val tail = er * 0.50f
    for (j in 1..4) {
        val t = j / 4f
        val tx = outer.x + dir * tail * t; val ty = outer.y - tail * 0.32f * t
        if (softCircle(px, w, h, tx, ty, (spacing * (1f - t * 0.5f)).coerceAtLeast(2f), color, p * 0.55f, 0.80f)) changed = true
    }
    return changed
}

/** 没有眼线折线时的回退：沿眼睛上方的对称弧线绘制。 */
private fun drawEyelinerArc(
    px: IntArray, w: Int, h: Int, cx: Float, cy: Float, er: Float, color: Int, p: Float,
): Boolean {
    if (er < 3f || p <= 0.001f) return false
    // The arc spans ±1.05 er horizontally and peaks 0.72 er above the eye center, tracing the top
    // half of an ellipse.
    val half = er * 1.05f; val arch = er * 0.72f
    // Roughly one stamp per pixel of width, at least 4. For example, er 10 gives n = 21.
    val n = (half * 2f).toInt().coerceAtLeast(4)
    val spacing = (er * 0.11f).coerceAtLeast(1.2f)
    var changed = false
    for (k in 0..n) {
        // t runs from -1 to 1, so the first and last stamps sit on the eye's center line.
        val t = k.toFloat() / n * 2f - 1f
        val bx = cx + t * half
        val by = cy - kotlin.math.sqrt((1f - t * t).coerceAtLeast(0f)) * arch
        if (softCircle(px, w, h, bx, by, spacing.coerceAtLeast(2f), color, p * 0.72f, 0.80f)) changed = true
    }
    return changed
}

/** 沿眼睛上方的弧线点出一串扁平小圆点，模拟睫毛。 */
private fun drawLash(
    px: IntArray, w: Int, h: Int, cx: Float, cy: Float, er: Float, color: Int, p: Float,
): Boolean {
    if (er < 3f || p <= 0.001f) return false
    val half = er * 1.05f
    val arch = er * 0.72f
    // At least 3 steps, which means at least 4 dots.
    val n = (half * 2f).toInt().coerceAtLeast(3)
    for (k in 0..n) {
        val t = k.toFloat() / n * 2f - 1f   // -1 → 1 横跨眼睛
        val bx = cx + t * half
        // 弧线最高点在眼睛中心上方 arch 处
        val by = cy - kotlin.math.sqrt((1f - t * t).coerceAtLeast(0f)) * arch
        // 扁平小印章 → 柔边笔触
        softCircle(px, w, h, bx, by, er * (0.10f + p * 0.06f), color, p * 0.65f, ry = 0.55f)
    }
    // Returns true once the guard passes, whatever the stamps did.
    return true
}

/**
 * 在眼睛上方绘制宽而柔和的椭圆阴影：中心最浓，向边缘淡出，
 * 底部截断以保持下睑清晰。
 */
private fun softEyelid(
    px: IntArray, w: Int, h: Int, eyeCx: Float, eyeCy: Float, eyeR: Float, color: Int, p: Float,
): Boolean {
    if (eyeR < 2f || p <= 0.001f) return false
    // The ellipse is 1.8 eye radii wide and 1.2 tall.
    val rx = eyeR * 1.8f; val ry = eyeR * 1.2f
    // 中心在眼睛中心上方约 0.35ER → 柔软眼窝/睑窝
    val ccx = eyeCx; val ccy = eyeCy - eyeR * 0.35f
    val x0 = (ccx - rx).toInt().coerceIn(0, w - 1); val x1 = (ccx + rx).toInt().coerceIn(0, w - 1)
    val y0 = (ccy - ry).toInt().coerceIn(0, h - 1)
    // The box stops 0.75 ry below center, but the row cut below stops earlier. It ends at 0.55 ×
    // 1.2 − 0.35 = 0.31 eye radius below the eye center.
    val y1 = (ccy + ry * 0.75f).toInt().coerceIn(0, h - 1)  // 向下只延伸 0.75 倍纵半径
    if (x1 - x0 < 2 || y1 - y0 < 2) return false
    val cr = (color shr 16) and 0xFF; val cg = (color shr 8) and 0xFF; val cb = color and 0xFF
    for (y in y0..y1) {
        val ty = (y - ccy) / ry
        if (ty > 0.55f) continue  // 截断底部
        val rowOff = y * w
        for (x in x0..x1) {
            val tx = (x - ccx) / rx
            val d = kotlin.math.sqrt(tx * tx + ty * ty)
            if (d >= 1f) continue
            val t = 1f - d
            // Opacity falls off quadratically. For example, halfway out with p 0.4 gives 0.25 ×
            // 0.4 = 0.1.
            val a = t * t * p
            if (a <= 0.002f) continue
            blendTowards(px, rowOff + x, cr, cg, cb, a)
        }
    }
    return true
}

/** 把多边形画成抗锯齿掩码，再按掩码 alpha 向目标色混合。 */
private fun fillPolygon(
    px: IntArray, w: Int, h: Int, pts: List<PointF>, color: Int, p: Float,
): Boolean {
    if (p <= 0.001f || pts.size < 3) return false
    var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
    var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    for (pr in pts) {
        if (pr.x < minX) minX = pr.x; if (pr.x > maxX) maxX = pr.x
        if (pr.y < minY) minY = pr.y; if (pr.y > maxY) maxY = pr.y
    }
    // Infinite or NaN coordinates would break the floor/round conversions below.
    if (minX.isInfinite() || minX.isNaN() || minY.isInfinite() || minY.isNaN()) return false
    if (maxX - minX < 2f || maxY - minY < 2f) return false
    // The box is padded by 1 px so anti-aliased edge pixels fit, and is clamped to the image.
    val x0 = (floor(minX).toInt() - 1).coerceIn(0, w - 1)
    val y0 = (floor(minY).toInt() - 1).coerceIn(0, h - 1)
    val x1 = (maxX.roundToInt() + 1).coerceIn(0, w - 1)
    val y1 = (maxY.roundToInt() + 1).coerceIn(0, h - 1)
    val bw = x1 - x0 + 1; val bh = y1 - y0 + 1
    if (bw < 2 || bh < 2) return false

    // 画多边形 → 掩码位图，然后用 alpha
    val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val path = Path()
    path.moveTo(pts[0].x - x0, pts[0].y - y0)
    for (i in 1 until pts.size) path.lineTo(pts[i].x - x0, pts[i].y - y0)
    path.close()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = 0xFFFFFFFF.toInt() }
    c.drawPath(path, paint)
    val mask = IntArray(bw * bh)
    bmp.getPixels(mask, 0, bw, 0, 0, bw, bh)
    // Only the alpha channel of the mask is needed after this point.
    bmp.recycle()

    val cr = (color shr 16) and 0xFF; val cg = (color shr 8) and 0xFF; val cb = color and 0xFF
    for (my in 0 until bh) {
        val gy = y0 + my; val rowOff = gy * w
        val mrow = my * bw
        for (mx in 0 until bw) {
            // Coverage (0..1) times p gives the blend amount. A half-covered edge pixel at lip
            // opacity 0.55 blends about 0.275.
            val mA = (mask[mrow + mx] ushr 24) / 255f
            if (mA <= 0.004f) continue
            blendTowards(px, rowOff + x0 + mx, cr, cg, cb, mA * p)
        }
    }
    return true
}

/**
 * Stamps an axis-aligned ellipse with a quadratic falloff from center to edge. It returns true
 * whenever its clamped box is large enough, even if no pixel passes the threshold.
 */
private fun softCircle(
    px: IntArray, w: Int, h: Int, cx: Float, cy: Float, r: Float, color: Int, p: Float,
    ry: Float = 1f,   // 垂直半径相对 r 的比例
): Boolean {
    if (r < 2f || p <= 0.001f) return false
    val rX = r
    // The ratio is clamped to 0.05..1, so the stamp is never taller than wide.
    val rY = r * ry.coerceIn(0.05f, 1f)
    val x0 = (cx - rX).toInt().coerceIn(0, w - 1); val x1 = (cx + rX).toInt().coerceIn(0, w - 1)
    val y0 = (cy - rY).toInt().coerceIn(0, h - 1); val y1 = (cy + rY).toInt().coerceIn(0, h - 1)
    // Stamps whose clamped box spans under 3 pixels, such as ones mostly off the image, are
    // skipped.
    if (x1 - x0 < 2 || y1 - y0 < 2) return false
    val cr = (color shr 16) and 0xFF; val cg = (color shr 8) and 0xFF; val cb = color and 0xFF
    for (y in y0..y1) {
        val ny = (y - cy) / rY
        val rowOff = y * w
        for (x in x0..x1) {
            val nx = (x - cx) / rX
            val d = kotlin.math.sqrt(nx * nx + ny * ny)
            if (d >= 1f) continue
            // For example, at d 0.2 with p 0.3, a = 0.64 × 0.3 = 0.192.
            val t = 1f - d; val a = t * t * p
            if (a <= 0.002f) continue
            blendTowards(px, rowOff + x, cr, cg, cb, a)
        }
    }
    return true
}

/**
 * Linearly interpolates each color channel toward the target. For example, red 200 toward 100 at a
 * 0.25 becomes 175.
 */
private fun blendTowards(px: IntArray, i: Int, tr: Int, tg: Int, tb: Int, a: Float) {
    if (a <= 0.002f) return
    val c = px[i]
    val r = (c ushr 16) and 0xFF; val g = (c ushr 8) and 0xFF; val b = c and 0xFF
    val nr = (r + (tr - r) * a).roundToInt().coerceIn(0, 255)
    val ng = (g + (tg - g) * a).roundToInt().coerceIn(0, 255)
    val nb = (b + (tb - b) * a).roundToInt().coerceIn(0, 255)
    // The original alpha byte is kept, and only the RGB bytes are replaced.
    px[i] = (c and 0xFF000000.toInt()) or (nr shl 16) or (ng shl 8) or nb
}
