/*
 * Reads and writes NP3 picture-control files by fixed byte offsets and turns them into engine
 * settings. parse checks the magic and the 392-byte minimum, then decodes each signed field as an
 * unsigned byte minus 128. It then looks for an optional comment block after the base, and for an
 * optional tone-curve block after that comment or directly at the base end. serialize does the
 * reverse, and toEngineControl maps a parsed PictureControl onto PictureControlEngine values. All
 * three paths share the byte readers, writers and clamp helpers at the bottom.
 */
package com.soldelor.color

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * NP3 (Nikon Picture Control) 二进制文件解析器。
 *
 * 覆盖：parse(ByteArray): PictureControl，serialize(PictureControl): ByteArray，
 * toEngineControl(PictureControl): PictureControlEngine.PictureControl。
 */
object Np3 {

    /**
     * Four bytes, the last one zero; isNp3 compares all four, and serialize copies them to offset
     * 0.
     */
    val MAGIC = byteArrayOf('N'.code.toByte(), 'C'.code.toByte(), 'P'.code.toByte(), 0)
    private const val VERSION_STRING = "0310"

    // 固定偏移（0-based）
    private const val NAME_OFFSET = 24
    /**
     * The name field holds at most 19 bytes starting at NAME_OFFSET; parse stops early at the
     * first zero byte.
     */
    private const val NAME_MAX = 19
    /**
     * Each of these offsets holds one byte stored as value plus 128, so a byte of 128 decodes to
     * 0.
     */
    private const val SHARPENING_OFFSET = 82
    private const val MID_RANGE_SHARPENING_OFFSET = 242
    private const val CLARITY_OFFSET = 92
    private const val CONTRAST_OFFSET = 272
    private const val HIGHLIGHTS_OFFSET = 282
    private const val SHADOWS_OFFSET = 292
    private const val WHITE_LEVEL_OFFSET = 302
    private const val BLACK_LEVEL_OFFSET = 312
    private const val SATURATION_OFFSET = 322
    /**
     * Eight bands of three bytes each (hue, chroma, brightness), so the blender spans offsets 332
     * to 355.
     */
    private const val COLOR_BLENDER_OFFSET = 332
    /**
     * Three zones of four bytes each: a 12-bit hue in two bytes, then chroma and brightness.
     */
    private const val COLOR_GRADING_OFFSET = 368
    private const val GRADING_BLENDING_OFFSET = 384
    private const val GRADING_BALANCE_OFFSET = 386

    /**
     * Both flags must be 1 for a comment block to be recognised; its big-endian length sits at
     * offset 392.
     */
    private const val COMMENT_FLAG_A = 389
    private const val COMMENT_FLAG_B = 390
    /**
     * When no comment is present, this byte set to 2 marks a tone-curve block starting at offset
     * 392.
     */
    private const val TONE_CURVE_FLAG = 391
    /**
     * These are the contrast, highlights, shadows, white-level and black-level offsets; serialize
     * writes 1 to each when a curve is present, and parse then ignores them.
     */
    private val TONE_CURVE_SENTINEL_OFFSETS = intArrayOf(CONTRAST_OFFSET, HIGHLIGHTS_OFFSET, SHADOWS_OFFSET, WHITE_LEVEL_OFFSET, BLACK_LEVEL_OFFSET)

    /**
     * Block marker value; it is also written after a comment block to say that a curve follows.
     */
    private const val TONE_CURVE_CHUNK_TYPE = 2
    /**
     * The 257 sample words begin 68 bytes into the curve block; the point count is at +12 and the
     * point pairs start at +13.
     */
    private const val TONE_CURVE_RAW_DELTA = 68
    /**
     * Trailing bytes after the samples; tailCurve relies on them to locate the samples from the
     * file end.
     */
    private const val TONE_CURVE_TAIL = 4

    /**
     * The order of this list fixes each band's slot in the blender area, so reordering it moves
     * every band's bytes.
     */
    val BLENDER_BANDS = listOf("red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta")
    /**
     * Base hue in degrees for each band; toEngineControl shifts it by half the band's stored hue.
     */
    val BLENDER_BAND_HUE = linkedMapOf(
        "red" to 0f, "orange" to 30f, "yellow" to 60f, "green" to 120f,
        "cyan" to 180f, "blue" to 240f, "purple" to 280f, "magenta" to 320f
    )

