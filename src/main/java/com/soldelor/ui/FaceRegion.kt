/*
 * Holds one face-detection result: a low-resolution row-major probability mask plus face boxes,
 * skin colour, luma and per-face landmark marks. Callers query the mask in preview coordinates,
 * through at for smooth bilinear values or atNearest for a single cell, both scaling by the ratio
 * of mask size to the given width and height.
 */
package com.soldelor.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 人脸检测结果：低分辨率掩膜 + 人脸框与五官信息。
 *
 * @param maskW 掩膜列数
 * @param maskH 掩膜行数
 * @param mask 行主序像素概率
 * @param boxes 检测到的人脸框
 * @param faceLuma 本帧人脸亮度
 * @param eyes 最大人脸的双眼（检测帧像素坐标 + 半径）
 * @param mouthCenter 最大人脸的嘴（检测帧像素坐标）
 * @param mouthRadius 嘴部半径（检测帧像素单位）
 */
class FaceRegion(
    val maskW: Int,
    val maskH: Int,
    private val mask: FloatArray,
    val boxes: List<Rect>,
    val faceLuma: Float,
    val skinR: Int, val skinG: Int, val skinB: Int,   // 最大人脸肤色平均 RGB
    val sampleCount: Int,
    val eyes: List<EyeMark> = emptyList(),         // 最大人脸双眼（检测帧像素坐标）
    val mouthCenter: PointF? = null,               // 最大人脸嘴部中心（检测帧像素坐标）
    val mouthRadius: Float = 0f,                   // 嘴部半径（检测帧像素单位）
    val marks: List<FaceMarks> = emptyList(),      // 逐张人脸五官（478 点）
) {
    val faceCount get() = boxes.size
    val hasFace get() = boxes.isNotEmpty()

    /**
     * 预览坐标 → 双线性掩膜概率。掩膜为空时返回 0，越界坐标夹到掩膜边缘。
     */
    fun at(x: Int, y: Int, w: Int, h: Int): Float {
        if (maskW <= 0 || maskH <= 0) return 0f
        // 缩放到掩膜连续坐标，像素中心对齐
        val fx = (x + 0.5f) * maskW / w - 0.5f
        val fy = (y + 0.5f) * maskH / h - 0.5f
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        val tx = fx - x0
        val ty = fy - y0
        val x00 = x0.coerceIn(0, maskW - 1)
        val x11 = (x0 + 1).coerceIn(0, maskW - 1)
        val y00 = y0.coerceIn(0, maskH - 1)
        val y11 = (y0 + 1).coerceIn(0, maskH - 1)
        val v0 = mask[y00 * maskW + x00]
        val v1 = mask[y00 * maskW + x11]
        val v2 = mask[y11 * maskW + x00]
        val v3 = mask[y11 * maskW + x11]
        // Blend horizontally along both rows first, then vertically by ty.
        val top = v0 + (v1 - v0) * tx
        val bot = v2 + (v3 - v2) * tx
        return top + (bot - top) * ty
    }

    /** 最近邻采样掩膜概率。 */
    fun atNearest(x: Int, y: Int, w: Int, h: Int): Float {
        if (maskW <= 0 || maskH <= 0) return 0f
        // The Long multiplication keeps x*maskW from overflowing Int before the division.
        val xi = (x.toLong() * maskW / w).toInt().coerceIn(0, maskW - 1)
        val yi = (y.toLong() * maskH / h).toInt().coerceIn(0, maskH - 1)
        return mask[yi * maskW + xi]
    }
}

/*
 * Finds faces in a still image or a raw RGB frame and summarizes them as a FaceRegion. Both entry
 * points shrink the input so its long side is at most 960 px and pack it as ARGB pixels. They run
 * one shared MediaPipe landmarker under a lock, then pass the landmarks and the shrunken pixels to
 * buildRegion. buildRegion maps the landmarks back to full-size coordinates and derives face
 * boxes, a coarse soft face mask, skin colour averages, eyes, mouth and per-face marks.
 * drawFaceDebug paints the boxes and mask onto a copy of an image.
 */

