/*
 * Applies a colour look to a packed 8-bit RGB buffer in place. A Filter holds the tone curve
 * points and the saturation, warmth, fade, grain and vignette amounts. BUILTIN lists the presets,
 * and byId picks one of them, falling back to NEUTRAL. apply first folds the curve, fade and
 * warmth into three 256-entry tables. It then adds saturation, vignette and grain per pixel,
 * blends each pixel back toward its source by strength, and lets an optional SkinGuard pull it
 * further toward that source. Grain comes from noise, which depends only on pixel index and seed,
 * so repeated runs give identical bytes.
 */
package com.soldelor.color

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 成片滤镜：把调色参数落到照片上的纯数学管线。
 *
 * 滤镜 = 一条单调曲线（PictureControlEngine.ToneCurve）+ 饱和度/冷暖/褪色/颗粒/暗角
 * 几个轴的组合。可选的 skinGuard 逐像素决定肤色保护权重，把校正量按比例褪回原色。
 */
object AppFilters {

    /**
     * 一个滤镜的全部参数（中性值 = 不起作用）：
     * - [curveXs]/[curveYs]：归一化 [0,1] 的曲线控制点。
     * - [saturation]：1=不变；<1 去色，>1 提饱和。
     * - [warmth]：[-1,1]；>0 增红减蓝（暖），<0 反之（冷）。
     * - [fade]：[0,1]；抬黑（褪色）。
     * - [grain]：[0,1]；静态噪点幅度（非跳变，预览不闪）。
     * - [vignette]：[0,1]；四角压暗。
     */
    data class Filter(
        val id: String,
        val name: String,
        val base: String = "",

        val curveXs: FloatArray = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
        val curveYs: FloatArray = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
        val saturation: Float = 1f,
        val warmth: Float = 0f,
        val fade: Float = 0f,
        val grain: Float = 0f,
        val vignette: Float = 0f,
    ) {
        /** 是否为"原图透传"（所有参数均中性）。 */
        val isNeutral: Boolean
            get() = saturation == 1f && warmth == 0f && fade == 0f &&
                grain == 0f && vignette == 0f &&
                curveXs.indices.all { curveXs[it] == curveYs[it] }

        /**
         * The float arrays are compared by content, because array equals compares references and
         * two filters with identical control points would otherwise differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Filter) return false
            return id == other.id && name == other.name && base == other.base &&
                curveXs.contentEquals(other.curveXs) && curveYs.contentEquals(other.curveYs) &&
                saturation == other.saturation && warmth == other.warmth &&
                fade == other.fade && grain == other.grain && vignette == other.vignette
        }

        /**
         * Arrays are hashed by content so that filters which equals treats as equal also get equal
         * hashes.
         */
        override fun hashCode(): Int {
            var r = id.hashCode(); r = 31 * r + name.hashCode()
            r = 31 * r + curveXs.contentHashCode(); r = 31 * r + curveYs.contentHashCode()
            r = 31 * r + saturation.hashCode(); r = 31 * r + warmth.hashCode()
            r = 31 * r + fade.hashCode(); r = 31 * r + grain.hashCode()
            r = 31 * r + vignette.hashCode(); return r
        }
    }

    /**
     * 肤色保护：逐像素判定皮肤权重 [0,1]，apply 据此把皮肤那点
     * 校正量按比例褪去（lerp 回原色）。
     */
    fun interface SkinGuard {
        /**
         * apply passes the source channels, not the filtered ones. It ignores weights of 0 or
         * below, and a weight of 1 restores the source colour exactly.
         */
        fun protect(x: Int, y: Int, r: Int, g: Int, b: Int): Float
    }

    /** 内置滤镜。 */
    val BUILTIN: List<Filter> = listOf(
        Filter(
            id = "warm_sand",
            name = "影驿 · 暖砂",
            base = "棕褐",
            curveXs = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            curveYs = floatArrayOf(0.03f, 0.24f, 0.5f, 0.78f, 0.99f),
            saturation = 1.14f, warmth = 0.9f, fade = 0.16f, grain = 0.12f, vignette = 0.12f,
        ),
        Filter(
            id = "cool_dusk",
            name = "影驿 · 冷调",
            base = "蓝色",
            curveXs = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            curveYs = floatArrayOf(0.02f, 0.2f, 0.48f, 0.78f, 0.99f),
            saturation = 1.04f, warmth = -0.9f, fade = 0.06f, grain = 0.07f, vignette = 0.16f,
        ),
        Filter(
            id = "soft_mist",
            name = "影驿 · 柔雾",
            base = "清晨",
            curveXs = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            curveYs = floatArrayOf(0.14f, 0.34f, 0.55f, 0.77f, 0.95f),
            saturation = 0.7f, warmth = 0.3f, fade = 0.32f, grain = 0.22f, vignette = 0.18f,
        ),
        Filter(
            id = "iron_gray",
            name = "影驿 · 铁灰",
            base = "炭黑",
            curveXs = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            curveYs = floatArrayOf(0f, 0.12f, 0.5f, 0.88f, 1f),
            saturation = 0.2f, warmth = -0.12f, fade = 0.05f, grain = 0.22f, vignette = 0.24f,
        ),
        Filter(
            id = "clear",
            name = "影驿 · 通透",
            base = "鲜艳",
            curveXs = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            curveYs = floatArrayOf(0f, 0.14f, 0.52f, 0.86f, 1f),
            saturation = 1.30f, warmth = 0.1f, fade = 0f, grain = 0.04f, vignette = 0.08f,
        ),
    )