    /**
     * Size of the base block; the comment length word and any tone-curve block start exactly here.
     */
    const val BASE_LENGTH = 392

    /**
     * Result of parseOrFailure, so callers can branch without catching exceptions.
     */
    sealed interface Result {
        data class Ok(val control: PictureControl) : Result
        data class Failure(val reason: String) : Result
    }

    data class BlenderValues(val hue: Int = 0, val chroma: Int = 0, val brightness: Int = 0) {
        /**
         * A band counts as neutral only when all three values are zero; describe and
         * toEngineControl skip neutral bands.
         */
        val isNeutral: Boolean get() = hue == 0 && chroma == 0 && brightness == 0
    }

    data class GradingValues(val hue: Int = 0, val chroma: Int = 0, val brightness: Int = 0) {
        /**
         * Hue is ignored here because a zone with zero chroma and brightness has no visible
         * effect; describe checks hue separately.
         */
        val isNeutral: Boolean get() = chroma == 0 && brightness == 0
    }

    data class PictureControl(
        val name: String = "",
        val comment: String? = null,
        val sharpening: Float = 2f,
        val midRangeSharpening: Float = 1f,
        val clarity: Float = 0.5f,
        val contrast: Int = 0,
        val highlights: Int = 0,
        val shadows: Int = 0,
        val whiteLevel: Int = 0,
        val blackLevel: Int = 0,
        val saturation: Int = 0,
        val colorBlender: Map<String, BlenderValues> = BLENDER_BANDS.associateWith { BlenderValues() },
        val colorGrading: Map<String, GradingValues> = mapOf(
            "highlights" to GradingValues(),
            "midTone" to GradingValues(),
            "shadows" to GradingValues()
        ),
        val gradingBlending: Int = 50,
        val gradingBalance: Int = 0,
        val toneCurveRaw: IntArray? = null,
        val toneCurvePoints: List<Pair<Int, Int>> = emptyList()
    ) {
        // Tied to the raw samples alone, not to toneCurvePoints; serialize and toEngineControl
        // both switch on this.
        val hasToneCurve: Boolean get() = toneCurveRaw != null

        // Builds a readable multi-line summary; when a curve exists, the five tone fields are not
        // shown because the file stores sentinels in their place.
        fun describe(): String {
            val sb = StringBuilder()
            sb.appendLine("名称        : $name")
            sb.appendLine("注释        : ${comment ?: "（无）"}")
            sb.appendLine("锐化        : ${fmt(sharpening)}   中等锐化: ${fmt(midRangeSharpening)}   清晰度: ${fmt(clarity)}")
            if (hasToneCurve) {
                sb.appendLine("色调参数    : 由色调曲线承载（五项在文件中为哨兵值）")
                sb.appendLine("色调曲线    : ${toneCurveRaw?.size ?: 0} 点采样，${toneCurvePoints.size} 个控制点 $toneCurvePoints")
            } else {
                sb.appendLine("对比度      : ${sgn(contrast)}   亮部: ${sgn(highlights)}   阴影: ${sgn(shadows)}")
                sb.appendLine("白位        : ${sgn(whiteLevel)}   黑位: ${sgn(blackLevel)}   饱和度: ${sgn(saturation)}")
            }
            sb.appendLine("色彩混合器  :")
            for (band in BLENDER_BANDS) {
                val v = colorBlender[band] ?: BlenderValues()
                if (!v.isNeutral) {
                    sb.appendLine("    ${band.padEnd(8)} 色相 ${sgn(v.hue)}   彩度 ${sgn(v.chroma)}   亮度 ${sgn(v.brightness)}")
                }
            }
            sb.appendLine("色彩分级    :")
            for ((key, label) in listOf("highlights" to "高光", "midTone" to "中间调", "shadows" to "阴影")) {
                val v = colorGrading[key] ?: GradingValues()
                // A zone is left out only when hue, chroma and brightness are all zero.
                if (v.isNeutral && v.hue == 0) continue
                sb.appendLine("    ${label.padEnd(6)} 色相 ${v.hue.toString().padStart(3)}°  彩度 ${sgn(v.chroma)}  亮度 ${sgn(v.brightness)}")
            }
            sb.appendLine("    混合 ${sgn(gradingBlending)}   平衡 ${sgn(gradingBalance)}")
            return sb.toString()
        }

        private fun fmt(v: Float): String =
            if (v >= 0f) String.format("+%.2f", v) else String.format("%.2f", v)

        // Prefixes non-negative values with a plus sign, so 0 prints as +0 and -5 prints as -5.
        private fun sgn(v: Int): String = if (v >= 0) "+$v" else v.toString()
    }

