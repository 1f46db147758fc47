/*
 * Turns raw photo bytes into a PhotoExif in one of two ways. read goes through ExifInterface,
 * while readTolerant finds a TIFF header itself and walks the IFD entries with the private Tiff
 * helper. Both pass numbers through the same format helpers, so equal values give equal strings
 * whichever way is used. Both return null instead of throwing when parsing fails or when no
 * shutter, aperture, ISO or focal value comes out.
 */
package com.soldelor.transfer

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object PhotoExifReader {

    /** 从照片 byte[] 里读 EXIF。读不到 / 解析异常一律返回 null（绝不抛）。 */
    fun read(bytes: ByteArray?): PhotoExif? {
        if (bytes == null || bytes.size < 4) return null
        // Any exception from building the ExifInterface or reading its tags becomes null through
        // getOrNull.
        return runCatching {
            val exif = ExifInterface(ByteArrayInputStream(bytes))

            val shutter = formatShutter(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))
            // The defaults 0.0 and -1 meet the non-positive checks in the format helpers, so a
            // missing tag becomes null.
            val aperture = formatAperture(exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0))
            val iso = formatIso(exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, -1))
            val focal = formatFocal(exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0))
            val lens = exif.getAttribute(ExifInterface.TAG_LENS_MODEL)?.trim()?.ifBlank { null }

            // Dimension tags default to 0, and takeIf turns 0 or a negative value into null.
            val w = exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0)
                .takeIf { it > 0 }
            val h = exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0)
                .takeIf { it > 0 }

            val result = PhotoExif(shutter, aperture, iso, focal, lens, w, h)
            // 一个参数都没解析到 → 当作无 EXIF，返回 null。
            if (result.shutter == null && result.aperture == null &&
                result.iso == null && result.focal == null) null else result
        }.getOrNull()
    }

    /** "0.003125" 秒 → "1/320"；"2.0" → "2s"；已是 "1/190" 这类分数直接带出。 */
    private fun formatShutter(raw: String?): String? {
        val s = raw?.trim()?.ifBlank { null } ?: return null
        // 已是分数串如 "1/190" —— 直接用。
        if (s.contains('/')) return s
        // A value with no slash that is not a number is returned unchanged rather than dropped.
        val sec = s.toDoubleOrNull() ?: return s
        return formatShutterFromSeconds(sec)
    }

    /** 曝光秒数 → "1/320"；≥1s 出 "2s"。 */
    private fun formatShutterFromSeconds(sec: Double): String? {
        if (sec <= 0.0) return null
        return when {
            // Below one second the reciprocal is rounded: 0.003125 gives 320.0 and "1/320", and
            // 0.3 gives 3.33 and "1/3".
            sec < 1.0 -> "1/${(1.0 / sec).roundToInt()}"
            // A value within 0.05 of a whole number prints as whole seconds, so 2.02 gives "2s"
            // while 2.5 gives "2.5s". Locale.US keeps the decimal separator a dot.
            abs(sec - sec.roundToInt()) < 0.05 -> "${sec.roundToInt()}s"
            else -> String.format(Locale.US, "%.1fs", sec)
        }
    }

    /** 2.0 → "F2"；1.78 → "F1.8"。 */
    private fun formatAperture(f: Double): String? {
        if (f <= 0.0) return null
        // The same 0.05 snap applies: 1.98 gives "F2", while 1.78 is 0.22 away from 2 and gives
        // "F1.8".
        return if (abs(f - f.roundToInt()) < 0.05) "F${f.roundToInt()}"
        else String.format(Locale.US, "F%.1f", f)
    }

    /**
     * Zero, or the -1 default from read, gives null.
     */
    private fun formatIso(iso: Int): String? = if (iso > 0) iso.toString() else null

    /** 26.0 → "26mm"；22.5 → "22.5mm"。 */
    private fun formatFocal(mm: Double): String? {
        if (mm <= 0.0) return null
        // 26.02 gives "26mm", and 22.5 gives "22.5mm".
        return if (abs(mm - mm.roundToInt()) < 0.05) "${mm.roundToInt()}mm"
        else String.format(Locale.US, "%.1fmm", mm)
    }

    /**
     * 容错读取：不依赖 ExifInterface 的分段解析，而是在文件头部内存里找 TIFF 头（以
     * "Exif\0\0" 起，或文件开头直接是 "II" / "MM" 小端/大端），然后按 TIFF 内部偏移
     * 解析 IFD0 + EXIF sub-IFD，取曝光/光圈/ISO/焦段/镜头/尺寸。
     * 既无核心曝光参数也无焦段时返回 null；解析异常同样返回 null。
     */
    fun readTolerant(bytes: ByteArray?): PhotoExif? {
        if (bytes == null || bytes.size < 32) return null
        return runCatching {
            // These returns leave readTolerant directly, because runCatching is inline.
            val start = findTiffStart(bytes) ?: return null
            val le = when {
                bytes[start].toInt() == 0x49 && bytes[start + 1].toInt() == 0x49 -> true   // "II"
                bytes[start].toInt() == 0x4D && bytes[start + 1].toInt() == 0x4D -> false  // "MM"
                else -> return null
            }
            val t = Tiff(bytes, start, le)
            if (t.u16(start + 2) != 42) return null            // TIFF magic
            // The IFD0 offset is relative to the TIFF start, so start is added; every later offset
            // follows the same rule.
            val ifd0 = t.readIfd(start + t.u32(start + 4).toInt())
            if (ifd0.isEmpty()) return null
            // A missing or zero exifOff leaves sub empty, so every lookup falls back to IFD0.
            val exifOff = t.number(ifd0[0x8769])?.toInt() ?: 0
            val sub = if (exifOff > 0) t.readIfd(start + exifOff) else emptyMap()
            // 按 tag 取条目偏移：sub-IFD 优先，缺了再回落 IFD0。
            fun entry(tag: Int) = sub[tag] ?: ifd0[tag]

            // rational also accepts integer types, so an exposure stored as whole seconds still
            // formats.
            val shutter = t.rational(entry(0x829A))?.let { formatShutterFromSeconds(it) }
            val aperture = t.rational(entry(0x829D))?.let { formatAperture(it) }
            val iso = t.number(entry(0x8827))?.toInt()?.let { formatIso(it) }
            val focal = t.rational(entry(0x920A))?.let { formatFocal(it) }
            val lens = t.ascii(entry(0xA434))?.trim()?.ifBlank { null }
            val w = t.number(entry(0xA002))?.toInt()?.takeIf { it > 0 }
            val h = t.number(entry(0xA003))?.toInt()?.takeIf { it > 0 }

            val result = PhotoExif(shutter, aperture, iso, focal, lens, w, h)
            // Lens and size alone are not enough to return a result.
            if (result.hasCore || result.focal != null) result else null
        }.getOrNull()
    }

    /**
     * 在前 128KB 内找 TIFF 起点：逐字节找 "Exif\0\0"，其后即 TIFF 头；
     * 文件开头就是 "II" / "MM"（裸 TIFF）时直接返回 0。上限 131072 防止极端大 buffer 全扫。
     */
    private fun findTiffStart(b: ByteArray): Int? {
        // Subtracting 8 keeps i + 5 inside the buffer. For a buffer of 128KB or more, only the
        // first 131064 positions are checked.
        val limit = minOf(b.size, 131072) - 8
        var i = 0
        while (i < limit) {
            if (b[i] == 'E'.code.toByte() && b[i + 1] == 'x'.code.toByte() && b[i + 2] == 'i'.code.toByte() &&
                b[i + 3] == 'f'.code.toByte() && b[i + 4] == 0.toByte() && b[i + 5] == 0.toByte()
            ) return i + 6
            // The bare "II"/"MM" check runs only at i == 0, after the "Exif\0\0" check at that
            // position.
            if (i == 0 && b.size > 8) {
                val leHead = b[0] == 'I'.code.toByte() && b[1] == 'I'.code.toByte()
                val beHead = b[0] == 'M'.code.toByte() && b[1] == 'M'.code.toByte()
                if (leHead || beHead) return 0
            }
            i++
        }
        return null
    }

    /** 极简 TIFF（IFD0 + Exif sub-IFD）解析器，只解析需要的标量/rational/ASCII。 */
    private class Tiff(
        val b: ByteArray,
        val start: Int,
        val little: Boolean,
    ) {
        // 全程先转 Int 再位运算（避免 Byte 符号位 / 溢出坑）。
        fun u8(o: Int) = if (o in b.indices) b[o].toInt() and 0xFF else 0
        /**
         * Bytes 2A 00 read as 42 in little-endian order and as 0x2A00 in big-endian order.
         */
        fun u16(o: Int) = if (little) u8(o) or (u8(o + 1) shl 8) else (u8(o) shl 8) or u8(o + 1)
        /**
         * Longs keep a top byte of 0x80 or more unsigned, so FF FF FF FF gives 4294967295, not -1.
         */
        fun u32(o: Int) = run {
            val b0 = u8(o).toLong(); val b1 = u8(o + 1).toLong()
            val b2 = u8(o + 2).toLong(); val b3 = u8(o + 3).toLong()
            if (little) b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
            else (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        }

        /**
         * Gives the bytes per value of each TIFF field type; an unknown type gives 0, and valueAt
         * rejects it.
         */
        private fun typeSize(t: Int) = when (t) {
            1, 2, 6, 7 -> 1; 3, 8 -> 2; 4, 9 -> 4; 11 -> 4; 5, 10 -> 8; 12 -> 8; else -> 0
        }

        /** IFD 条目值的真实偏移（≤4 字节内联则指向条目本身）。 */
        fun valueAt(entry: Int): Int? {
            val type = u16(entry + 2)
            val count = u32(entry + 4).toInt()
            // The count cap keeps typeSize × count small, at most 8 × 1048576 = 8388608, so it
            // cannot overflow Int.
            if (count <= 0 || count > 1_048_576) return null
            val total = typeSize(type) * count
            if (total <= 0) return null
            // A value of 4 bytes or less is stored inline in the entry's last four bytes. Anything
            // longer, such as one rational of 8 bytes, is stored at a start-relative offset that
            // must fit inside the buffer.
            if (total <= 4) return entry + 8
            val off = start + u32(entry + 8).toInt()
            if (off <= 0 || off + total > b.size) return null
            return off
        }

        fun readIfd(off: Int): Map<Int, Int> {
            // An offset at or before start, including a zero offset, gives an empty map.
            if (off <= start || off + 2 > b.size) return emptyMap()
            val n = u16(off)
            if (n <= 0 || n > 1024) return emptyMap()
            val map = HashMap<Int, Int>(n * 2)
            var i = 0
            while (i < n) {
                // Each entry is 12 bytes after the 2-byte count. If an entry runs past the end of
                // the buffer, the loop stops and keeps the entries already read.
                val e = off + 2 + i * 12
                if (e + 12 > b.size) break
                // The map holds entry offsets, not values, and number, rational and ascii decode
                // them later. When a tag appears twice, the later entry wins.
                map[u16(e)] = e
                i++
            }
            return map
        }

        fun number(entry: Int?): Long? {
            entry ?: return null
            val type = u16(entry + 2)
            val vo = valueAt(entry) ?: return null
            // Only the first value is read, and any type not listed gives null.
            return when (type) {
                3 -> u16(vo).toLong()
                4, 9 -> u32(vo)
                1, 7 -> u8(vo).toLong()
                8 -> u16(vo).toLong()
                else -> null
            }
        }

        fun rational(entry: Int?): Double? {
            entry ?: return null
            val type = u16(entry + 2)
            // Non-rational types go through number, and a result of zero or less becomes null.
            if (type != 5 && type != 10) return number(entry)?.toDouble()?.takeIf { it > 0 }
            val vo = valueAt(entry) ?: return null
            val num = u32(vo); val den = u32(vo + 4)
            if (den == 0L) return null
            // For type 10, a numerator above Int.MAX_VALUE is read as negative: 0xFFFFFFFF becomes
            // -1.
            val n = if (type == 10 && num > Int.MAX_VALUE) num - (1L shl 32) else num
            return n.toDouble() / den.toDouble()
        }

        fun ascii(entry: Int?): String? {
            entry ?: return null
            if (u16(entry + 2) != 2) return null
            val count = u32(entry + 4).toInt()
            val vo = valueAt(entry) ?: return null
            // The length is clipped to the bytes left in the buffer, and reading stops at the
            // first zero byte, so "ABC\0" with count 4 gives "ABC".
            val len = minOf(count, b.size - vo)
            if (len <= 0) return null
            var e = vo
            while (e < vo + len && b[e].toInt() != 0) e++
            return String(b, vo, e - vo, Charsets.US_ASCII)
        }
    }
}
