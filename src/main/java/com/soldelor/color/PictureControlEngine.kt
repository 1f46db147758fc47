/*
 * Adjusts packed float RGB images in place through a fixed chain of colour and tone steps driven
 * by a PictureControl preset. Bytes are turned into floats with fromBytes, passed to apply, and
 * turned back with toBytes. apply checks the buffer sizes and then runs, in order: selective hue,
 * hue rotation, brightness, the ToneCurve, saturation, monochrome, tone regions, split toning, and
 * three blur-based contrast passes. Every step reads and writes the same rgb array, so each later
 * step sees the earlier results. The luma and blur steps share one ScratchBuffers, so each step
 * refills luma itself before reading it.
 */
package com.soldelor.color

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 优化校准引擎：按固定次序把一组图像调整应用到打包 RGB。
 *
 * 每一步都是可独立调用的函数：曲线求值、HSL 选择饱和度、
 * 色相旋转、单色滤镜、对比区（高光/阴影/白黑场）、分离色调、清晰度（大半径）、
 * 中间调锐化（中半径）、锐度（小半径）。
 *
 * 内建风格（标准/自然/鲜艳/人像/风景/平直/单色）由上述原语合成近似，
 * 来源均标为 "estimated"。
 */
object PictureControlEngine {

    // BT.709 亮度系数
    private const val LR = 0.2126f
    /**
     * The three weights sum to 1, so a grey pixel's luma equals its channel value.
     */
    private const val LG = 0.7152f
    private const val LB = 0.0722f

    // ---- 数据类型 -------------------------------------------------------

    /** [zone] 区带内向 [hueDeg] 色相的着色，按亮度区带加权。 */
    data class GradingBand(
        val zone: GradeZone,
        val hueDeg: Float,
        /** 色度 -1..1（正值拉近目标色相，负值推移）。*/
        val chroma: Float,
        /** 亮度 -1..1（正值提亮，负值压暗）。*/
        val brightness: Float,
    )

    /**
     * widthDeg is the hue distance at which the cosine weight reaches zero; the gains multiply HSV
     * saturation and value fully at centerDeg and fade out toward that edge.
     */
    data class HueAdjust(
        val centerDeg: Float,
        val widthDeg: Float,
        val satGain: Float = 1f,
        val lumGain: Float = 1f,
    )

    /**
     * The defaults of 1, 0, null and empty lists make apply skip the matching step, so a preset
     * only pays for the adjustments it sets.
     */
    class PictureControl(
        val key: String,
        val nameZh: String,
        val nameEn: String,
        val curve: ToneCurve,
        val saturation: Float = 1f,
        val brightness: Float = 0f,
        val hueRotateDeg: Float = 0f,
        val clarity: Float = 0f,
        val sharpening: Float = 0f,
        val sharpenRadius: Int = 1,
        val monoFilter: String? = null,
        val hueAdjusts: List<HueAdjust> = emptyList(),
        // 对比区（高光/阴影/白黑场）。
        val highlights: Float = 0f,
        val shadows: Float = 0f,
        val whiteLevel: Float = 0f,
        val blackLevel: Float = 0f,
        // 中间调锐化，以中半径局部对比模拟。
        val midRangeSharpening: Float = 0f,
        val grading: List<GradingBand> = emptyList(),
        val provenance: String = "estimated",
        val notes: String = "",
    ) {
        // 返回覆写部分调节项后的副本，备注追加“已微调”。
        fun withOverrides(
            saturation: Float = this.saturation,
            brightness: Float = this.brightness,
            clarity: Float = this.clarity,
            sharpening: Float = this.sharpening,
        ): PictureControl = PictureControl(
            key, nameZh, nameEn, curve,
            saturation, brightness, hueRotateDeg, clarity, sharpening, sharpenRadius,
            monoFilter, hueAdjusts, highlights, shadows, whiteLevel, blackLevel,
            midRangeSharpening, grading, provenance, "$notes（已微调）",
        )
    }

    /**
     * 单调分段三次 Hermite 色调曲线（Fritsch-Carlson）。
     *
     * [xs] 严格递增且首尾为 0 与 1；切线在构造时一次性预计算。
     */
    class ToneCurve(val xs: FloatArray, val ys: FloatArray) {
        // 在构造时按结点预计算 Fritsch-Carlson 切线。
        private val tangents: FloatArray = computeTangents(xs, ys)

        /**
         * Kotlin runs property initialisers and init blocks in declaration order, so tangents is
         * computed before these checks run.
         */
        init {
            require(xs.size == ys.size) { "曲线 x/y 长度必须一致" }
            require(xs.size >= 2) { "曲线至少需要两个控制点" }
            require(xs.first() == 0f && xs.last() == 1f) { "曲线端点必须覆盖 0 与 1" }
            require((1 until xs.size).all { xs[it] > xs[it - 1] }) { "曲线 x 必须严格递增" }
        }