    /**
     * Requires at least 8 bytes even though only the first 4 are compared.
     */
    fun isNp3(data: ByteArray): Boolean {
        return data.size >= 8 &&
            data[0] == MAGIC[0] && data[1] == MAGIC[1] &&
            data[2] == MAGIC[2] && data[3] == MAGIC[3]
    }

    fun parse(data: ByteArray): PictureControl {
        require(isNp3(data)) { "不是 NP3 文件：缺少 NCP 标识" }
        // parseOrFailure relies on require throwing IllegalArgumentException, so these messages
        // become the Failure reason.
        require(data.size >= BASE_LENGTH) { "NP3 文件过短：${data.size} 字节，至少需要 $BASE_LENGTH 字节" }

        // Found before decoding the tone fields because a curve block turns those five bytes into
        // sentinels.
        val curveStart = toneCurveStart(data)
        val hasCurve = curveStart != null
        // A block marker whose 257 samples are cut off is a broken file, not a missing curve.
        curveStart?.let { require(it + TONE_CURVE_RAW_DELTA + 257 * 2 <= data.size) { "NP3 文件过短：色调曲线块不完整" } }

        val nameRaw = StringBuilder()
        for (i in 0 until NAME_MAX) {
            val b = readU8(data, NAME_OFFSET + i)
            if (b == 0) break
            // Each byte maps straight to the char with the same code, so bytes above 127 are not
            // decoded as UTF-8.
            nameRaw.append(b.toChar())
        }
        val name = nameRaw.toString()

        // Quarter steps: a byte of 140 gives (140 - 128) / 4 = 3.0, matching serialize, which
        // writes 3.0 * 4 + 128.
        val sharpening = (readU8(data, SHARPENING_OFFSET) - 128) / 4f
        val midRangeSharpening = (readU8(data, MID_RANGE_SHARPENING_OFFSET) - 128) / 4f
        val clarity = (readU8(data, CLARITY_OFFSET) - 128) / 4f

        val saturation = readU8(data, SATURATION_OFFSET) - 128
        // With a curve block present, these bytes hold sentinels, so the fields are reported as 0.
        val contrast = if (hasCurve) 0 else readU8(data, CONTRAST_OFFSET) - 128
        val highlights = if (hasCurve) 0 else readU8(data, HIGHLIGHTS_OFFSET) - 128
        val shadows = if (hasCurve) 0 else readU8(data, SHADOWS_OFFSET) - 128
        val whiteLevel = if (hasCurve) 0 else readU8(data, WHITE_LEVEL_OFFSET) - 128
        val blackLevel = if (hasCurve) 0 else readU8(data, BLACK_LEVEL_OFFSET) - 128

        val colorBlender = mutableMapOf<String, BlenderValues>()
        for ((i, band) in BLENDER_BANDS.withIndex()) {
            val off = COLOR_BLENDER_OFFSET + i * 3
            colorBlender[band] = BlenderValues(
                readU8(data, off) - 128,
                readU8(data, off + 1) - 128,
                readU8(data, off + 2) - 128
            )
        }

        val zones = listOf("highlights", "midTone", "shadows")
        val colorGrading = mutableMapOf<String, GradingValues>()
        for ((i, zone) in zones.withIndex()) {
            val off = COLOR_GRADING_OFFSET + i * 4
            // Only the low nibble of the first byte is kept, which drops the 0x80 that serialize
            // adds: bytes 0x81 and 0x2C give 0x100 + 0x2C = 300 degrees.
            val hue = ((readU8(data, off) and 0x0F) shl 8) + readU8(data, off + 1)
            colorGrading[zone] = GradingValues(
                hue,
                readU8(data, off + 2) - 128,
                readU8(data, off + 3) - 128
            )
        }

        val gradingBlending = readU8(data, GRADING_BLENDING_OFFSET) - 128
        val gradingBalance = readU8(data, GRADING_BALANCE_OFFSET) - 128

        val comment = readComment(data)
        var toneCurveRaw: IntArray? = null
        var toneCurvePoints: List<Pair<Int, Int>> = emptyList()

        // Samples are read as big-endian words; if they fail isValidCurve, the control points are
        // dropped as well.
        curveStart?.let { start ->
            val raw = IntArray(257) { i -> readU16Be(data, start + TONE_CURVE_RAW_DELTA + i * 2) }
            if (isValidCurve(raw)) {
                toneCurveRaw = raw
                // The point count is capped at 20, the same limit serialize uses.
                val n = min(readU8(data, start + 12), 20)
                val points = mutableListOf<Pair<Int, Int>>()
                for (i in 0 until n) {
                    val off = start + 13 + i * 2
                    points.add(readU8(data, off) to readU8(data, off + 1))
                }
                toneCurvePoints = points
            }
        }
        // When no usable curve block was found, the last 514 sample bytes before the 4-byte tail
        // are tried instead; this can set toneCurveRaw even though the five tone fields were read
        // as real values.
        toneCurveRaw = toneCurveRaw ?: tailCurve(data)

        return PictureControl(
            name = name,
            comment = comment,
            sharpening = sharpening,
            midRangeSharpening = midRangeSharpening,
            clarity = clarity,
            contrast = contrast,
            highlights = highlights,
            shadows = shadows,
            whiteLevel = whiteLevel,
            blackLevel = blackLevel,
            saturation = saturation,
            colorBlender = colorBlender,
            colorGrading = colorGrading,
            gradingBlending = gradingBlending,
            gradingBalance = gradingBalance,
            toneCurveRaw = toneCurveRaw,
            toneCurvePoints = toneCurvePoints
        )
    }