/** 检测输入的长边上限（像素）。 */
private const val DETECT_SIDE = 960f
/**
 * Every detect call goes through this lock, because all callers share the one landmarker engine.
 */
private val detectLock = Any()

/**
 * MediaPipe Face Landmarker（CPU + IMAGE 模式，最多 10 张脸）的懒加载单例，全局共用一个引擎。
 * 模型取自 assets 中的 face_landmarker.task。所有检测调用经 [detectLock] 串行化。
 */
private val faceLandmarker: FaceLandmarker by lazy {
    // appContext must be set before the first detection; otherwise error() throws. Kotlin's lazy
    // does not cache a failed initializer, so the next call retries the setup, and the analyze
    // functions treat the throw as finding no face.
    val context = FaceDetectionContext.appContext
        ?: error("人脸检测上下文未初始化")
    FaceLandmarker.createFromOptions(
        context,
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("face_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build()
            )
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(10)
            .setMinFaceDetectionConfidence(0.3f)
            .setMinFacePresenceConfidence(0.3f)
            .setMinTrackingConfidence(0.3f)
            .setOutputFaceBlendshapes(false)
            .setOutputFacialTransformationMatrixes(false)
            .build()
    )
}

/** 在 [bmp] 上同步跑一次人脸检测，返回每张脸的归一化关键点（无脸返回空列表）。 */
private fun detectLandmarksBlocking(bmp: Bitmap): List<List<NormalizedLandmark>> = synchronized(detectLock) {
    // The MPImage wraps the bitmap only for this call and is closed in finally, even when detect
    // throws.
    val image: MPImage = BitmapImageBuilder(bmp).build()
    try {
        faceLandmarker.detect(image).faceLandmarks()
    } finally {
        image.close()
    }
}

/**
 * 从 Bitmap 生成「人脸区域」[FaceRegion]：先缩到长边不超过 [DETECT_SIDE]，
 * 调 MediaPipe Face Landmarker 检测关键点，再交给 [buildRegion]。
 * 图已回收、人脸过小（宽或高 <48px）或未检到人脸时返回 null；检测出错按未检到处理。
 */
fun analyzeFaceRegion(src: Bitmap): FaceRegion? {
    // A recycled bitmap can't be read, so it gives null before any work.
    if (src.isRecycled) return null
    val w = src.width
    val h = src.height
    if (w < 48 || h < 48) return null

    // The factor is capped at 1, so images are only ever shrunk. For example, 4000×3000 gives
    // scale 0.24 and 960×720, while 800×600 stays at scale 1.
    val scale = minOf(1f, DETECT_SIDE / maxOf(w, h))
    val tw = max(1, (w * scale).roundToInt())
    val th = max(1, (h * scale).roundToInt())
    val scaled = if (tw == w && th == h) src else Bitmap.createScaledBitmap(src, tw, th, true)
    // px is kept after detection: buildRegion samples skin colour from these detection-size
    // pixels.
    val px = IntArray(tw * th)
    scaled.getPixels(px, 0, tw, 0, 0, tw, th)
    if (scaled !== src) scaled.recycle()
    // Detection runs on a fresh ARGB_8888 copy built from px, so the model sees the same pixels
    // that are later sampled for skin, whatever the source config.
    val detectBmp = Bitmap.createBitmap(px, tw, th, Bitmap.Config.ARGB_8888)
    // Any detector failure, including a failed engine setup, becomes an empty list, and
    // buildRegion turns that into null.
    val faces = runCatching { detectLandmarksBlocking(detectBmp) }.getOrElse { emptyList() }
    if (!detectBmp.isRecycled) detectBmp.recycle()

    return buildRegion(faces, w, h, px, tw, th)
}

/**
 * 从一帧交错 RGB888 数据（[rgb] 为 width×height×3 字节）生成「人脸区域」[FaceRegion]。
 * 先最近邻下采样到长边不超过 [DETECT_SIDE] 再检测，其余流程与 [analyzeFaceRegion] 相同（共用 [buildRegion]）。
 * 尺寸过小或数据不足时返回 null。
 */
