/*
 * Builds and checks device-bound activation codes. A device hash is derived from the application
 * id and Android ID and shown to the user as a grouped Base32 device code. generate turns that
 * code back into the hash, fills the fixed 18-byte payload, signs it with a PKCS#8 EC private key
 * and turns the DER signature into fixed r||s before Base64 encoding. verify reverses the path: it
 * decodes the code, picks a built-in public key by the keyId byte, re-encodes r||s as DER, then
 * checks version, signature, device binding and issue day in that order. Separate HMAC helpers
 * sign and check arbitrary text, and the only shared state is the lazily parsed key map and one
 * SecureRandom.
 */
package com.soldelor.activation

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * v2 设备码与激活码。
 *
 * 结构：payload(18B) + signature(64B)，标准 Base64（无填充）编码为 110 字符的激活码。
 *
 *   version(1, =2) | keyId(1) | deviceHash(10) | serial(4) | issueDay(2)   // 共 18B
 *   signature(64, SHA256withECDSA，raw r||s)                                // 共 82B
 *
 * 校验：
 *   payload[0]==0x02，payload[1] 为已知 keyId
 *   payload[2..12] == 当前设备码解出的 deviceHash
 *   0 ≤ issueDay ≤ today+1
 *
 * keyId：1=服务端密钥，2=生成器密钥。
 */
object ActivationCode {

    /**
     * Verification stops at the first failing check and returns its value; BAD_FORMAT covers both
     * an undecodable activation code and a malformed current device code.
     */
    enum class Result { OK, BAD_FORMAT, BAD_VERSION, UNKNOWN_KEY, BAD_SIGNATURE, DEVICE_MISMATCH, ISSUE_DAY_INVALID }

    // keyId：1=服务端密钥，2=生成器密钥。
    const val KEY_ID_SERVER: Byte = 0x01
    const val KEY_ID_GENERATOR: Byte = 0x02
    /**
     * Written to payload[0] by generate, and verifyWithKey rejects any other value.
     */
    private const val VERSION: Byte = 0x02

    // Base32 字母表（去掉易混的 I、O、0、1）。
    internal val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray()

    private const val DEVICE_HASH_BYTES = 10
    /**
     * 10 bytes are 80 bits, exactly 16 five-bit Base32 symbols, so a valid device code never
     * leaves spare bits for base32Decode's trailing-bit check.
     */
    private const val DEVICE_CODE_CHARS = 16   // 10B / 5bit

    /**
     * The byte offsets follow from this sum: version at 0, keyId at 1, hash at 2..11, serial at
     * 12..15 and issueDay at 16..17.
     */
    private const val PAYLOAD_BYTES = 1 + 1 + DEVICE_HASH_BYTES + 4 + 2   // 18
    private const val SIGNATURE_BYTES = 64                                  // raw r||s

    // 82B 经 Base64（无填充）编码为 110 字符。
    const val ACTIVATION_CODE_CHARS = 110
    /**
     * The 110 characters follow from 82 = 27 × 3 + 1: 27 full groups give 108 characters, and the
     * leftover byte gives 2 more.
     */
    private const val CODE_BYTES = 82

    // 2020-01-01 的 epoch-day。issueDay = 当前 epoch-day − 该值。
    private const val EPOCH_DAY_2020 = 18262L

    // 内置公钥 Base64（X.509 SubjectPublicKeyInfo，EC）。
    // keyId=1 服务端，keyId=2 生成器。
    private const val SERVER_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEAUi+8D8zvTN7xkKwwZvRrGca/uU5MSJJYM6ZrqWVICtfoUP/QhnxGLn3seiUq73OVvMDUxXuiUJzfPv5Fo005w=="
    private const val GENERATOR_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVNwlgIKDyzt3bmYDLmGpYrnV0VuCYcaee5DpKsx+T125rHjqjqh16eg7q4mEKlM1brtk8DvEsRdmpANSS+Aqhw=="

    // signText / verifyText 使用的 HMAC-SHA256 密钥。
    private val MARKER_KEY: ByteArray = hexToBytes("7c1f9b3ad6e84a0c2f5d7b1e9a3c6d8042b8e1f5a7c3d9e60b4f2a8c1d5e7f90")