    /**
     * Only IllegalArgumentException becomes a Failure; any other exception from parse still
     * propagates.
     */
    fun parseOrFailure(data: ByteArray): Result {
        return try {
            Result.Ok(parse(data))
        } catch (e: IllegalArgumentException) {
            Result.Failure(e.message ?: "解析失败")
        }
    }

    /**
     * A curve needs exactly 257 samples, each in 0..32767, and each sample may fall at most 32
     * below the one before it: 1000 followed by 968 passes, while 1000 followed by 967 fails.
     */
    internal fun isValidCurve(values: IntArray): Boolean {
        if (values.size != 257) return false
        for (i in values.indices) {
            val v = values[i]
            if (v !in 0..0x7FFF) return false
            if (i > 0 && v < values[i - 1] - 32) return false
        }
        return true
    }

    /**
     * serialize always ends a curve file with the samples followed by TONE_CURVE_TAIL bytes, so
     * reading back 4 + 514 bytes from the end finds them; files shorter than 518 bytes return
     * null.
     */
    internal fun tailCurve(data: ByteArray): IntArray? {
        if (data.size < TONE_CURVE_TAIL + 257 * 2) return null
        val start = data.size - TONE_CURVE_TAIL - 257 * 2
        val raw = IntArray(257) { i ->
            val off = start + i * 2
            ((data[off].toInt() and 0xFF) shl 8) or (data[off + 1].toInt() and 0xFF)
        }
        return if (isValidCurve(raw)) raw else null
    }

    private fun commentPayloadLength(data: ByteArray): Int? {
        // 396 bytes are needed so that the four-byte length at 392 can be read.
        if (data.size < COMMENT_FLAG_B + 2 + 4) return null
        if (readU8(data, COMMENT_FLAG_A) != 1 || readU8(data, COMMENT_FLAG_B) != 1) return null
        val length = readU32Be(data, BASE_LENGTH)
        // Zero or odd lengths are rejected; serialize always pads to an even length of at least
        // one byte more than the text.
        if (length == 0 || length % 2 != 0) return null
        return length
    }