        // ---- 求值 -------------------------------------------------------

        fun apply(x: Float): Float {
            // Inputs outside [0,1] are clamped first, so the curve is flat beyond its end knots.
            val cx = x.coerceIn(0f, 1f)
            // 定位所在段（夹到末段）。
            var i = 0
            // The linear scan stops at xs.size - 2, so an input equal to 1 still lands in the last
            // segment rather than past the array.
            while (i < xs.size - 2 && cx > xs[i + 1]) i++
            val x0 = xs[i]; val x1 = xs[i + 1]
            val y0 = ys[i]; val y1 = ys[i + 1]
            val m0 = tangents[i]; val m1 = tangents[i + 1]
            val h = x1 - x0
            // The init checks require strictly increasing xs, so this guard only matters if that
            // rule is broken.
            if (h <= 0f) return y1
            // t is the position inside the segment, from 0 at x0 to 1 at x1.
            val t = (cx - x0) / h
            val t2 = t * t
            val t3 = t2 * t
            // These are the cubic Hermite basis functions: at t = 0 the result is y0, and at t = 1
            // it is y1. The slopes enter scaled by h because they are per unit x, not per unit t.
            val h00 = 2f * t3 - 3f * t2 + 1f
            val h10 = t3 - 2f * t2 + t
            val h01 = -2f * t3 + 3f * t2
            val h11 = t3 - t2
            return h00 * y0 + h10 * h * m0 + h01 * y1 + h11 * h * m1
        }

        /** 把曲线逐元素应用到 [src]（数量 [count]），写入 [out]。 */
        fun applyArray(src: FloatArray, out: FloatArray, count: Int) {
            // Both arrays must hold at least count elements; out may be the same array as src,
            // because each element is read before it is written.
            for (i in 0 until count) out[i] = apply(src[i])
        }

        private companion object {
            // Fritsch-Carlson 切线推导：内点取加权调和平均，符号变化处为 0，
            // 端点取相邻割线斜率，使曲线保持单调。
            fun computeTangents(xs: FloatArray, ys: FloatArray): FloatArray {
                // For k knots there are k - 1 segments; h holds their widths and d holds their
                // secant slopes.
                val k = xs.size
                val tangents = FloatArray(k)
                // With only two knots both end slopes equal the single secant, so the Hermite
                // curve reduces to a straight line.
                if (k == 2) {
                    val secant = (ys[1] - ys[0]) / (xs[1] - xs[0])
                    tangents[0] = secant; tangents[1] = secant
                    return tangents
                }
                val h = FloatArray(k - 1) { xs[it + 1] - xs[it] }
                val d = FloatArray(k - 1) { (ys[it + 1] - ys[it]) / h[it] }
                // The end knots take the slope of their neighbouring segment unchanged.
                tangents[0] = d[0]; tangents[k - 1] = d[k - 2]
                for (i in 1 until k - 1) {
                    // A slope of 0 is used where the neighbouring secants differ in sign or either
                    // is zero, so the curve flattens at a local peak or plateau instead of
                    // overshooting.
                    if (d[i - 1] * d[i] <= 0f) {
                        tangents[i] = 0f
                    } else {
                        // With equal spacing h, w1 and w2 both equal 3h and the tangent becomes
                        // the plain harmonic mean; for example, d = 1 and d = 3 give 2 / (1 + 1/3)
                        // = 1.5.
                        val w1 = 2f * h[i] + h[i - 1]
                        val w2 = h[i] + 2f * h[i - 1]
                        tangents[i] = (w1 + w2) / (w1 / d[i - 1] + w2 / d[i])
                    }
                }
                return tangents
            }
        }
    }

    // ---- 内建预设 -------------------------------------------------------
    // 以下为按各风格描述合成的近似色调曲线。