    /** 内置公钥映射（keyId → 公钥），惰性解析一次。 */
    private val PUBLIC_KEYS: Map<Byte, PublicKey> by lazy {
        // Built on the first lookup by verify or verifyRaw, not when the object is initialised.
        mapOf(
            KEY_ID_SERVER to decodePublicKey(SERVER_PUBLIC_KEY_B64),
            KEY_ID_GENERATOR to decodePublicKey(GENERATOR_PUBLIC_KEY_B64),
        )
    }

    private val RANDOM = SecureRandom()

    // ---------------------------------------------------------------------
    // 设备码（本地计算）
    // ---------------------------------------------------------------------

    /** deviceHash = SHA256("device|" + 包名 + "|" + ANDROID_ID)[0..10]。 */
    fun deviceHash(applicationId: String, androidId: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("device|$applicationId|$androidId".toByteArray(Charsets.UTF_8))
        // Keeps the first 10 of the 32 digest bytes, so the same two inputs always yield the same
        // device code.
        return digest.copyOf(DEVICE_HASH_BYTES)
    }

    /** 设备码：deviceHash 的 Base32，每 4 字符以 '-' 分组。 */
    fun deviceCode(applicationId: String, androidId: String): String =
        formatDevice(base32Encode(deviceHash(applicationId, androidId)))

    // ---------------------------------------------------------------------
    // 签发
    // ---------------------------------------------------------------------

    /** 用 PKCS#8 私钥为设备码签发激活码；设备码或 keyId 无效、签名失败时返回 null。 */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generate(
        deviceCodeInput: String,
        privateKeyBase64: String,
        keyId: Byte = KEY_ID_GENERATOR,
        serial: Int = newSerial(),
    ): String? {
        // parseDeviceCode ignores case and separators, so "abcd-efgh-…" and "ABCDEFGH…" give the
        // same hash.
        val deviceHash = parseDeviceCode(deviceCodeInput) ?: return null
        // The keyId byte only tells verify which built-in public key to use; a code signed with a
        // private key that does not match that public key later fails as BAD_SIGNATURE.
        if (keyId != KEY_ID_SERVER && keyId != KEY_ID_GENERATOR) return null
        val payload = ByteArray(PAYLOAD_BYTES)
        payload[0] = VERSION
        payload[1] = keyId
        deviceHash.copyInto(payload, 2, 0, DEVICE_HASH_BYTES)
        // The serial is never checked by verify, but it is covered by the signature, so repeated
        // codes for one device still differ.
        writeInt(payload, 12, serial)
        // Only the low 16 bits are stored; readShort later reads them back as an unsigned value
        // from 0 to 65535.
        writeShort(payload, 16, currentIssueDay())
        // A malformed private key throws from decodePrivateKey, as declared; only failures inside
        // signPayload become null.
        val signature = signPayload(payload, decodePrivateKey(privateKeyBase64)) ?: return null
        return Base64.getEncoder().withoutPadding().encodeToString(payload + signature)
    }

    // ---------------------------------------------------------------------
    // 验证（本地）
    // ---------------------------------------------------------------------

    /** 公钥按激活码自含的 keyId 从内置公钥中选取。 */
    fun verify(activationCodeInput: String, currentDeviceCode: String): Result {
        val raw = decodeCode(activationCodeInput) ?: return Result.BAD_FORMAT
        // decodeCode has already guaranteed 82 bytes, so raw[1] is in range; the device code is
        // parsed only later, so UNKNOWN_KEY takes precedence over a bad device code.
        val publicKey = PUBLIC_KEYS[raw[1]] ?: return Result.UNKNOWN_KEY
        return verifyWithKey(raw, currentDeviceCode, publicKey)
    }

    /** 用 keyId 对应的内置公钥验证 payload 与 raw r||s 签名。 */
    fun verifyRaw(payload: ByteArray, fixedSignature: ByteArray, keyId: Byte): Boolean {
        // Payload length is not checked here; a signature shorter than 64 bytes makes fixedToDer
        // throw inside verifyPayload's runCatching, and the result is false.
        val publicKey = PUBLIC_KEYS[keyId] ?: return false
        return verifyPayload(payload, fixedSignature, publicKey)
    }

