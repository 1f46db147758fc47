/*
 * Turns decoded RGB8 pixels into adjusted pixels. process widens the bytes into a float buffer
 * with PictureControlEngine.fromBytes and applies exposure in place. It then lets
 * PictureControlEngine.apply work on that same buffer and packs it back into a new RgbImage.
 * orientPixels is a separate step that rearranges raw pixels by EXIF orientation. The remaining
 * helpers build the selectable control list, name output files, detect when a photo already
 * carries the same look, and collect warnings before processing.
 */
package com.soldelor.color

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 平台无关的核心处理管线：把"RGB 像素 + 图层"变成"标定后的 RGB 像素"。
 *
 * 原则：
 * - 只做确定的像素变换，**不做内容生成**（不 inpaint、不改构图、不替换人脸）。
 * - 与具体平台的解码/编码解耦：解码产出 [RgbImage]，编码接收 RGB 像素字节。
 */
object PhotoPipeline {

    /** 平台中立的 RGB8 图像载体（像素按 行主序 r,g,b 排列，长度 = w*h*3）。 */
    class RgbImage(val width: Int, val height: Int, val pixels: ByteArray) {
        init {
            require(width > 0 && height > 0) { "图像尺寸必须为正：${width}x$height" }
            // Only a lower bound is checked, so a buffer longer than width*height*3 is accepted.
            require(pixels.size >= width * height * 3) {
                "像素缓冲过小：${pixels.size} < ${width * height * 3}"
            }
        }
        val pixelCount: Int get() = width * height
    }

    data class Options(
        /** 若 EXIF 检测到图片已是同名图层直出，是否跳过处理（避免双重加深），默认不跳过。 */
        val skipIfAlreadyBaked: Boolean = false,
        /** 曝光补偿（EV，0 = 不修改）。正值提亮，负值压暗，每档 = 2 倍。 */
        val exposureCompensation: Float = 0f,
        /** 单色滤镜，null = 不使用滤镜。 */
        val monochromeFilter: String? = null,
    )

    /**
     * 处理：先做曝光补偿，再套用图层（含单色滤镜）。
     * @return 处理后的新 RgbImage
     */
    fun process(
        image: RgbImage,
        control: PictureControlEngine.PictureControl,
        options: Options = Options(),
    ): RgbImage {
        var rgb = PictureControlEngine.fromBytes(image.pixels, image.pixelCount)
        // 曝光补偿：像素 × 2^EV，并限制在 [0, 1]
        if (options.exposureCompensation != 0f) {
            // Each EV doubles or halves the values: EV 1 gives scale 2, so 0.6 becomes 1.2 and is
            // clamped to 1. EV -1 gives 0.5.
            val scale = Math.pow(2.0, options.exposureCompensation.toDouble()).toFloat()
            for (i in rgb.indices) {
                rgb[i] = (rgb[i] * scale).coerceIn(0f, 1f)
            }
        }
        /**
         * The return value is not read, so the control must take effect by mutating rgb, which
         * toBytes then converts.
         */
        PictureControlEngine.apply(
            rgb, image.pixelCount, image.width, image.height,
            control, options.monochromeFilter,
        )
        return RgbImage(image.width, image.height, PictureControlEngine.toBytes(rgb, image.pixelCount))
    }

