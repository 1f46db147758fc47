/*
 * Turns an NP3 byte array into a slot record. build checks the size and magic, reads the embedded
 * name, and assembles either a full record or a minimal one. A record is a base marker and a zero
 * byte, a 32-byte NUL-padded name block, and a two-byte flag. The full form adds 64 parameter
 * bytes and 514 curve bytes cut from the end of the NP3. curveSlice chooses between the two forms,
 * and baseOf picks the marker from the version field or the name.
 */
package com.soldelor.color

/**
 * 把 NP3 字节序列化成可写入槽位的记录。
 *
 * 两种记录形态：
 * - 完整记录（614B）：基础档标记(2) + 名称块(32) + 0,1 + 参数块(64) + 曲线段(514)。
 * - 最小记录（36B）：基础档标记(2) + 名称块(32) + 0,0。
 */
object Np3Record {

    /** 记录头：基础档标记(2) + 名称块(32)。 */
    private const val HEADER_BYTES = 2 + 32

    /** 名称块：ASCII 名（至多 31 字节）+ NUL 填充。 */
    private const val NAME_BYTES = 2 + 30

    /** 参数块：NP3 中紧挨曲线段之前的 64 字节。 */
    private const val PARAM_BYTES = 64

    /** 曲线段：257 个 u16BE 采样。 */
    private const val CURVE_BYTES = 2 + 510 + 2

    /** NP3 末尾、曲线段之后的 4 字节（不拷贝）。 */
    private const val CURVE_TAIL = 4

    /** 完整记录总字节。 */
    const val FULL_RECORD_BYTES = HEADER_BYTES + 2 + PARAM_BYTES + CURVE_BYTES  // 614

    /** 最小记录总字节（36B）。 */
    const val MINIMAL_RECORD_BYTES = HEADER_BYTES + 2

    /** 基础档：标准。 */
    private const val BASE_STANDARD = 0x01

    /** 基础档：鲜艳（velvia / Vivid 类）。 */
    private const val BASE_VIVID = 0x03

    /** NP3 文件头版本（12..15）"0310"=自由色版。 */
    private const val VERSION_FLEXIBLE_COLOR = "\u0030\u0033\u0031\u0030"

    /** NP3 头内版本号偏移。 */
    private const val NP3_VERSION_OFFSET = 12

    /** NP3 头内嵌名偏移。 */
    private const val NP3_NAME_OFFSET = 24

    /** NP3 名称上限 19 字符。 */
    private const val NP3_NAME_MAX = 19

    /** 槽数。 */
    const val SLOT_COUNT = 9

    /**
     * record is FULL_RECORD_BYTES long when hasParameters is true, and MINIMAL_RECORD_BYTES
     * otherwise.
     */
    data class Built(
        val record: ByteArray,
        /** NP3 内嵌名（ASCII）。 */
        val name: String,
        /** true=完整档（含参数与曲线），false=最小档。 */
        val hasParameters: Boolean,
    )

    /**
     * NP3 → 槽位记录；非法输入（过短、魔数不符、名称为空）返回 null。
     * 曲线段不合法时退为最小记录。
     */
    fun build(np3: ByteArray): Built? {
        /**
         * A file may pass this floor but be shorter than 582 bytes. It still builds, as a minimal
         * record, because curveSlice then returns null.
         */
        if (np3.size < 60) return null
        if (!np3.copyOfRange(0, 4).contentEquals(Np3.MAGIC)) return null
        val name = readName(np3)
        /**
         * readName returns an empty string for short input or non-printable bytes, so all of those
         * cases also end as null here.
         */
        if (name.isBlank()) return null
        val curve = curveSlice(np3) ?: return Built(
            record = byteArrayOf(baseOf(np3, name), 0) + nameBlock(name) + byteArrayOf(0, 0),
            name = name, hasParameters = false)
        // 参数块：曲线段（及尾 4 字节）之前的 64 字节
        val record = byteArrayOf(baseOf(np3, name), 0) + nameBlock(name) +
            byteArrayOf(0, 1) +
            np3.copyOfRange(np3.size - CURVE_TAIL - CURVE_BYTES - PARAM_BYTES, np3.size - CURVE_TAIL - CURVE_BYTES) +
            curve
        /**
         * Everything is measured from the end of the NP3. For a 1000-byte file, the parameters are
         * bytes 418..481 and the curve is bytes 482..995.
         */
        return Built(record, name, hasParameters = true)
    }