    /** 用指定公钥验证激活码。 */
    fun verify(activationCodeInput: String, currentDeviceCode: String, publicKey: PublicKey): Result {
        val raw = decodeCode(activationCodeInput) ?: return Result.BAD_FORMAT
        return verifyWithKey(raw, currentDeviceCode, publicKey)
    }

    private fun verifyWithKey(raw: ByteArray, currentDeviceCode: String, publicKey: PublicKey): Result {
        val deviceHash = parseDeviceCode(currentDeviceCode) ?: return Result.BAD_FORMAT

        if (raw[0] != VERSION) return Result.BAD_VERSION
        val payload = raw.copyOfRange(0, PAYLOAD_BYTES)
        val signature = raw.copyOfRange(PAYLOAD_BYTES, PAYLOAD_BYTES + SIGNATURE_BYTES)
        // The signature is checked before the device binding, so a tampered hash reports
        // BAD_SIGNATURE rather than DEVICE_MISMATCH.
        if (!verifyPayload(payload, signature, publicKey)) return Result.BAD_SIGNATURE

        val isDeviceBindOk = MessageDigest.isEqual(
            payload.copyOfRange(2, 2 + DEVICE_HASH_BYTES), deviceHash
        )
        if (!isDeviceBindOk) return Result.DEVICE_MISMATCH

        // issueDay ≤ today(+1 容忍跨日)，且不接受负数
        if (readShort(payload, 16) !in 0..currentIssueDay() + 1) return Result.ISSUE_DAY_INVALID

        return Result.OK
    }

    private fun decodeCode(input: String): ByteArray? {
        val text = normalize(input)
        // The check runs after separators are stripped, so a padded 112-character form ending in
        // "==" also passes. The basic decoder throws on characters outside the alphabet, and
        // runCatching turns that into null.
        if (text.length != ACTIVATION_CODE_CHARS) return null
        val codeBytes = runCatching { Base64.getDecoder().decode(text) }.getOrNull()
            ?: return null
        return codeBytes.takeIf { it.size == CODE_BYTES }
    }

    /** 规范化：去空白、去分隔、去 base64 ASCII 填充。 */
    fun normalize(input: String): String = buildString {
        for (ch in input) when {
            ch.isWhitespace() || ch == '-' || ch == '=' -> Unit
            else -> append(ch)
        }
    }

    /** 规范化设备码（无分隔、大写）。 */
    fun normalizeDevice(input: String): String = buildString {
        // Non-ASCII letters and the excluded I, O, 0 and 1 survive this filter; base32Decode
        // rejects them afterwards.
        for (ch in input.uppercase(Locale.ROOT)) if (ch.isLetterOrDigit()) append(ch)
    }

    /** 设备码校验（16 字符可 base32 解码，已容忍大小写/分隔）。 */
    fun isDeviceCode(input: String): Boolean = parseDeviceCode(input) != null