    /**
     * 把原始像素按 EXIF Orientation 纠正成正确方向（输出方向 "top-left = 0°"）。
     * orientation: 1=正常, 2=水平镜像, 3=旋转180°, 4=垂直镜像,
     * 5~8 含 90° 旋转（宽高互换）。
     * orientation ≤ 1 或未知原样返回。输出 width/height 已按方向换算。
     */
    fun orientPixels(
        pixels: ByteArray, width: Int, height: Int, orientation: Int,
    ): RgbImage {
        // The identity case wraps the caller's array as is rather than copying it.
        if (orientation <= 1 || orientation > 8) return RgbImage(width, height, pixels)
        val rot90 = orientation in 5..8
        val ow = if (rot90) height else width
        val oh = if (rot90) width else height
        val out = ByteArray(ow * oh * 3)
        for (y in 0 until height) for (x in 0 until width) {
            val si = (y * width + x) * 3
            // Each source pixel is mapped to its output position. With orientation 6 on a 4x2
            // image, ow=2 and oh=4, and source (0,0) lands at (1,0), the top-right, which is a
            // clockwise quarter turn.
            val (dx, dy) = when (orientation) {
                2 -> Pair(width - 1 - x, y)
                3 -> Pair(width - 1 - x, height - 1 - y)
                4 -> Pair(x, height - 1 - y)
                5 -> Pair(y, x)
                6 -> Pair(height - 1 - y, x)
                7 -> Pair(height - 1 - y, width - 1 - x)
                8 -> Pair(y, width - 1 - x)
                else -> Pair(x, y)
            }
            // The output index uses the output row width ow, which differs from width when rot90
            // is set.
            val di = (dy * ow + dx) * 3
            out[di] = pixels[si]; out[di + 1] = pixels[si + 1]; out[di + 2] = pixels[si + 2]
        }
        return RgbImage(ow, oh, out)
    }

    /**
     * 把"内置手调档 + 解析出的 NP3 自定义档"合并成选择列表。
     * NP3 档会映射为引擎图层。
     */
    fun buildControlList(np3Controls: List<Np3.PictureControl> = emptyList()): List<ControlEntry> {
        val out = mutableListOf<ControlEntry>()
        // Built-in controls come first, then the NP3 entries in input order, so list positions are
        // stable for the built-ins.
        PictureControlEngine.BUILTIN.values.forEach { c ->
            out.add(ControlEntry(c.key, c.nameZh, c.nameEn, c, c.provenance, c.notes))
        }
        np3Controls.forEach { np3 ->
            val eng = Np3.toEngineControl(np3)
            out.add(
                ControlEntry(
                    id = eng.key,
                    displayName = eng.nameZh,
                    subtitle = "NP3 自定义",
                    control = eng,
                    provenance = eng.provenance,
                    notes = eng.notes,
                )
            )
        }
        return out
    }

    data class ControlEntry(
        val id: String,
        val displayName: String,
        val subtitle: String,
        val control: PictureControlEngine.PictureControl,
        val provenance: String,
        val notes: String,
    ) {
        /**
         * This is true exactly when provenance equals "np3-parameters"; any other string counts as
         * built-in.
         */
        val isImported: Boolean get() = provenance == "np3-parameters"
    }

    /**
     * 输出文件名 = 原名 + "_" + 图层名 + 扩展名。
     * 例：IMG_0001.JPG → IMG_0001_标准.JPG
     */
    fun outputFilename(original: String, controlDisplayName: String): String {
        val dot = original.lastIndexOf('.')
        // Requiring dot > 0 keeps a leading-dot name whole, so ".jpg" becomes ".jpg_标准" with no
        // extension, and a name without a dot gets an empty extension.
        val base = if (dot > 0) original.substring(0, dot) else original
        val ext = if (dot > 0) original.substring(dot) else ""
        return "${base}_${safeLabel(controlDisplayName)}$ext"
    }

    /**
     * Strips characters that are invalid in file names, plus whitespace, so "Vivid Plus" becomes
     * "VividPlus". A label left blank falls back to "PC".
     */
    fun safeLabel(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "").ifBlank { "PC" }

    /** EXIF 已指示该照片在拍摄时就是这个图层直出 → 应用同名标定即"重复烘焙"。 */
    fun isAlreadyBaked(meta: PhotoMetadata, controlDisplayName: String): Boolean {
        // A null or blank EXIF name can never match, so the result is false.
        val pc = meta.pictureControlName?.trim() ?: return false
        if (pc.isEmpty()) return false
        if (aliasesOf(controlDisplayName).any { alias -> pc.equals(alias, ignoreCase = true) }) return true
        // 较长的别名允许作为子串匹配
        val lower = pc.lowercase(Locale.ROOT)
        // Only aliases of at least three characters may match as substrings. "Standard (custom)"
        // matches through "standard", while two-character aliases such as "标准" must match exactly.
        return aliasesOf(controlDisplayName).any { alias ->
            alias.length >= 3 && lower.contains(alias.lowercase(Locale.ROOT))
        }
    }