    private fun readComment(data: ByteArray): String? {
        val length = commentPayloadLength(data) ?: return null
        val start = BASE_LENGTH + 4
        // Returns null, not a truncated string, when the stated length runs past the end of the
        // data.
        if (start + length > data.size) return null
        var end = start + length
        // The text ends at the first zero byte inside the payload, which strips the padding
        // serialize adds.
        for (i in start until end) {
            if (data[i] == 0.toByte()) { end = i; break }
        }
        return String(data, start, end - start, Charsets.UTF_8)
    }

    /**
     * Returns the offset of the curve block, or null when there is none.
     */
    private fun toneCurveStart(data: ByteArray): Int? {
        val length = commentPayloadLength(data)
        // With a comment, the marker follows the comment payload, and it alone decides; the flag
        // byte at 391 is not consulted in that case.
        if (length != null) {
            // Example: a 4-byte comment gives a marker at 392 + 4 + 4 = 400 and a block starting
            // at 404.
            val markerOff = BASE_LENGTH + 4 + length
            val start = markerOff + 4
            if (start > data.size) return null
            if (readU32Be(data, markerOff) != TONE_CURVE_CHUNK_TYPE) return null
            return start
        }
        // 978 bytes is the base plus 4 plus the 68-byte header plus 514 sample bytes, the minimum
        // checked before using the flag byte.
        if (data.size < BASE_LENGTH + 4 + TONE_CURVE_RAW_DELTA + 257 * 2) return null
        if (readU8(data, TONE_CURVE_FLAG) != TONE_CURVE_CHUNK_TYPE) return null
        return BASE_LENGTH
    }

