/*
 * Decodes and checks device-bound license tokens. parse and verify both start from decode, which
 * accepts only exactly 90 bytes. parse reads the fields without any checks. verify checks the
 * version, the signature over the first 26 bytes, and the device hash at bytes 2 to 17, then
 * compares the day numbers with today. A caller gets the hash to compare from deviceHash.
 */
package com.soldelor.activation

import java.security.MessageDigest
import java.util.Base64

/**
 * 套壳激活码。签名校验交给 ActivationCode.verifyRaw，设备绑定由本文件的设备哈希校验补上。
 *
 * 码串为 URL-safe Base64，解码后 90 字节：载荷（26B）+ 签名（64B）。
 * 载荷：VER(1) | 1 字节 | 设备哈希(16) | 序号(u32) | 发行日(u16) | 到期日(u16)
 * 日期按"自 2020-01-01 起的天数"装箱，永久码到期日为 0。
 */
object LicenseCode {

    const val DEVICE_HASH_LEN = 16

    private const val EPOCH_DAY_2020 = 18262L // (2020-01-01 UTC) 的 epoch day

    private const val VERSION: Byte = 3
    private const val DEVICE_HASH_BYTES = 16
    private const val SERIAL_BYTES = 4
    private const val DAY_BYTES = 2
    private const val PAYLOAD_BYTES = 26
    private const val SIGNATURE_BYTES = 64
    private const val TOKEN_BYTES = 90

    enum class Result { OK, BAD_FORMAT, BAD_VERSION, BAD_SIGNATURE, DEVICE_MISMATCH, EXPIRED, NOT_YET_VALID }

    /** 从码串中读出的信息，未经验签。 */
    data class Info(
        val serial: Long,        // u32 序号
        val issueDay: Int,       // 自 2020-01-01 起的天数
        val expireDay: Int,      // 同上；0 = 永久
        val deviceHash: ByteArray,
    ) {
        val permanent: Boolean get() = expireDay == 0
        /** 到期日换算成 UTC 的 "yyyy-MM-dd"；永久码返回 null。 */
        fun expireDate(): String? {
            if (expireDay == 0) return null
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // The Int day plus the Long constant gives a Long, so the product cannot overflow;
            // expireDay 1 formats as the day after the base day.
            return sdf.format(java.util.Date((expireDay + EPOCH_DAY_2020) * 86_400_000L))
        }
        /**
         * Arrays need contentEquals here, since reference equality would make two parses of one
         * token unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Info) return false
            return serial == other.serial && expireDay == other.expireDay &&
                deviceHash.contentEquals(other.deviceHash)
        }
        override fun hashCode(): Int =
            (serial.hashCode() * 31 + expireDay) * 31 + deviceHash.contentHashCode()
    }

    /**
     * 算本机哈希：SHA-256("license|" + applicationId + "|" + androidId + "|" + signerSha256) 取头 16 字节。
     */
    fun deviceHash(applicationId: String, androidId: String, signerSha256: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        val material = "license|$applicationId|$androidId|$signerSha256"
        // The 32-byte digest is cut to its first 16 bytes to match the payload slot that verify
        // compares.
        return md.digest(material.toByteArray(Charsets.UTF_8)).copyOf(DEVICE_HASH_LEN)
    }

    /** [deviceHash] 的小写 hex 形式。 */
    fun deviceHashHex(applicationId: String, androidId: String, signerSha256: String): String =
        deviceHash(applicationId, androidId, signerSha256).joinToString("") { "%02x".format(it) }

    /** 自 2020-01-01 起的 UTC 天数（今天），用于与码内日号比较。 */
    fun today(): Int = ((System.currentTimeMillis() / 86_400_000L) - EPOCH_DAY_2020).toInt()

    /**
     * 解析码串，返回序号、日号与设备哈希。只做解码，不校验版本与签名；有效性须用 [verify] 判断。
     */
    fun parse(token: String): Info? {
        val bytes = decode(token) ?: return null
        // Offset 2 skips the version byte and the next byte; hash fills 2..17, serial 18..21,
        // issue day 22..23, expiry 24..25, ending exactly at 26.
        val hash = bytes.copyOfRange(2, 2 + DEVICE_HASH_BYTES)
        var p = 2 + DEVICE_HASH_BYTES
        val serial = readInt(bytes, p); p += SERIAL_BYTES
        val issueDay = readShort(bytes, p); p += DAY_BYTES
        val expireDay = readShort(bytes, p)
        return Info(serial, issueDay, expireDay, hash)
    }

    /**
     * 核验码串：格式 → 版本 → 签名 → 设备哈希 → 发行日 / 到期日。
     */
    fun verify(token: String, currentDeviceHash: ByteArray): Result {
        val bytes = decode(token) ?: return Result.BAD_FORMAT
        if (bytes[0] != VERSION) return Result.BAD_VERSION
        val payload = bytes.copyOfRange(0, PAYLOAD_BYTES)
        val signature = bytes.copyOfRange(PAYLOAD_BYTES, TOKEN_BYTES)
        if (!ActivationCode.verifyRaw(payload, signature, 1)) return Result.BAD_SIGNATURE
        // isEqual returns false whenever the lengths differ, so currentDeviceHash must be exactly
        // 16 bytes to match.
        if (!MessageDigest.isEqual(payload.copyOfRange(2, 2 + DEVICE_HASH_BYTES), currentDeviceHash))
            return Result.DEVICE_MISMATCH
        var p = 2 + DEVICE_HASH_BYTES
        p += SERIAL_BYTES
        val issueDay = readShort(payload, p); p += DAY_BYTES
        val expireDay = readShort(payload, p)
        val today = today()
        // Issue day may be one day ahead of today: with today 1000, issue day 1001 passes and 1002
        // gives NOT_YET_VALID.
        if (issueDay < 0 || issueDay > today + 1) return Result.NOT_YET_VALID
        // The expiry day itself is still valid: expireDay 1000 passes on day 1000 and fails on
        // 1001; 0 skips the check.
        if (expireDay != 0 && today > expireDay) return Result.EXPIRED
        return Result.OK
    }

    // ── 内部 ──

    private fun decode(token: String): ByteArray? {
        val s = token.trim()
        if (s.isEmpty()) return null
        // Padding is stripped because the URL decoder also accepts unpadded input; an illegal
        // character makes decode throw, which runCatching turns into null.
        val raw = runCatching { Base64.getUrlDecoder().decode(s.trimEnd('=')) }.getOrNull() ?: return null
        // The fixed length lets parse and verify read fixed offsets without bounds checks.
        return if (raw.size == TOKEN_BYTES) raw else null
    }
    /**
     * Big-endian unsigned 16-bit read: bytes 0x01, 0x02 give 258; masking with 0xFF stops negative
     * bytes from sign-extending.
     */
    private fun readShort(src: ByteArray, off: Int): Int =
        ((src[off].toInt() and 0xFF) shl 8) or (src[off + 1].toInt() and 0xFF)
    /**
     * Returns Long so that serials above Int.MAX_VALUE stay positive; four 0xFF bytes give
     * 4294967295.
     */
    private fun readInt(src: ByteArray, off: Int): Long =
        ((src[off].toLong() and 0xFF) shl 24) or ((src[off + 1].toLong() and 0xFF) shl 16) or
            ((src[off + 2].toLong() and 0xFF) shl 8) or (src[off + 3].toLong() and 0xFF)
}