    fun makeContrastCurve(
        amount: Float,
        pivot: Float = 0.46f,
        shoulder: Float = 1f,
    ): ToneCurve {
        // The pivot is clamped away from 0 and 1 so that the divisions by piv and by 1 - piv stay
        // finite.
        val piv = pivot.coerceIn(0.05f, 0.95f)
        // An amount of 0.14 gives gamma 0.224, so the exponent is 1.224; at x = 0.25 with pivot
        // 0.46, y = 0.46 * 0.5435^1.224 ≈ 0.218. That is darker than the input, which steepens the
        // middle.
        val gamma = kotlin.math.abs(amount) * 1.6f
        val up = amount >= 0f
        // The curve has 17 evenly spaced knots at steps of 1/16.
        val xs = FloatArray(17) { it / 16f }
        val ys = FloatArray(17)
        for (i in 0..16) {
            val x = xs[i]
            var y: Float = if (gamma <= 0f) {
                x
            } else if (x <= piv) {
                piv * (x / piv).pow(gamma + 1f)
            } else {
                // Above the pivot the same power curve is mirrored, so the output rises faster
                // near the pivot and eases into 1, forming an S with its centre at piv.
                piv + (1f - piv) * (1f - (1f - (x - piv) / (1f - piv)).pow(gamma + 1f))
            }
            // For a negative amount, the deviation from the identity is reflected as 2x - y, which
            // flattens the midtones instead.
            if (!up) y = x - (y - x) // 反向 S 形，降低对比
            if (shoulder > 0f && x > 0.75f) { // 高光肩部压缩
                // t runs from 0 at x = 0.75 to 1 at x = 1. The blend weight t² * 0.35 * shoulder
                // pulls y toward a line of slope 0.82; at x = 1 with shoulder 1 that gives 0.65 *
                // 1 + 0.35 * 0.955 ≈ 0.964.
                val t = (x - 0.75f) / 0.25f
                val boost = t.pow(2f) * 0.35f * shoulder
                y = y * (1f - boost) + ((x - 0.75f) * 0.82f + 0.75f) * boost
            }
            ys[i] = y.coerceIn(0f, 1f)
        }
        // A running maximum removes any dip that the shoulder blend or the clamping produced, so
        // ys never decreases.
        for (i in 1..16) if (ys[i] < ys[i - 1]) ys[i] = ys[i - 1]
        // The end points are forced to 0 and 1 afterwards, so the shoulder never lowers pure
        // white.
        ys[0] = 0f; ys[16] = 1f
        return ToneCurve(xs, ys)
    }

    /**
     * linkedMapOf keeps insertion order, so listBuiltin and the error message in builtin list the
     * presets in the order they are declared here. All seven curves are built when the object is
     * first initialised.
     */
    val BUILTIN: Map<String, PictureControl> = linkedMapOf(
        "standard" to PictureControl(
            "standard", "标准", "Standard", makeContrastCurve(0.14f), saturation = 1.04f,
            clarity = 0.05f, sharpening = 0.35f,
            notes = "通用均衡风格；尼康默认出厂设置。对比度中等、色彩略有活力。",
        ),
        "neutral" to PictureControl(
            "neutral", "自然", "Neutral", makeContrastCurve(0.05f), sharpening = 0.22f,
            notes = "低对比低饱和，保留最多层次，适合后期。",
        ),
        "vivid" to PictureControl(
            "vivid", "鲜艳", "Vivid", makeContrastCurve(0.24f, 0.45f), saturation = 1.20f,
            clarity = 0.10f, sharpening = 0.48f,
            hueAdjusts = listOf(HueAdjust(120f, 55f, satGain = 1.10f), HueAdjust(235f, 55f, satGain = 1.12f)),
            notes = "高对比高饱和，风光与花卉讨喜。",
        ),
        "portrait" to PictureControl(
            "portrait", "人像", "Portrait", makeContrastCurve(0.08f, 0.48f), saturation = 1.02f,
            sharpening = 0.25f, hueAdjusts = listOf(HueAdjust(25f, 45f, satGain = 0.94f, lumGain = 1.03f)),
            notes = "肤色柔和、对比平缓，高光过渡干净。",
        ),
        "landscape" to PictureControl(
            "landscape", "风景", "Landscape", makeContrastCurve(0.20f, 0.45f), saturation = 1.12f,
            clarity = 0.14f, sharpening = 0.50f,
            hueAdjusts = listOf(HueAdjust(130f, 60f, satGain = 1.14f), HueAdjust(230f, 55f, satGain = 1.16f)),
            notes = "蓝绿强化、对比偏高，远景层次分明。",
        ),
        "flat" to PictureControl(
            "flat", "平直", "Flat", makeContrastCurve(-0.16f, shoulder = 0.20f), saturation = 0.92f,
            sharpening = 0.15f, notes = "极低对比与饱和，为视频调色保留最大动态范围。",
        ),
        "monochrome" to PictureControl(
            "monochrome", "单色", "Monochrome", makeContrastCurve(0.18f, 0.45f), clarity = 0.08f,
            sharpening = 0.42f, monoFilter = "none",
            notes = "黑白。可用 monoFilter 切换 黄/橙/红/绿 滤镜模拟。",
        ),
    )

    /**
     * These are the names that toMonochrome recognises; "none", like any other unmatched value,
     * falls through to the plain luma weights.
     */
    val MONO_FILTERS = listOf("none", "yellow", "orange", "red", "green")