    /** 基础档标记：自由色版或名含 velvia/vivid 为 VIVID，其余为 STANDARD。 */
    private fun baseOf(np3: ByteArray, name: String): Byte {
        // The size check guards the String constructor. Through build, the 60-byte floor already
        // guarantees it.
        val free = np3.size >= NP3_VERSION_OFFSET + 4 &&
            String(np3, NP3_VERSION_OFFSET, 4, Charsets.US_ASCII) == VERSION_FLEXIBLE_COLOR
        if (free) return BASE_VIVID.toByte()
        val lower = name.lowercase()
        // The name match ignores case, so "VELVIA_2" also selects the vivid base.
        return if ("velvia" in lower || "vivid" in lower) BASE_VIVID.toByte() else BASE_STANDARD.toByte()
    }

    /**
     * The block is 32 bytes, and at most 31 are copied, so at least one NUL always ends it.
     */
    private fun nameBlock(name: String): ByteArray = ByteArray(NAME_BYTES).also { block ->
        val a = name.toByteArray(Charsets.US_ASCII)
        // Names from readName are printable ASCII, so the encoding loses nothing when build
        // supplies the name.
        a.copyInto(block, 0, 0, minOf(a.size, 31))
    }

    /** NP3 内嵌名：偏移 24 起的 cstring（至多 19 字符，遇 NUL 停），须全为可打印 ASCII，否则返回空串；结果去首尾空白。 */
    fun readName(np3: ByteArray): String {
        // 43 is 24 + 19, so all 19 possible name bytes are in range.
        if (np3.size < 43) return ""
        val sb = StringBuilder()
        var i = 0
        while (i < NP3_NAME_MAX) {
            val b = np3[NP3_NAME_OFFSET + i].toInt() and 0xff
            if (b == 0) break
            // Any byte outside the printable range rejects the whole name instead of truncating
            // it.
            if (b !in 0x20..0x7e) return ""
            sb.append(b.toChar()); i++
        }
        // An all-space name trims to empty, which build then rejects.
        return sb.toString().trim()
    }

    /**
     * NP3 曲线段切片：末尾 4 字节之前的 514 字节（257 个 u16BE）。
     * 采样越界、首点过高、末点过低或下降过多时返回 null。
     */
    fun curveSlice(np3: ByteArray): ByteArray? {
        // At least 582 bytes are needed: 64 parameter bytes, 514 curve bytes and the 4-byte tail.
        if (np3.size < PARAM_BYTES + CURVE_BYTES + CURVE_TAIL) return null
        val base = np3.size - CURVE_BYTES - CURVE_TAIL
        val end = np3.size - CURVE_TAIL
        var first = -1
        var last = 0
        var drops = 0
        var maxDrop = 0
        var prev = -1
        for (k in 0 until 257) {
            val p = base + 2 * k
            // Each sample is read as an unsigned big-endian 16-bit value.
            last = ((np3[p].toInt() and 0xFF) shl 8) or (np3[p + 1].toInt() and 0xFF)
            if (last > 32767) return null
            if (k == 0) first = last
            // Only strict decreases count as drops, so flat runs are allowed.
            if (prev >= 0 && last < prev) {
                drops++
                maxDrop = maxOf(maxDrop, prev - last)
            }
            prev = last
        }
        // A curve that starts above 8192 or ends below 16384 is rejected; for example, a first
        // sample of 9000 fails here. The limits of 64 drops and a largest single fall of 512 then
        // bound how non-monotone the curve can be.
        if (first > 8192) return null
        if (last < 16384) return null
        if (drops > 64) return null
        if (maxDrop > 512) return null
        return np3.copyOfRange(base, end)
    }

}