    /**
     * The output is 392 bytes with neither a comment nor a curve, 978 bytes with a curve only, and
     * longer when a comment is added.
     */
    fun serialize(pc: PictureControl): ByteArray {
        // comment 非空时追加注释块；有 toneCurveRaw 时五项色调参数写为哨兵值，并追加色调曲线块。
        val hasComment = !pc.comment.isNullOrEmpty()
        val hasCurve = pc.hasToneCurve

        // 拼装 base，固定写入 BASE_LENGTH 字节，参数随后逐字段填充。
        var payload = ByteArray(BASE_LENGTH)

        // Besides the magic and version, the fixed header bytes below are written as constants;
        // parse checks only the magic.
        MAGIC.copyInto(payload, 0)
        payload[6] = 1
        payload[10] = 4

        val version = VERSION_STRING.toByteArray(Charsets.US_ASCII)
        for (i in version.indices) payload[12 + i] = version[i]

        payload[18] = 2
        payload[0x17] = 20
        payload[0x4C] = 2
        payload[0x4E] = 32
        payload[0x50] = 4
        payload[0x54] = 2
        payload[0x58] = 5

        val nameBytes = pc.name.toByteArray(Charsets.US_ASCII)
        // The name is cut to 19 bytes; with fewer bytes, the following byte stays zero, which ends
        // parse's name loop.
        val nameLen = min(nameBytes.size, NAME_MAX)
        for (i in 0 until nameLen) payload[NAME_OFFSET + i] = nameBytes[i]

        // Sharpening is clamped to -3..9, so the byte ranges from 116 to 164 and never overflows.
        payload[SHARPENING_OFFSET] = (clamp(pc.sharpening, -3f, 9f) * 4 + 128).roundToInt().toByte()
        payload[MID_RANGE_SHARPENING_OFFSET] = (clamp(pc.midRangeSharpening, -5f, 5f) * 4 + 128).roundToInt().toByte()
        payload[CLARITY_OFFSET] = (clamp(pc.clarity, -5f, 5f) * 4 + 128).roundToInt().toByte()

        // When a curve is present these five bytes are left for the sentinels written further
        // below.
        if (!hasCurve) {
            // Clamping to ±100 keeps value + 128 within 28..228, which fits in one unsigned byte.
            payload[CONTRAST_OFFSET] = (clamp(pc.contrast, -100, 100) + 128).toByte()
            payload[HIGHLIGHTS_OFFSET] = (clamp(pc.highlights, -100, 100) + 128).toByte()
            payload[SHADOWS_OFFSET] = (clamp(pc.shadows, -100, 100) + 128).toByte()
            payload[WHITE_LEVEL_OFFSET] = (clamp(pc.whiteLevel, -100, 100) + 128).toByte()
            payload[BLACK_LEVEL_OFFSET] = (clamp(pc.blackLevel, -100, 100) + 128).toByte()
        }

        payload[SATURATION_OFFSET] = (clamp(pc.saturation, -100, 100) + 128).toByte()

        for ((i, band) in BLENDER_BANDS.withIndex()) {
            val off = COLOR_BLENDER_OFFSET + i * 3
            val v = pc.colorBlender[band] ?: BlenderValues()
            payload[off] = (clamp(v.hue, -100, 100) + 128).toByte()
            payload[off + 1] = (clamp(v.chroma, -100, 100) + 128).toByte()
            payload[off + 2] = (clamp(v.brightness, -100, 100) + 128).toByte()
        }

        for ((i, zone) in listOf("highlights", "midTone", "shadows").withIndex()) {
            val off = COLOR_GRADING_OFFSET + i * 4
            val v = pc.colorGrading[zone] ?: GradingValues()
            // Wraps any hue into 0..359, so -30 becomes 330 and 720 becomes 0.
            val hue = ((v.hue % 360) + 360) % 360
            // The high byte gets 128 added; parse masks it off. A hue of 300 gives bytes 0x81 and
            // 0x2C.
            payload[off] = (128 + (hue shr 8)).toByte()
            payload[off + 1] = (hue and 0xFF).toByte()
            payload[off + 2] = (clamp(v.chroma, -100, 100) + 128).toByte()
            payload[off + 3] = (clamp(v.brightness, -100, 100) + 128).toByte()
        }

        payload[GRADING_BLENDING_OFFSET] = (clamp(pc.gradingBlending, -100, 100) + 128).toByte()
        payload[GRADING_BALANCE_OFFSET] = (clamp(pc.gradingBalance, -100, 100) + 128).toByte()

        var commentBlock: ByteArray? = null
        if (hasComment) {
            val comment = pc.comment!!.toByteArray(Charsets.UTF_8)
            // Padding always adds a zero terminator and keeps the length even, as
            // commentPayloadLength requires: 3 text bytes pad to 4, and 4 text bytes pad to 6.
            val padded = if (comment.size % 2 == 0) comment.size + 2 else comment.size + 1
            commentBlock = ByteArray(padded)
            comment.copyInto(commentBlock, 0, 0, comment.size)
            payload[COMMENT_FLAG_A] = 1
            payload[COMMENT_FLAG_B] = 1
            // The order is length word, padded text, then marker word; toneCurveStart expects
            // exactly this layout.
            payload += encodeU32Be(padded)
            payload += commentBlock
            // The marker is 0 when no curve follows, so toneCurveStart finds no curve block for
            // such a file.
            payload += encodeU32Be(if (hasCurve) TONE_CURVE_CHUNK_TYPE else 0)
        }

        if (!hasCurve) return payload

        // 色调曲线块：+12 控制点数，+13 起控制点对，+68 起 257 个大端 16 位采样，末尾 4 字节
        val curveStart = if (hasComment) payload.size else BASE_LENGTH
        if (!hasComment) {
            payload[TONE_CURVE_FLAG] = TONE_CURVE_CHUNK_TYPE.toByte()
        }
        for (off in TONE_CURVE_SENTINEL_OFFSETS) {
            payload[off] = 1
        }

        // 68 + 514 + 4 = 586 bytes are appended after curveStart.
        val extra = TONE_CURVE_RAW_DELTA + 257 * 2 + TONE_CURVE_TAIL
        val full = ByteArray(curveStart + extra)
        payload.copyInto(full, 0)

        // Only the first 20 points are written, and each coordinate is clamped to 0..255.
        val points = pc.toneCurvePoints.take(20)
        full[curveStart + 12] = points.size.toByte()
        for ((i, pt) in points.withIndex()) {
            val off = curveStart + 13 + i * 2
            full[off] = clamp(pt.first, 0, 255).toByte()
            full[off + 1] = clamp(pt.second, 0, 255).toByte()
        }

        // 写入 257 个 16 位原始曲线采样
        val raw = pc.toneCurveRaw
        for (i in 0 until 257) {
            // Missing samples are written as 0 when the array is shorter than 257.
            val value = if (raw != null && i < raw.size) raw[i] else 0
            writeU16Be(full, curveStart + TONE_CURVE_RAW_DELTA + i * 2, clamp(value, 0, 0x7FFF))
        }

        return full
    }