    /** 亮度与模糊结果的临时缓冲，长度为像素数。 */
    class ScratchBuffers(pixels: Int) {
        // Both arrays are indexed by pixel, not by channel. Every step that uses them overwrites
        // them, so their contents are not meaningful between calls.
        val luma = FloatArray(pixels)
        val blur = FloatArray(pixels)
    }

    // ---- 单步原语（均原地改写打包 RGB）---------------------------------

    fun luma(rgb: FloatArray, out: FloatArray, pixels: Int) {
        for (i in 0 until pixels) {
            // Pixels are packed as r, g, b triples, so pixel i starts at index i * 3.
            val o = i * 3
            out[i] = LR * rgb[o] + LG * rgb[o + 1] + LB * rgb[o + 2]
        }
    }

    /** HSL 选择饱和度/亮度（cos 窗，单次选择性 RGB-HSV 往返）。 */
    fun selectiveHueSaturation(
        rgb: FloatArray,
        pixels: Int,
        adjusts: List<HueAdjust>,
        falloff: Float = 1f,
    ) {
        if (adjusts.isEmpty()) return
        for (i in 0 until pixels) {
            val o = i * 3
            val r = rgb[o]; val g = rgb[o + 1]; val b = rgb[o + 2]
            val mx = maxOf(r, maxOf(g, b))
            val chroma = mx - minOf(r, minOf(g, b))
            // Grey and black pixels have no defined hue, so they are left untouched.
            if (chroma <= 1e-9f || mx <= 1e-9f) continue
            // The hue comes from whichever channel is the maximum; when channels tie, r is checked
            // first and then g. The % 6 plus 6 step keeps the red sector from going negative when
            // b > g.
            var h: Float = when (mx) {
                r -> ((((g - b) / chroma) % 6f) + 6f) % 6f
                g -> (b - r) / chroma + 2f
                else -> (r - g) / chroma + 4f
            } * 60f
            h = ((h % 360f) + 360f) % 360f
            var s = chroma / mx
            var v = mx
            var satMul = 1f
            var lumMul = 1f
            for (adj in adjusts) {
                // This takes the circular distance in degrees, folded into [0,180], so that 350°
                // and 10° are 20° apart.
                var d = kotlin.math.abs(h - adj.centerDeg) % 360f
                if (d > 180f) d = 360f - d
                val w = maxOf(adj.widthDeg * falloff, 1e-6f)
                if (d < w) {
                    // The weight is a raised cosine, 1 at the centre and 0 at d = w. For example,
                    // centre 120, width 55 and d = 27.5 give wt = 0.5, so a satGain of 1.10
                    // becomes satMul 1.05.
                    val wt = (kotlin.math.cos(d / w * Math.PI).toFloat() + 1f) * 0.5f
                    // Overlapping adjustments multiply their factors, so two bands covering the
                    // same hue compound.
                    satMul *= 1f + (adj.satGain - 1f) * wt
                    lumMul *= 1f + (adj.lumGain - 1f) * wt
                }
            }
            s = (s * satMul).coerceIn(0f, 1f)
            v = (v * lumMul).coerceIn(0f, 1f)
            // Saturation and value are clamped before conversion, so a gain can at most push a
            // colour to full saturation or full value.
            writeHsv(rgb, o, h / 360f, s, v)
        }
    }

    private fun writeHsv(rgb: FloatArray, o: Int, h: Float, s: Float, v: Float) {
        // Hue is wrapped into [0,1), even when it is negative. i picks one of six 60° sectors, and
        // f is the position within that sector.
        val hh = ((h % 1f) + 1f) % 1f
        val i = (hh * 6f).toInt() % 6
        val f = hh * 6f - (hh * 6f).toInt()
        val p = v * (1f - s)
        val q = v * (1f - f * s)
        val t = v * (1f - (1f - f) * s)
        // This is the standard HSV-to-RGB sector table; o is the offset of the target pixel's red
        // channel.
        val (r, g, b) = when (i) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        rgb[o] = r; rgb[o + 1] = g; rgb[o + 2] = b
    }

    /** 色相整体旋转（度），HSV 旋转往返。 */
    fun rotateHue(rgb: FloatArray, pixels: Int, degrees: Float) {
        // A rotation near zero returns early, which avoids a lossy HSV round trip on every pixel.
        if (kotlin.math.abs(degrees) < 1e-6f) return
        val shift = degrees / 360f
        for (i in 0 until pixels) {
            val o = i * 3
            val r = rgb[o]; val g = rgb[o + 1]; val b = rgb[o + 2]
            val mx = maxOf(r, maxOf(g, b))
            val c = mx - minOf(r, minOf(g, b))
            if (c <= 1e-9f || mx <= 1e-9f) continue
            // Hue is worked out in sector units divided by 6, giving [0,1), then shifted and
            // wrapped. For example, pure red with +120° gives 0 + 1/3, and writeHsv turns that
            // into pure green.
            val h = (((when (mx) {
                r -> ((((g - b) / c) % 6f) + 6f) % 6f
                g -> (b - r) / c + 2f
                else -> (r - g) / c + 4f
            } / 6f) + shift) % 1f + 1f) % 1f
            writeHsv(rgb, o, h, c / mx, mx)
        }
    }