    /** 中性滤镜（原图透传）。 */
    val NEUTRAL = Filter(id = "none", name = "原图")

    /** 按 id 取内置滤镜（未知 id 返回 [NEUTRAL]）。 */
    fun byId(id: String?): Filter = BUILTIN.find { it.id == id } ?: NEUTRAL

    // ---- 文件名规则 ----

    /** 输出文件名后缀：_滤镜名。 */
    fun suffixOf(filter: Filter): String = "_" + PhotoPipeline.safeLabel(filter.name)

    /** 成片输出名（由 PhotoPipeline 按滤镜名生成）。 */
    fun outputFilename(original: String, filter: Filter): String =
        PhotoPipeline.outputFilename(original, filter.name)

    /** 防重复应用：原名（去扩展名）是否已以该滤镜后缀结尾（忽略大小写）。 */
    fun isAlreadyApplied(original: String, filter: Filter): Boolean {
        // The check uses dot > 0, so a name that starts with its only dot, such as ".x", keeps its
        // whole text as the stem.
        val dot = original.lastIndexOf('.')
        val stem = if (dot > 0) original.substring(0, dot) else original
        return stem.endsWith(suffixOf(filter), ignoreCase = true)
    }

    /**
     * 一次性把滤镜应用到 packed RGB（就地）。
     *
     * 顺序固定：主曲线 → 褪色 → 冷暖 → 饱和度 → 暗角 → 颗粒。
     * 预计算 256 项三通道查表把曲线/褪色/冷暖折叠掉，逐像素只剩饱和与暗角
     * 的几次乘加；颗粒是位置确定的静态噪点（seed 可复现，预览不随每帧跳变）。
     *
     * @param strength 滤镜强度 0-1，与原图 lerp（0=原图，1=满效）；肤色保护在
     *   强度之后再补回，保证"肤色优先"不被一刀切强度拉回去。
     * @param skinGuard 逐像素保护决策，见 [SkinGuard]。
     */
    fun apply(
        rgb: ByteArray,
        pixels: Int,
        width: Int,
        height: Int,
        filter: Filter,
        strength: Float = 1f,
        seed: Int = 1,
        skinGuard: SkinGuard? = null,
    ) {
        // All four checks throw before any byte changes, so a rejected call leaves the buffer as
        // it was. Bytes beyond pixels*3 are never touched.
        require(pixels > 0) { "像素数必须为正" }
        require(width > 0 && height > 0) { "尺寸必须为正" }
        require(width * height == pixels) { "width*height（${width * height}）必须等于 pixels（$pixels）" }
        require(rgb.size >= pixels * 3) { "RGB 缓冲过小：${rgb.size} < ${pixels * 3}" }
        val t = strength.coerceIn(0f, 1f)
        // Zero strength or a neutral filter returns here, so the buffer stays unchanged and
        // skinGuard is never called.
        if (t <= 0f || filter.isNeutral) return

        val curve = PictureControlEngine.ToneCurve(filter.curveXs, filter.curveYs)
        val fade = filter.fade.coerceIn(0f, 1f)
        // Full warmth scales red by at most 1.1 and blue by at most 0.9. With warm_sand (0.9 →
        // 0.09) and v = 0.5, the tables give R 139, G 128 and B 116.
        val warm = filter.warmth.coerceIn(-1f, 1f) * 0.10f

        // 256 项三通道查表：主曲线 + 褪色 + 冷暖 一把折叠
        val luR = IntArray(256); val luG = IntArray(256); val luB = IntArray(256)
        for (i in 0..255) {
            var v = curve.apply(i / 255f)
            // Fade lifts each value toward 1 in proportion to its distance from 1. White stays at
            // 1, and black rises to 0.16 at full fade. With fade 0.16, black becomes 0.0256, about
            // 7 of 255.
            if (fade > 0f) v += 0.16f * fade * (1f - v)
            v = v.coerceIn(0f, 1f)
            // Each table is indexed by its own source channel, so warmth is applied before
            // saturation mixes the channels together.
            luR[i] = ((v * (1f + warm)).coerceIn(0f, 1f) * 255f).roundToInt()
            luG[i] = (v * 255f).roundToInt()
            luB[i] = ((v * (1f - warm)).coerceIn(0f, 1f) * 255f).roundToInt()
        }
        val sat = filter.saturation
        val vig = filter.vignette.coerceIn(0f, 1f)
        // Grain amplitude in 0..255 levels is ±17.85 at grain 1, and about ±2.1 for warm_sand's
        // 0.12.
        val grain = filter.grain.coerceIn(0f, 1f) * 0.07f * 255f
        val cx = (width - 1) / 2f
        val cy = (height - 1) / 2f
        // maxDist is the distance from the centre to a corner, which sets the squared radius f2 to
        // 1 at the corners. For a 1×1 image cx and cy are 0, and the lower bound of 1 avoids a
        // division by zero.
        val maxDist = sqrt(cx * cx + cy * cy).coerceAtLeast(1f)

        // 暗角 x 项对 y 恒定：行外预算每列的 dx²
        val vigRowX = if (vig > 0f) FloatArray(width) { x ->
            val dx = (x - cx) / maxDist
            // This array stays null when vignette is 0, and the per-pixel loop uses that null to
            // skip the vignette step.
            dx * dx
        } else null

        // p is the byte offset and advances by 3. idx is the pixel index and is the position fed
        // to noise.
        var p = 0
        var idx = 0
        for (y in 0 until height) {
            val dy = (y - cy) / maxDist
            val vigRowY = dy * dy
            for (x in 0 until width) {
                // The mask turns a signed byte into 0..255 before the table lookup.
                val r0 = rgb[p].toInt() and 0xFF
                val g0 = rgb[p + 1].toInt() and 0xFF
                val b0 = rgb[p + 2].toInt() and 0xFF

                // 查表后的"满效"值（饱和 → 暗角 → 颗粒 均作用其上）
                var r = luR[r0].toFloat()
                var g = luG[g0].toFloat()
                var b = luB[b0].toFloat()
                if (sat != 1f) {
                    // These are the Rec. 709 luma weights. Saturation moves each channel away from
                    // or toward the luma, and sat 0 gives grey. Results may leave 0..255 and are
                    // clamped only at the write.
                    val lu = 0.2126f * r + 0.7152f * g + 0.0722f * b
                    r = lu + (r - lu) * sat
                    g = lu + (g - lu) * sat
                    b = lu + (b - lu) * sat
                }
                if (vigRowX != null) {
                    val f2 = vigRowX[x] + vigRowY
                    // The vignette gain is 1 at the centre. At a corner, iron_gray (0.24) gives 1
                    // − 0.7·0.24 = 0.832.
                    val k = 1f - 0.7f * vig * f2
                    r *= k; g *= k; b *= k
                }
                if (grain > 0f) {
                    // The same offset goes to all three channels, so grain changes brightness but
                    // not hue.
                    val n = noise(idx, seed) * grain
                    r += n; g += n; b += n
                }
                // 强度 lerp（满值 → 按 strength 混回该像素原值）
                if (t < 1f) {
                    // The blend runs from the untouched source value r0, so t = 0.5 lands halfway
                    // between the source and the full effect.
                    r = r0 + (r - r0) * t
                    g = g0 + (g - g0) * t
                    b = b0 + (b - b0) * t
                }
                // 肤色保护：在强度之后补回，保证"肤色优先"不被强度拉回去
                if (skinGuard != null) {
                    // Protection runs after the strength blend, so w = 0.5 halves whatever change
                    // is left, whatever the strength.
                    val w = skinGuard.protect(x, y, r0, g0, b0)
                    if (w > 0f) {
                        r += (r0 - r) * w
                        g += (g0 - g) * w
                        b += (b0 - b) * w
                    }
                }
                // The value is clamped and rounded before toByte. Values from 128 to 255 become
                // negative bytes with the same bits, which the 0xFF mask restores on read.
                rgb[p] = r.coerceIn(0f, 255f).roundToInt().toByte()
                rgb[p + 1] = g.coerceIn(0f, 255f).roundToInt().toByte()
                rgb[p + 2] = b.coerceIn(0f, 255f).roundToInt().toByte()
                p += 3
                idx++
            }
        }
    }

    /**
     * 确定性颗粒噪声：返回 [-1, 1]。位置+种子哈希（确定、无状态、跨帧稳定）。
     */
    internal fun noise(index: Int, seed: Int): Float {
        // Int multiplication wraps silently, so the hash is deterministic for any index and seed.
        val h = index * 374761393 + seed * 0x27d4eb2f
        val m = (h xor (h shr 13)) * 1274126177
        val q = m xor (m shr 16)
        // The low 16 bits (0..65535) map linearly onto [-1, 1]: 0 gives −1 and 65535 gives 1.
        return (q and 0xFFFF) / 32767.5f - 1f
    }
}