fun analyzeFaceRegionRgb(rgb: ByteArray, width: Int, height: Int): FaceRegion? {
    if (width < 48 || height < 48) return null
    // A short buffer gives null instead of indexing past its end.
    if (rgb.size < width * height * 3) return null

    val scale = minOf(1f, DETECT_SIDE / maxOf(width, height))
    val tw = max(1, (width * scale).roundToInt())
    val th = max(1, (height * scale).roundToInt())
    // 按目标像素中心最近邻采样，把 (width, height) 的帧缩到 (tw, th)。
    val px = IntArray(tw * th)
    for (y in 0 until th) {
        // Each output row reads the source row under its centre. For example, height 1080 and th
        // 720 give y=0 → 0.75 → row 0 and y=1 → 2.25 → row 2. The min keeps the last row in range.
        val rowBase = min(height - 1, ((y + 0.5f) * height / th).toInt()) * width * 3
        val rowOut = y * tw
        for (x in 0 until tw) {
            val si = rowBase + min(width - 1, ((x + 0.5f) * width / tw).toInt()) * 3
            val r = rgb[si].toInt() and 0xFF
            val g = rgb[si + 1].toInt() and 0xFF
            val b = rgb[si + 2].toInt() and 0xFF
            // Opaque alpha is forced, and the bytes are packed as ARGB so they match the getPixels
            // layout used by analyzeFaceRegion.
            px[rowOut + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
    val detectBmp = Bitmap.createBitmap(px, tw, th, Bitmap.Config.ARGB_8888)
    val faces = runCatching { detectLandmarksBlocking(detectBmp) }.getOrElse { emptyList() }
    if (!detectBmp.isRecycled) detectBmp.recycle()

    return buildRegion(faces, width, height, px, tw, th)
}

/** 依据索引从关键点列表中取点（越界忽略）。 */
private fun pointsAt(pts: List<PointF>, indices: IntArray): List<PointF> =
    indices.asList().mapNotNull { pts.getOrNull(it) }

/** 点集的轴对齐包围框（空集返回空 [Rect]）。 */
private fun rectOf(pts: List<PointF>): Rect {
    if (pts.isEmpty()) return Rect()
    var minX = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    for (p in pts) {
        if (p.x < minX) minX = p.x
        if (p.x > maxX) maxX = p.x
        if (p.y < minY) minY = p.y
        if (p.y > maxY) maxY = p.y
    }
    // Adding 1 before truncating makes the right and bottom edges include the extreme points. For
    // example, x from 10.2 to 20.7 gives left 10 and right 21.
    return Rect(minX.toInt(), minY.toInt(), (maxX + 1f).toInt(), (maxY + 1f).toInt())
}

/** 两点欧氏距离。 */
private fun distance(a: PointF, b: PointF): Float =
    sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y))

/**
 * 由多张脸的归一化关键点构建 [FaceRegion]：
 *  - boxes：各张脸面部轮廓（FACE_OVAL）的包围框，按面积从大到小存放；
 *  - 人脸网格掩码：网格约为原图 1/16 分辨率，每格取到各脸椭圆的径向软权重最大值；
 *  - 肤色：在各脸框中心区域按 skinWeight 加权采样，得出亮度与 R/G/B 均值；
 *  - 眼睛、嘴巴以及各脸的化妆关键点（[FaceMarks]）。
 * @param origW/origH 用于把归一化关键点映射回原图坐标。
 */
private fun buildRegion(
    faces: List<List<NormalizedLandmark>>,
    origW: Int,
    origH: Int,
    rgba: IntArray,
    rw: Int,
    rh: Int,
): FaceRegion? {
    // No faces means no region, which is also the result after a detector error.
    if (faces.isEmpty()) return null
    // X/Y 各自按自身宽/高缩放（原图与检测图之比）。
    val scaleX = origW.toFloat() / rw
    val scaleY = origH.toFloat() / rh
    // Normalized landmarks are scaled by the original size, so all boxes and marks are in
    // source-image pixels, not detection pixels.
    val perFace = faces.map { lm -> lm.map { PointF(it.x() * origW, it.y() * origH) } }
    // 人脸形状仅用面部轮廓 FACE_OVAL，不含眉/眼/唇。
    val outlines = perFace.map { pts ->
        val oval = pointsAt(pts, FaceLandmarkIndices.FACE_OVAL)
        // Fewer than 8 usable oval points means the box is taken from every landmark of that face
        // instead.
        if (oval.size >= 8) oval else pts  // 面部轮廓不可用时退化为全部网格点
    }
    val rects = outlines.map { rectOf(it) }
    // boxes is a sorted copy for callers and the mask; rects keeps detector order so that
    // rects[i], areas[i] and perFace[i] refer to the same face.
    val boxes = rects.sortedByDescending { it.width().toLong() * it.height() }
    // 包围框在原图坐标，肤色采样在检测坐标系，故反缩放。
    val boxesDet = rects.map { r ->
        Rect(
            (r.left / scaleX).roundToInt(), (r.top / scaleY).roundToInt(),
            (r.right / scaleX).roundToInt(), (r.bottom / scaleY).roundToInt(),
        )
    }

    // --- 人脸网格掩码：椭圆半轴取框宽 0.62、框高 0.78，按径向距离换成 0..1 的软权重。
    val maskW = max(1, origW / 16)
    val maskH = max(1, origH / 16)
    val faceMask = FloatArray(maskW * maskH)
    val sW = origW.toFloat()
    val sH = origH.toFloat()
    for (gy in 0 until maskH) {
        val sy = (gy + 0.5f) * sH / maskH
        val row = gy * maskW
        for (gx in 0 until maskW) {
            val sx = (gx + 0.5f) * sW / maskW
            var credit = 0f  // 该点被多张脸覆盖时取最大值
            for (box in boxes) {
                val rx = max(1f, box.width() * 0.62f)
                val ry = max(1f, box.height() * 0.78f)
                val dx = (sx - box.exactCenterX()) / rx
                val dy = (sy - box.exactCenterY()) / ry
                val radial = sqrt(dx * dx + dy * dy)
                // The weight is 1 up to radial 0.76 and 0 from 1.08, linear between. For example,
                // radial 0.92 gives 0.5. Because of the 0.62 and 0.78 semi-axes, full weight
                // reaches a little beyond the box.
                val c = ((1.08f - radial) / 0.32f).coerceIn(0f, 1f)
                if (c > credit) credit = c
            }
            faceMask[row + gx] = credit
        }
    }
    // --- 肤色：每张脸只采样框中心约 60%×60% 的区域，skinWeight > 0.35 的像素才计入。
    //     亮度（BT.601 Y）按 skinWeight 与脸面积加权，R/G/B 仅按 skinWeight 累加。
    var lumaSum = 0.0
    var rSum = 0.0
    var gSum = 0.0
    var bSum = 0.0
    var weightSum = 0.0
    var skinSamples = 0
    for (box in boxesDet) {
        val hw = box.width() * 0.30f
        val hh = box.height() * 0.30f
        val cx = box.exactCenterX()
        val cy = box.exactCenterY()
        // Sample bounds are clamped into the detection image, and a window that collapses after
        // clamping is skipped.
        val x0 = (cx - hw).toInt().coerceIn(0, rw - 1)
        val x1 = (cx + hw).toInt().coerceIn(0, rw - 1)
        val y0 = (cy - hh).toInt().coerceIn(0, rh - 1)
        val y1 = (cy + hh).toInt().coerceIn(0, rh - 1)
        if (x1 <= x0 || y1 <= y0) continue
        val faceArea = box.width().toDouble() * box.height().toDouble()
        var py = y0
        while (py <= y1) {
            val rowBase = py * rw
            var px = x0
            while (px <= x1) {
                val p = rgba[rowBase + px]
                val r = (p ushr 16) and 0xFF
                val g = (p ushr 8) and 0xFF
                val b = p and 0xFF
                val w = skinWeight(r, g, b)
                if (w > 0.35f) {
                    // Luma is weighted by face area so that larger faces dominate the brightness.
                    // The channel sums carry only the skin weight and are later divided by the
                    // sample count, not by weightSum.
                    lumaSum += (0.299f * r + 0.587f * g + 0.114f * b) * w * faceArea
                    weightSum += w * faceArea
                    rSum += r * w
                    gSum += g * w
                    bSum += b * w
                    skinSamples++
                }
                px++
            }
            py++
        }
    }
    // A result of -1 marks that no usable skin weight was found, since the real value always lies
    // in 0..255.
    val lumaFraction = if (weightSum > 1.0) (lumaSum / weightSum).toFloat() else -1f
    val hasSkin = skinSamples > 0 && weightSum > 1.0

    // --- 关键点：只处理面积不小于最大脸 25% 的脸；嘴巴只取最大那张脸。
    val areas = rects.map { it.width().toLong() * it.height() }
    val maxArea = areas.maxOrNull() ?: 0L
    // Integer percent of the largest area. For example, a largest area of 10000 gives a minimum of
    // 2500, so smaller background faces get no eyes or marks.
    val minArea = 25L * maxArea / 100L
    // indexOf picks the first face with the largest area, so a tie goes to the earlier detection.
    val mainIndex = areas.indexOf(maxArea)
    val eyes = ArrayList<EyeMark>(4)
    val marks = ArrayList<FaceMarks>(faces.size)
    var mouthCenter: PointF? = null
    var mouthRadius = 0f
    for (i in perFace.indices) {
        if (areas[i] < minArea) continue
        val pts = perFace[i]
        val rect = rects[i]
        val eyeContours = listOf(
            pointsAt(pts, FaceLandmarkIndices.EYE_A),
            pointsAt(pts, FaceLandmarkIndices.EYE_B),
        )
        val faceEyes = ArrayList<EyeMark>(2)
        val lids = ArrayList<List<PointF>>(2)
        for (k in eyeContours.indices) {
            val contour = eyeContours[k]
            // Eye contours with fewer than 6 points are skipped, so a face can contribute 0, 1 or
            // 2 eyes.
            if (contour.size < 6) continue
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var minX = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (p in contour) {
                minX = min(minX, p.x)
                maxX = max(maxX, p.x)
                minY = min(minY, p.y)
                maxY = max(maxY, p.y)
            }
            val rx = (maxX - minX) * 0.5f
            val ry = (maxY - minY) * 0.5f
            // 中心优先用虹膜中心点（468/473），缺失时用轮廓包围框中心。
            val center = pts.getOrNull(if (k == 0) FaceLandmarkIndices.IRIS_A else FaceLandmarkIndices.IRIS_B)
                ?: PointF((minX + maxX) * 0.5f, (minY + maxY) * 0.5f)
            // The radius is the smaller of the half-width and 1.5× the half-height, then kept
            // within 4 px and 9% of the face box width.
            val radius = min(rx, 1.5f * ry).coerceAtLeast(4f).coerceAtMost(rect.width() * 0.09f)
            faceEyes.add(EyeMark(center, radius))
            // 上眼睑：不低于中心的轮廓点，按 x 排序。
            val upper = contour.filter { it.y <= center.y }.sortedBy { it.x }
            if (upper.size >= 3) lids.add(upper)
        }
        val sortedEyes = faceEyes.sortedBy { it.center.x }
        eyes.addAll(sortedEyes)
        // Lids are ordered left to right by their mean x, separately from the eyes, so the two
        // lists can differ in length.
        val sortedLids = lids.sortedBy { lid -> lid.map { it.x }.average() }
        // Mouth corners, taken from indices 61 and 291, are read only for the main face; other
        // faces get an empty mouthCorners list.
        val mouthLeft = if (i == mainIndex) pts.getOrNull(FaceLandmarkIndices.MOUTH_L) else null
        val mouthRight = if (i == mainIndex) pts.getOrNull(FaceLandmarkIndices.MOUTH_R) else null
        if (mouthLeft != null && mouthRight != null) {
            // 嘴中心：两嘴角中点，纵向优先用上下唇中点（13/14）。
            val upperLip = pts.getOrNull(FaceLandmarkIndices.LIP_TOP)
            val lowerLip = pts.getOrNull(FaceLandmarkIndices.LIP_BOTTOM)
            val centerY = (if (upperLip != null && lowerLip != null) upperLip.y + lowerLip.y
            else mouthLeft.y + mouthRight.y) * 0.5f
            mouthCenter = PointF((mouthLeft.x + mouthRight.x) * 0.5f, centerY)
            val half = distance(mouthLeft, mouthRight) * 0.5f
            // The radius is capped at 35% of the face width and set only when it grows, so it
            // stays 0 when no mouth corners exist.
            if (half > mouthRadius && rect.width() > 0) {
                mouthRadius = half.coerceAtMost(rect.width() * 0.35f)
            }
        }
        val lip = pointsAt(pts, FaceLandmarkIndices.LIP)
        val brows = listOf(
            pointsAt(pts, FaceLandmarkIndices.BROW_A),
            pointsAt(pts, FaceLandmarkIndices.BROW_B),
        ).filter { it.size >= 3 }
        // Missing indices are dropped, so cheeks may hold fewer than two points.
        val cheeks = listOfNotNull(pts.getOrNull(FaceLandmarkIndices.CHEEK_A), pts.getOrNull(FaceLandmarkIndices.CHEEK_B))
        val mouthCorners = listOfNotNull(mouthLeft, mouthRight)
        marks.add(
            FaceMarks(
                outlines[i], lip, brows, sortedEyes, sortedLids, cheeks,
                pts.getOrNull(FaceLandmarkIndices.NOSE_BASE), mouthCorners, pts.getOrNull(FaceLandmarkIndices.CHIN), pts.getOrNull(FaceLandmarkIndices.FOREHEAD), rect,
            )
        )
    }

    return FaceRegion(
        maskW,
        maskH,
        faceMask,
        boxes,
        lumaFraction,
        channelAverage(skinSamples, rSum),
        channelAverage(skinSamples, gSum),
        channelAverage(skinSamples, bSum),
        if (hasSkin) skinSamples else 0,
        eyes,
        mouthCenter,
        mouthRadius,
        marks,
    )
}

/**
 * Gives -1 when there are no samples, and otherwise the rounded per-sample mean clamped to 0..255.
 */
private fun channelAverage(samples: Int, sum: Double): Int =
    if (samples > 0) (sum / samples).roundToInt().coerceIn(0, 255) else -1

/**
 * 在 [src] 上画调试可视化：绿框=人脸轮廓包围框，并把 [region] 的人脸网格掩码高亮为半透明
 * 红色（人脸区域被粒子化的范围）。
 */
fun drawFaceDebug(src: Bitmap, region: FaceRegion?): Bitmap {
    // Drawing goes onto a mutable ARGB_8888 copy; src is never modified.
    val out = src.copy(Bitmap.Config.ARGB_8888, true)
    val w = out.width
    val h = out.height
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke scales with width but is at least 2 px. For example, 1600 px wide gives 4 px.
        strokeWidth = max(2f, w / 400f)
        color = Color.argb(200, 0, 255, 120)
    }
    region?.boxes?.forEach { canvas.drawRect(it, paint) }
    // 人脸网格掩码 -> 原图坐标（按栅格块映射）并高亮为半透明红色（即被粒子化的区域）。
    paint.style = Paint.Style.FILL
    paint.color = Color.argb(70, 255, 40, 40)
    if (region != null && region.maskW > 0 && region.maskH > 0) {
        for (gy in 0 until region.maskH) {
            val y = gy * h / region.maskH.toFloat()
            val y2 = (gy + 1) * h / region.maskH.toFloat()
            for (gx in 0 until region.maskW) {
                val x = gx * w / region.maskW.toFloat()
                // Each mask cell is read at its top-left source pixel through region.at. Cells
                // weighted 0.05 or less are left unpainted.
                val f = region.at(x.toInt(), y.toInt(), w, h)
                if (f > 0.05f) {
                    val x2 = (gx + 1) * w / region.maskW.toFloat()
                    // The fill alpha follows the mask weight. For example, f = 0.5 gives alpha 35,
                    // and a full cell gives 70.
                    paint.alpha = (70 * f).toInt().coerceIn(0, 255)
                    canvas.drawRect(x, y, x2, y2, paint)
                }
            }
        }
    }
    return out
}