    /** 单色：以滤镜色通道混合输出灰度。 */
    fun toMonochrome(rgb: FloatArray, pixels: Int, filterName: String?) {
        // Unknown names and null use the BT.709 weights, which gives ordinary luma greyscale.
        val (cr, cg, cb) = when (filterName) {
            "yellow" -> Triple(0.38f, 0.52f, 0.10f)
            "orange" -> Triple(0.50f, 0.42f, 0.08f)
            "red" -> Triple(0.72f, 0.24f, 0.04f)
            "green" -> Triple(0.16f, 0.72f, 0.12f)
            else -> Triple(LR, LG, LB)
        }
        val s = cr + cg + cb
        // The weights are normalised to sum to 1, so white stays white whatever the filter.
        val wr = cr / s; val wg = cg / s; val wb = cb / s
        for (i in 0 until pixels) {
            val o = i * 3
            val gray = wr * rgb[o] + wg * rgb[o + 1] + wb * rgb[o + 2]
            rgb[o] = gray; rgb[o + 1] = gray; rgb[o + 2] = gray
        }
    }

    // ---- 清晰度 / 锐化（纯 Kotlin 盒式模糊）----------------------------
    // 输入：长度 >= width*height 的行优先 luma，内核大小 = 2 * radius + 1，
    // 边缘夹取。radius < 1 或图像不大于内核直径时退化为恒等复制。

    fun boxBlur(src: FloatArray, out: FloatArray, width: Int, height: Int, radius: Int) {
        // The size checks run before the shortcuts, so bad buffers fail even when the blur would
        // just be a copy.
        require(width > 0 && height > 0) { "图像尺寸必须为正" }
        require(src.size >= width * height) { "源缓冲小于 width*height" }
        require(out.size >= width * height) { "输出缓冲小于 width*height" }
        if (radius < 1) { System.arraycopy(src, 0, out, 0, width * height); return }
        // An image no larger than the kernel diameter is copied unchanged. For example, width 16
        // with radius 8 fails the 16 > 16 test.
        if (width <= 2 * radius || height <= 2 * radius) { System.arraycopy(src, 0, out, 0, width * height); return }
        slidingWindowMean(src, out, width, height, radius)
    }