    private val ALIASES = mapOf(
        "标准" to listOf("标准", "Standard", "STD"),
        "自然" to listOf("自然", "Neutral", "NTRL"),
        "鲜艳" to listOf("鲜艳", "Vivid", "VIVID"),
        "人像" to listOf("人像", "Portrait"),
        "风景" to listOf("风景", "Landscape"),
        "平直" to listOf("平直", "Flat"),
        "单色" to listOf("单色", "Monochrome", "B&W", "黑白"),
        "自动" to listOf("自动", "Auto"),
        "平面" to listOf("平面", "Flat"),
    )

    private fun aliasesOf(displayName: String): List<String> {
        val name = displayName.trim()
        // Resolution order is exact key first, then the first group that lists the name
        // case-insensitively, then the name alone. "Flat" appears under both 平直 and 平面; mapOf
        // keeps insertion order, so it resolves to the 平直 group.
        return ALIASES[name]
            ?: ALIASES.entries.firstOrNull { (_, v) -> v.any { it.equals(name, ignoreCase = true) } }?.value
            ?: listOf(name)
    }

    /** 照片的 EXIF 元数据。 */
    data class PhotoMetadata(
        val cameraMake: String? = null,
        val cameraModel: String? = null,
        val pictureControlName: String? = null,
        val isCameraJpeg: Boolean = false,
        val orientation: Int = 1,
        val iso: Int? = null,
        val exposureTime: String? = null,
        val aperture: String? = null,
        /** 影调相关的标签值。 */
        val toneTags: Map<String, Int> = emptyMap(),
    ) {
        /**
         * Branches are checked in order, so a camera JPEG with a recorded name gets the most
         * specific message.
         */
        fun describeSource(): String = when {
            isCameraJpeg && pictureControlName != null ->
                "相机直出，拍摄时使用的优化校准：$pictureControlName"
            isCameraJpeg -> "相机直出照片，已带官方优化校准（EXIF 未记录具体名称）"
            else -> "不是相机直出照片（可能已被编辑或来自其它来源）"
        }
    }

    /**
     * 变更前预检：返回人类可读的提示列表，空列表表示无需提示。
     * 不做任何像素改动，只把风险与待核验点说清楚。
     */
    fun preflight(image: RgbImage, options: Options): List<String> {
        val out = mutableListOf<String>()
        val n = image.pixelCount
        if (n > LARGE_IMAGE_PIXELS) {
            // Integer division truncates, so 24,500,000 pixels are reported as 24.
            out.add("这是一张 ${n / 1_000_000} 百万像素的大图，手机上处理可能需要几秒，请耐心等待。")
        }
        if (image.width > 0 && image.height > 0) {
            // The ratio is long side over short side, so 6000x1000 gives 6 and is flagged, while
            // 5000x1000 gives exactly 5 and is not.
            val aspect = max(image.width, image.height).toFloat() / min(image.width, image.height).toFloat()
            if (aspect > 5f) {
                out.add("图像长宽比异常（${image.width}x${image.height}），请确认解码是否正确。")
            }
        }
        // The limit is strict on magnitude: -2 EV is flagged, and ±1.5 EV is not.
        if (abs(options.exposureCompensation) > 1.5f) {
            out.add("曝光补偿较大（${options.exposureCompensation} EV），画面可能明显变化。")
        }
        return out
    }

    /**
     * Compared with a strict greater-than, so an image of exactly 20,000,000 pixels gets no size
     * warning.
     */
    private const val LARGE_IMAGE_PIXELS = 20_000_000
}