    /**
     * Converts the file values into engine parameters, mostly by scaling them to fractions and
     * clamping them.
     */
    fun toEngineControl(pc: PictureControl): PictureControlEngine.PictureControl {
        val hueAdjusts = BLENDER_BANDS.mapNotNull { band ->
            val bv = pc.colorBlender[band] ?: return@mapNotNull null
            if (bv.isNeutral) return@mapNotNull null
            val baseHue = BLENDER_BAND_HUE[band] ?: return@mapNotNull null
            // Adds half the stored hue to the band's base hue and wraps the result: red with hue
            // -100 gives 0 - 50, which becomes 310.
            val shiftedHue = ((baseHue + bv.hue * 0.5f) % 360f + 360f) % 360f
            // Chroma and brightness become factors of 1 + value/100, so a chroma of 20 gives 1.2
            // and -100 gives 0.
            PictureControlEngine.HueAdjust(shiftedHue, 40f, 1f + bv.chroma / 100f, 1f + bv.brightness / 100f)
        }

        val rawCurve = pc.toneCurveRaw
        // A stored curve takes precedence; otherwise a curve is built from contrast alone, where a
        // contrast of 100 gives 0.5.
        val toneCurve = if (rawCurve != null) {
            toneCurveFromSamples(rawCurve)
        } else {
            PictureControlEngine.makeContrastCurve(pc.contrast / 100f * 0.5f, 0.46f)
        }

        val gradingBands = listOf("highlights", "midTone", "shadows").mapNotNull { zoneName ->
            val gv = pc.colorGrading[zoneName] ?: return@mapNotNull null
            val zone = when (zoneName) {
                "highlights" -> PictureControlEngine.GradeZone.HIGHLIGHTS
                "midTone" -> PictureControlEngine.GradeZone.MIDTONE
                else -> PictureControlEngine.GradeZone.SHADOWS
            }
            // Negative chroma clamps to 0; a zone is dropped when both strengths stay under 0.02,
            // for example chroma 2 (0.016) with brightness 1 (0.008).
            val sat = clamp(gv.chroma / 127f, 0f, 1f)
            val bri = clamp(gv.brightness / 128f, -1f, 1f)
            if (sat < 0.02f && abs(bri) < 0.02f) return@mapNotNull null
            PictureControlEngine.GradingBand(zone, ((gv.hue % 360 + 360) % 360).toFloat(), sat, bri)
        }

        val clarityClamp = clamp(pc.clarity / 5f, -1f, 1f)
        // Negative clarity is discarded, and clarity 5 scales to 1, which is then halved to 0.5 in
        // the result.
        val clarityValue = if (clarityClamp > 0f) clarityClamp else 0f
        val sharpenValue = clamp(pc.sharpening / 9f, 0f, 1f)
        // Derived from midRangeSharpening and passed on as midRangeSharpening, while the
        // sharpenRadius field itself is fixed at 1.
        val midRangeValue = clamp(pc.midRangeSharpening / 5f, 0f, 1f)
        val clamp01: (Float) -> Float = { v -> clamp(v, -1f, 1f) }

        val directives = StringBuilder()
        directives.append("来自 NP3「${pc.name}」")
        if (!pc.comment.isNullOrEmpty()) directives.append("，注释：${pc.comment}")

        directives.append("；色彩分级 高光(${gradingDesc(pc, "highlights")})")
        directives.append(" 中间调(${gradingDesc(pc, "midTone")})")
        directives.append(" 阴影(${gradingDesc(pc, "shadows")})")
        directives.append("，混合 ${pc.gradingBlending} 平衡 ${pc.gradingBalance}")
        // The four tone values are listed only when they were not replaced by a curve.
        if (!pc.hasToneCurve) directives.append("；亮部 ${pc.highlights} 阴影 ${pc.shadows} 白位 ${pc.whiteLevel} 黑位 ${pc.blackLevel}")

        return PictureControlEngine.PictureControl(
            key = "np3:${pc.name}",
            nameZh = pc.name.ifEmpty { "自定义优化校准" },
            nameEn = pc.name.ifEmpty { "Custom Picture Control" },
            curve = toneCurve,
            saturation = clamp(1f + pc.saturation / 200f, 0.5f, 1.5f),
            clarity = clarityValue * 0.5f,
            sharpening = sharpenValue * 0.8f,
            sharpenRadius = 1,
            hueAdjusts = hueAdjusts,
            highlights = if (pc.hasToneCurve) 0f else clamp01(pc.highlights / 100f),
            shadows = if (pc.hasToneCurve) 0f else clamp01(pc.shadows / 100f),
            whiteLevel = if (pc.hasToneCurve) 0f else clamp01(pc.whiteLevel / 100f),
            blackLevel = if (pc.hasToneCurve) 0f else clamp01(pc.blackLevel / 100f),
            midRangeSharpening = midRangeValue * 0.6f,
            grading = gradingBands,
            provenance = "np3-parameters",
            notes = directives.toString()
        )
    }