    /** 用 MARKER_KEY 对文本签名（HMAC-SHA256，返回小写十六进制）。 */
    fun signText(text: String): String =
        hmac(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** 校验文本签名（HMAC-SHA256，常量时间比较）。出错时返回 false。 */
    fun verifyText(text: String, signatureHex: String): Boolean =
        runCatching {
            val expected = hmac(text.toByteArray(Charsets.UTF_8))
            // Non-hex input throws NumberFormatException, which getOrDefault turns into false; the
            // size test runs before the byte comparison.
            val actual = hexToBytes(signatureHex)
            actual.size == expected.size && MessageDigest.isEqual(actual, expected)
        }.getOrDefault(false)

    // ---------------------------------------------------------------------
    // 内部
    // ---------------------------------------------------------------------

    /** 设备码校验并解码为 10B deviceHash（已容忍大小写/分隔）。 */
    private fun parseDeviceCode(input: String): ByteArray? {
        val text = normalizeDevice(input)
        if (text.length != DEVICE_CODE_CHARS) return null
        // The size test after decoding keeps the 10-byte rule even if the decoder's output length
        // changes.
        return base32Decode(text)?.takeIf { it.size == DEVICE_HASH_BYTES }
    }

    /**
     * 16 characters become four groups, for example "ABCD-EFGH-JKLM-NPQR".
     */
    private fun formatDevice(code: String): String = code.chunked(4).joinToString("-")

    private fun newSerial(): Int = RANDOM.nextInt()

    /** issueDay = 当前日 − 2020-01-01，以天为单位。 */
    private fun currentIssueDay(): Int {
        // Integer division by milliseconds per day gives the whole UTC day count.
        val today = System.currentTimeMillis() / 86_400_000L
        return (today - EPOCH_DAY_2020).toInt()
    }

    // ---- EC / ECDSA ------------------------------------------------

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun decodePrivateKey(base64: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)))

    private fun decodePublicKey(base64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))

    /** SHA256withECDSA：用私钥对 payload 签名，返回 raw r||s（64B），失败返回 null。 */
    private fun signPayload(payload: ByteArray, privateKey: PrivateKey): ByteArray? = runCatching {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey)
        signer.update(payload)
        // JCA's SHA256withECDSA emits DER; unparseable DER throws via error(), and getOrNull turns
        // it into null.
        derToFixed(signer.sign()) ?: error("bad der signature")
    }.getOrNull()

    private fun verifyPayload(payload: ByteArray, fixedSignature: ByteArray, publicKey: PublicKey): Boolean =
        runCatching {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            verifier.update(payload)
            // fixedToDer runs inside runCatching, so a malformed signature or a provider error
            // yields false rather than an exception.
            verifier.verify(fixedToDer(fixedSignature))
        }.getOrDefault(false)

    /** HMAC-SHA256(MARKER_KEY, bytes)。 */
    private fun hmac(bytes: ByteArray): ByteArray {
        // A new Mac is created on each call, so concurrent callers never share one instance.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(MARKER_KEY, "HmacSHA256"))
        return mac.doFinal(bytes)
    }

    /** DER → raw r||s（各自去前导 0 后右对齐到 32 字节）。 */
    private fun derToFixed(der: ByteArray): ByteArray? = runCatching {
        require(der[0].toInt() and 0xFF == 0x30)
        // A `return null` inside this inline runCatching lambda leaves derToFixed itself. A failed
        // require or an out-of-range copy becomes null through getOrNull.
        val (seqLen, headerLen) = readDerLength(der, 1) ?: return null
        // Example: 30 44 02 20 <32 bytes> 02 20 <32 bytes> gives seqLen 68 and headerLen 1, and 1
        // + 1 + 68 equals the 70-byte total.
        require(1 + headerLen + seqLen == der.size)
        var pos = 1 + headerLen

        require(der[pos++].toInt() and 0xFF == 0x02)
        val (rLen, rHeader) = readDerLength(der, pos) ?: return null
        pos += rHeader
        val r = der.copyOfRange(pos, pos + rLen); pos += rLen

        require(der[pos++].toInt() and 0xFF == 0x02)
        val (sLen, sHeader) = readDerLength(der, pos) ?: return null
        pos += sHeader
        val s = der.copyOfRange(pos, pos + sLen); pos += sLen
        // Trailing bytes after s are rejected, so exactly two INTEGERs must fill the SEQUENCE.
        require(pos == der.size)

        // The 64 zero bytes supply left padding for integers shorter than 32 bytes.
        val out = ByteArray(64)
        copyInteger(r, out, 0)
        copyInteger(s, out, 32)
        out
    }.getOrNull()

    /** raw r||s → DER SEQUENCE。 */
    private fun fixedToDer(signature: ByteArray): ByteArray {
        val r = unsignedInteger(signature.copyOfRange(0, 32))
        val s = unsignedInteger(signature.copyOfRange(32, 64))
        // Each integer is at most 33 bytes, so the body is at most 70 bytes and every length here
        // uses the single-byte form.
        val body = byteArrayOf(0x02) + derLength(r.size) + r + byteArrayOf(0x02) + derLength(s.size) + s
        return byteArrayOf(0x30) + derLength(body.size) + body
    }

    /** 去前导 0 并规范正数（首位 ≥0x80 补 0x00）。 */
    private fun unsignedInteger(raw: ByteArray): ByteArray {
        var start = 0
        while (start < raw.size && raw[start].toInt() == 0) start++
        var value = if (start >= raw.size) byteArrayOf(0) else raw.copyOfRange(start, raw.size)
        // DER INTEGERs are signed. Example: 00 00 9A … is stripped to 9A …, which then gets 00
        // prepended so it stays positive.
        if (value[0].toInt() and 0xFF >= 0x80) value = byteArrayOf(0) + value
        return value
    }

    /** 取 DER integer 值（去前导 0）右对齐写入 32 字节槽。 */
    private fun copyInteger(value: ByteArray, dst: ByteArray, offset: Int) {
        var start = 0
        while (start < value.size && value[start].toInt() == 0) start++
        val stripped = if (start >= value.size) byteArrayOf(0) else value.copyOfRange(start, value.size)
        require(stripped.size <= 32)
        // Right-aligns the value: a 31-byte r lands at offset + 1, and the byte before it keeps
        // its zero. A 33-byte value with a sign byte shrinks to 32 when stripped.
        stripped.copyInto(dst, offset + 32 - stripped.size)
    }

    /**
     * Short form below 128; otherwise 0x81 or 0x82 followed by one or two length bytes.
     */
    private fun derLength(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        length <= 0xFF -> byteArrayOf(0x81.toByte(), length.toByte())
        else -> byteArrayOf(0x82.toByte(), (length ushr 8).toByte(), length.toByte())
    }

    /** 读取 DER 长度，返回 (长度值, 长度字段所占字节数)。 */
    private fun readDerLength(data: ByteArray, offset: Int): Pair<Int, Int>? {
        if (offset >= data.size) return null
        val first = data[offset].toInt() and 0xFF
        if (first < 0x80) return first to 1
        val count = first and 0x7F
        // Only one- or two-byte long forms are accepted, and their bytes must lie inside the
        // array. Example: 81 46 returns (70, 2).
        if (count !in 1..2 || offset + count >= data.size) return null
        var length = 0
        for (i in 1..count) length = (length shl 8) or (data[offset + i].toInt() and 0xFF)
        return length to count + 1
    }

    // ---- Base32 --------------------------------------------------------

    private fun base32Encode(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            // The buffer keeps shifting left and old bits fall off the Int; only the low `bits`
            // bits are ever read, so this does no harm.
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 0x1F])
            }
        }
        // Pads a final partial group with zero bits; for the 10-byte hash, bits is 0 here, so
        // nothing is added.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString()
    }

    private fun base32Decode(input: String): ByteArray? {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in input) {
            // The position in ALPHABET is the 5-bit value; any other character fails the whole
            // decode.
            val value = ALPHABET.indexOf(ch)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        // Non-zero leftover bits are rejected, so each byte string has only one accepted spelling.
        if (bits > 0 && (buffer and ((1 shl bits) - 1)) != 0) return null
        return out.toByteArray()
    }

    // ---- 大端读写 --------------------------------

    private fun writeInt(dst: ByteArray, offset: Int, value: Int) {
        // Big-endian, which matches the byte order used for the serial at offset 12.
        dst[offset] = (value ushr 24).toByte()
        dst[offset + 1] = (value ushr 16).toByte()
        dst[offset + 2] = (value ushr 8).toByte()
        dst[offset + 3] = value.toByte()
    }

    private fun writeShort(dst: ByteArray, offset: Int, value: Int) {
        dst[offset] = (value ushr 8).toByte()
        dst[offset + 1] = value.toByte()
    }

    /**
     * Masks each byte with 0xFF so the result is unsigned; this is the reader matching writeShort.
     */
    private fun readShort(src: ByteArray, offset: Int): Int =
        ((src[offset].toInt() and 0xFF) shl 8) or (src[offset + 1].toInt() and 0xFF)

    /** hex 字符串 → 字节。 */
    private fun hexToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