    /**
     * This is a separable box mean: a vertical pass into a temporary array, then a horizontal pass
     * from it into out. Each output sums 2r + 1 samples.
     */
    private fun slidingWindowMean(src: FloatArray, out: FloatArray, width: Int, height: Int, r: Int) {
        val scale = 1f / (2 * r + 1)

        // 垂直（列）窗口平均。
        val vert = FloatArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var acc = 0f
                for (yy in y - r..y + r) {
                    // Rows outside the image are clamped to the edge row, so edge pixels are
                    // counted several times rather than the window shrinking.
                    val yi = (if (yy < 0) 0 else if (yy >= height) height - 1 else yy)
                    acc += src[yi * width + x]
                }
                vert[y * width + x] = acc * scale
            }
        }

        // 水平（行）窗口平均。
        for (y in 0 until height) {
            val base = y * width
            for (x in 0 until width) {
                var acc = 0f
                for (xx in x - r..x + r) {
                    val xi = (if (xx < 0) 0 else if (xx >= width) width - 1 else xx)
                    acc += vert[xi + base]
                }
                out[base + x] = acc * scale
            }
        }
    }

    /**
     * This matches the condition under which boxBlur actually blurs, so callers skip the work
     * where boxBlur would only copy.
     */
    private fun canBlur(width: Int, height: Int, radius: Int): Boolean {
        return radius >= 1 && width > 2 * radius && height > 2 * radius
    }

    /** 反锐化蒙版锐化（基于亮度，按比例缩放 RGB）。 */
    fun unsharpMask(rgb: FloatArray, pixels: Int, width: Int, height: Int, amount: Float, radius: Int, scratch: ScratchBuffers) {
        if (amount <= 0f) return
        if (!canBlur(width, height, radius)) return
        // The blur is taken of luma only, and each pixel's channels are scaled by one ratio, which
        // keeps their proportions and therefore the hue.
        luma(rgb, scratch.luma, pixels)
        boxBlur(scratch.luma, scratch.blur, width, height, radius)
        for (i in 0 until pixels) {
            val l = scratch.luma[i]; val detail = l - scratch.blur[i]
            // Example: l = 0.5, blur 0.4 and amount 0.35 give nl = 0.535, so the ratio is 1.07.
            val nl = (l + amount * detail).coerceIn(0f, 1f)
            // Near-black pixels keep a ratio of 1, avoiding division by zero.
            val ratio = if (l > 1e-6f) nl / l else 1f
            val o = i * 3
            rgb[o] = (rgb[o] * ratio).coerceIn(0f, 1f)
            rgb[o + 1] = (rgb[o + 1] * ratio).coerceIn(0f, 1f)
            rgb[o + 2] = (rgb[o + 2] * ratio).coerceIn(0f, 1f)
        }
    }

    /** 大半径局部对比（"清晰度"）。 */
    fun localContrast(rgb: FloatArray, pixels: Int, width: Int, height: Int, amount: Float, radius: Int, scratch: ScratchBuffers) {
        if (amount <= 0f) return
        if (!canBlur(width, height, radius)) return
        luma(rgb, scratch.luma, pixels)
        boxBlur(scratch.luma, scratch.blur, width, height, radius)
        for (i in 0 until pixels) {
            val l = scratch.luma[i]; val detail = l - scratch.blur[i]
            // The extra factor of 0.6 softens this pass compared with unsharpMask; a clarity of
            // 0.10 acts as an amount of 0.06.
            val nl = (l + amount * detail * 0.6f).coerceIn(0f, 1f)
            val ratio = if (l > 1e-6f) nl / l else 1f
            val o = i * 3
            rgb[o] = (rgb[o] * ratio).coerceIn(0f, 1f)
            rgb[o + 1] = (rgb[o + 1] * ratio).coerceIn(0f, 1f)
            rgb[o + 2] = (rgb[o + 2] * ratio).coerceIn(0f, 1f)
        }
    }

    // ---- 组合管线 ------------------------------------------------------
    /**
     * 把优化校准应用到打包 RGB [0,1]，次序：
     * HSL 选择饱和度 -> 色相旋转 -> 亮度 -> 曲线 -> 饱和度 -> 单色
     * -> 对比区（高光/阴影/白/黑场）-> 分离色调 -> 清晰度 -> 中间调锐化 -> 锐度。
     */
    fun apply(
        rgb: FloatArray,
        pixels: Int,
        width: Int,
        height: Int,
        pc: PictureControl,
        monochromeFilter: String? = null,
        scratch: ScratchBuffers = ScratchBuffers(pixels),
    ) {
        // scratch must hold at least pixels entries; its default allocates new buffers on every
        // call.
        require(pixels > 0) { "像素数必须为正" }
        require(width * height == pixels) { "width*height 必须等于 pixels" }
        require(rgb.size >= pixels * 3) { "RGB 缓冲过小" }
        // Each step below mutates rgb in place, so reordering these calls changes the result.
        selectiveHueSaturation(rgb, pixels, pc.hueAdjusts)
        rotateHue(rgb, pixels, pc.hueRotateDeg)
        if (kotlin.math.abs(pc.brightness) > 1e-6f) {
            // Brightness is a uniform offset of a quarter of the setting: 0.4 adds 0.1 to every
            // channel before the curve.
            val b = pc.brightness * 0.25f
            for (i in 0 until pixels * 3) rgb[i] = (rgb[i] + b).coerceIn(0f, 1f)
        }
        // 应用内建曲线到所有通道。
        for (i in 0 until pixels * 3) rgb[i] = pc.curve.apply(rgb[i])
        if (kotlin.math.abs(pc.saturation - 1f) > 1e-6f) {
            // Saturation scales each channel's distance from its own luma; at 1.2, a channel of
            // 0.6 with luma 0.5 becomes 0.62.
            luma(rgb, scratch.luma, pixels)
            for (i in 0 until pixels) {
                val l = scratch.luma[i]; val o = i * 3
                rgb[o] = (l + (rgb[o] - l) * pc.saturation).coerceIn(0f, 1f)
                rgb[o + 1] = (l + (rgb[o + 1] - l) * pc.saturation).coerceIn(0f, 1f)
                rgb[o + 2] = (l + (rgb[o + 2] - l) * pc.saturation).coerceIn(0f, 1f)
            }
        }
        // The call's monochromeFilter only replaces the preset's filter when the preset is
        // monochrome; for colour presets it is ignored.
        if (pc.monoFilter != null) toMonochrome(rgb, pixels, monochromeFilter ?: pc.monoFilter)
        // 对比区（高光/阴影/白黑场），然后分离色调。
        if (kotlin.math.abs(pc.highlights) > 1e-6f || kotlin.math.abs(pc.shadows) > 1e-6f ||
            kotlin.math.abs(pc.whiteLevel) > 1e-6f || kotlin.math.abs(pc.blackLevel) > 1e-6f
        ) {
            applyToneRegions(rgb, pixels, pc.highlights, pc.shadows, pc.whiteLevel, pc.blackLevel, scratch)
        }
        if (pc.grading.isNotEmpty()) applyGrading(rgb, pixels, pc.grading, scratch)
        // 清晰度 = 大半径局部对比。
        if (pc.clarity > 0f) {
            // Clarity uses a fixed radius of 8, so images whose width or height is 16 or less skip
            // it.
            localContrast(rgb, pixels, width, height, pc.clarity, 8, scratch)
        }
        // 中间调锐化 = 中半径局部对比，强度缩放 0.35。
        if (pc.midRangeSharpening > 0f) {
            localContrast(rgb, pixels, width, height, pc.midRangeSharpening * 0.35f, MID_RANGE_RADIUS, scratch)
        }
        // 锐度 = 按 sharpenRadius 的反锐化蒙版。
        if (pc.sharpening > 0f) unsharpMask(rgb, pixels, width, height, pc.sharpening, pc.sharpenRadius, scratch)
    }

    // ---- 对比区（高光/阴影/白黑场）-------------------------------------
    // 以参数化 LUT 模拟各区域对比调整：
    // 每个参数的作用相加，正值将对应区域提亮、负值压暗，结果裁剪到 [0,1]。

    private const val HS_SPAN = 0.1f // 每个参数在最强时拉动其区域多远

    /** 把 (highlights, shadows, whiteLevel, blackLevel) 模拟为
     *  LUT，作用于 BT.709 亮度，然后按比例重新缩放三个通道以保持色相。 */
    fun applyToneRegions(
        rgb: FloatArray, pixels: Int,
        highlights: Float, shadows: Float, whiteLevel: Float, blackLevel: Float,
        scratch: ScratchBuffers = ScratchBuffers(pixels),
    ) {
        // Each parameter adds a bump weighted by (1 - x)² for shadows, x² for highlights, x³ for
        // white and (1 - x)³ for black. With shadows = 1 at x = 0.2, that gives 0.2 + 0.1 * 0.64 =
        // 0.264.
        val lut = FloatArray(256) { i ->
            val x = i / 255f
            val lo = (1f - x) * (1f - x)
            val hi = x * x
            (
                x +
                    HS_SPAN * shadows * lo +               // 阴影
                    HS_SPAN * highlights * hi +            // 高光
                    0.06f * whiteLevel * (hi * x) +        // 白场
                    HS_SPAN * blackLevel * (lo * (1f - x)) // 黑场
                ).coerceIn(0f, 1f)
        }
        luma(rgb, scratch.luma, pixels)
        for (i in 0 until pixels) {
            val l = scratch.luma[i]
            val o = i * 3
            // A black pixel has no luma to scale by, so it is set to grey lut[0]; a blackLevel of
            // 0.5 lifts it to 0.05.
            if (l <= 1e-6f) {
                val g = lut[0]
                rgb[o] = g; rgb[o + 1] = g; rgb[o + 2] = g
                continue
            }
            // The index truncates rather than rounds, so luma between steps uses the lower entry.
            val ratio = lut[(l * 255f).toInt().coerceIn(0, 255)] / l
            rgb[o] = (rgb[o] * ratio).coerceIn(0f, 1f)
            rgb[o + 1] = (rgb[o + 1] * ratio).coerceIn(0f, 1f)
            rgb[o + 2] = (rgb[o + 2] * ratio).coerceIn(0f, 1f)
        }
    }

    // ---- 分离色调 -----------------------------------------------------
    // 按亮度区带（阴影/中间调/高光）加权，把各区带的目标色相混入，
    // 并调整色度与亮度。

    enum class GradeZone { HIGHLIGHTS, MIDTONE, SHADOWS }

    fun applyGrading(
        rgb: FloatArray,
        pixels: Int,
        grading: List<GradingBand>,
        scratch: ScratchBuffers = ScratchBuffers(pixels),
    ) {
        // Bands whose chroma and brightness are both near zero are dropped; the remaining indices
        // line up with hueRgbs.
        val active = grading.filter { kotlin.math.abs(it.chroma) > 1e-4f || kotlin.math.abs(it.brightness) > 1e-4f }
        if (active.isEmpty()) return
        // Each band's target colour is its hue at full saturation and full value.
        val hueRgbs = active.map { band ->
            val out = floatArrayOf(0f, 0f, 0f)
            writeHsv(out, 0, band.hueDeg / 360f, 1f, 1f)
            out
        }
        luma(rgb, scratch.luma, pixels)
        for (i in 0 until pixels) {
            val l = scratch.luma[i]
            // Zone weights: shadows (1 - l)², highlights l², and a midtone triangle peaking at l =
            // 0.5. At l = 0.5 they are 0.25, 1 and 0.25.
            val sh = (1f - l) * (1f - l)
            val md = 1f - kotlin.math.abs(2f * l - 1f)
            val hi = l * l
            var w = 0f
            for (band in active) {
                w += when (band.zone) {
                    GradeZone.HIGHLIGHTS -> hi
                    GradeZone.MIDTONE -> md
                    GradeZone.SHADOWS -> sh
                }
            }
            // A pixel is skipped only when every active band's zone weight vanishes, for example a
            // lone shadows band at pure white.
            if (w <= 1e-6f) continue
            val o = i * 3
            var r = rgb[o]; var g = rgb[o + 1]; var b = rgb[o + 2]
            var hueGain = 1f
            var lift = 0f
            for ((idx, band) in active.withIndex()) {
                val wz = when (band.zone) {
                    GradeZone.HIGHLIGHTS -> hi
                    GradeZone.MIDTONE -> md
                    GradeZone.SHADOWS -> sh
                }
                // Where the zones overlap past 1 the weights are scaled to sum to 1; elsewhere each
                // band keeps its zone weight, so a lone shadows band barely touches bright pixels.
                val wt = wz / maxOf(w, 1f)
                if (wt <= 1e-6f) continue
                // 按区带权重把目标色相（按亮度缩放）混入。
                val mix = (band.chroma.coerceIn(-1f, 1f)) * 0.20f * wt
                if (mix != 0f) {
                    val tgt = hueRgbs[idx]
                    r += (tgt[0] * l - r) * mix
                    g += (tgt[1] * l - g) * mix
                    b += (tgt[2] * l - b) * mix
                }
                // The factors compound across bands. A chroma of 1 at full weight scales the
                // distance from luma by 1.35, pivoting on the luma measured before grading.
                hueGain *= 1f + band.chroma * 0.35f * wt
                lift += band.brightness * 0.06f * wt
            }
            if (kotlin.math.abs(hueGain - 1f) > 1e-4f) {
                r = l + (r - l) * hueGain; g = l + (g - l) * hueGain; b = l + (b - l) * hueGain
            }
            // Brightness adds at most 0.06 per band, summed across bands before clamping.
            if (kotlin.math.abs(lift) > 1e-6f) { r += lift; g += lift; b += lift }
            rgb[o] = r.coerceIn(0f, 1f); rgb[o + 1] = g.coerceIn(0f, 1f); rgb[o + 2] = b.coerceIn(0f, 1f)
        }
    }

    /** 列出内建预设的元数据（key、名称、单色滤镜、来源、备注）。 */
    fun listBuiltin(): List<Map<String, Any?>> = BUILTIN.values.map {
        // Each map keeps this key order, and the curve and numeric settings are left out.
        linkedMapOf(
            "key" to it.key, "nameZh" to it.nameZh, "nameEn" to it.nameEn,
            "monoFilter" to it.monoFilter, "provenance" to it.provenance, "notes" to it.notes,
        )
    }

    /** 按名返回内建预设，名称未知时抛出 'IllegalArgumentException'。 */
    fun builtin(key: String): PictureControl = BUILTIN[key]
        ?: throw IllegalArgumentException("未知的优化校准 '$key'，可用: ${BUILTIN.keys.joinToString(", ")}")

    // ---- 工具辅助 -------------------------------------------------------

    /** 打包 RGB uint8 [0,255] 字节转为归一化的打包 RGB float [0,1]。 */
    fun fromBytes(bytes: ByteArray, pixels: Int): FloatArray {
        require(bytes.size >= pixels * 3) { "字节缓冲过小" }
        val out = FloatArray(pixels * 3)
        // The mask with 0xFF reads each signed byte as 0..255.
        for (i in out.indices) out[i] = (bytes[i].toInt() and 0xFF) / 255f
        return out
    }

    /** 把打包 RGB float [0,1] 转回 uint8。 */
    fun toBytes(rgb: FloatArray, pixels: Int): ByteArray {
        val out = ByteArray(pixels * 3)
        // Values are clamped and rounded, so 0.5 becomes 128; toByte stores 255 as the signed
        // value -1, whose bits are 0xFF.
        for (i in out.indices) out[i] = (rgb[i].coerceIn(0f, 1f) * 255f).roundToInt().toByte()
        return out
    }

    /**
     * This is the blur radius for the mid-range pass, smaller than clarity's 8; with it, images
     * need both sides larger than 6.
     */
    private const val MID_RANGE_RADIUS = 3
}