    private fun gradingDesc(pc: PictureControl, key: String): String {
        val values = pc.colorGrading[key] ?: return "无"
        return "色相${values.hue}° 彩度${values.chroma} 亮度${values.brightness}"
    }

    /**
     * Resamples the raw samples onto 17 evenly spaced knots. With 257 samples, knot i falls
     * exactly on sample 16i, so the fractional part is zero.
     */
    private fun toneCurveFromSamples(raw: IntArray): PictureControlEngine.ToneCurve {
        require(raw.isNotEmpty()) { "色调曲线采样不能为空" }
        val xs = FloatArray(17) { it / 16f }
        val ys = FloatArray(17)
        val last = raw.size - 1
        for (i in 0 until 17) {
            val t = i / 16f * last
            var idx = t.toInt().coerceIn(0, last)
            val frac = t - idx
            val low = if (last == 0) 0f else raw[idx].toFloat() / 32767f
            // The last knot has no next sample and uses its own value.
            val high = if (idx + 1 <= last) raw[idx + 1].toFloat() / 32767f else low
            val value = low + (high - low) * frac
            ys[i] = value.coerceIn(0f, 1f)
        }
        // Raising each knot to at least its predecessor makes the curve non-decreasing before both
        // ends are pinned to 0 and 1.
        for (i in 1 until 17) {
            if (ys[i] < ys[i - 1]) ys[i] = ys[i - 1]
        }
        ys[0] = 0f
        ys[16] = 1f
        return PictureControlEngine.ToneCurve(xs, ys)
    }

    private fun readU8(data: ByteArray, offset: Int): Int = data[offset].toInt() and 0xFF

    private fun readU16Be(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    private fun writeU16Be(data: ByteArray, offset: Int, value: Int) {
        data[offset] = ((value shr 8) and 0xFF).toByte()
        data[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * ByteBuffer.wrap throws if fewer than four bytes remain at offset, so callers check the
     * length first.
     */
    private fun readU32Be(data: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN).int

    private fun encodeU32Be(value: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array()

    private fun clamp(v: Float, lo: Float, hi: Float): Float =
        max(lo, min(hi, v))

    /**
     * Unlike the Float version, this does not go through min and max, but the result is the same
     * for lo <= hi.
     */
    private fun clamp(v: Int, lo: Int, hi: Int): Int =
        if (v < lo) lo else if (v > hi) hi else v

    /**
     * Inclusive comparison, so a difference exactly equal to the tolerance still counts as equal.
     */
    fun approximatelyEqual(a: Float, b: Float, tolerance: Float = 1e-4f): Boolean =
        abs(a - b) <= tolerance
}
