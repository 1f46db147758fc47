/*
 * Keeps the app's activation state in private shared preferences and syncs it with an activation
 * server. activate checks a short code locally, then posts it with a device fingerprint built from
 * the package name, the Android ID and the signer certificate hash. It persists the returned token
 * only after the token verifies locally against that same fingerprint. isActivated re-verifies the
 * stored token offline and caches the last token with its verdict in volatile fields, so repeated
 * calls skip verification until the token changes. deactivate and clearLocal reset the stored
 * token, the stored code and that cache together, so the cache never outlives the token it
 * describes.
 */
package com.soldelor.activation

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.soldelor.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 应用端的激活状态管理。
 *
 * license token 与应用签名和设备指纹绑定。激活码换 token 通过 [post] 向激活服务器请求；
 * [isActivated] 只做本地验签，不联网。
 */
object LicenseManager {

    /**
     * Every request in post goes to this base plus a path; a blank or non-https base makes every
     * call return null, which callers report as NETWORK_ERROR. The system property
     * soldelor.activation.api points it at another server, such as a stand-in on this machine.
     */
    private val API_BASE get() = System.getProperty("soldelor.activation.api") ?: BuildConfig.ACTIVATION_API_BASE
    private const val PREFS_NAME = "yy_license"
    private const val KEY_TOKEN = "license_token"
    private const val KEY_CODE = "license_code"
    /**
     * Server-reported remaining rebind count; -1 means unknown, both as the read default and when
     * the server omits the field.
     */
    private const val KEY_REBINDS_LEFT = "license_rebinds_left"
    /**
     * Written only by activate and noteSeen, and noteSeen never moves it backwards.
     */
    private const val KEY_LAST_SEEN = "license_last_seen_ms"
    /**
     * Applied separately as the connect timeout and the read timeout.
     */
    private const val HTTP_TIMEOUT_MS = 8000

    /** 激活/解绑操作的结果。 */
    enum class Result { OK, BAD_FORMAT, NETWORK_ERROR, NOT_FOUND, BOUND_OTHER_DEVICE, DISABLED, REBIND_LIMIT, SERVER_ERROR }

    // 进程内缓存：上次验签的 token 及其结果
    @Volatile private var cachedToken: String? = null
    /**
     * Only meaningful together with cachedToken; every writer sets both, and a null cachedToken
     * with false means nothing is cached.
     */
    @Volatile private var cachedOk: Boolean = false

    /** 计算本机设备指纹 hex，用于绑定与上报。 */
    fun deviceHashHex(context: Context): String {
        val pkg = context.packageName
        val androidId = androidId(context)
        val sha256 = signerSha256(context)
        // Built from the same three inputs that isActivated and activate pass to
        // LicenseCode.deviceHash.
        return LicenseCode.deviceHashHex(pkg, androidId, sha256)
    }

    /** 本机是否已持有合法 license（签名通过 + 当前设备指纹匹配）。本地验签，不联网。 */
    fun isActivated(context: Context): Boolean {
        val sp = prefs(context)
        val token = sp.getString(KEY_TOKEN, null).orEmpty()
        if (token.isBlank()) {
            cachedToken = null
            cachedOk = false
            return false
        }
        // On a hit the cached verdict is returned, including a cached false, and the fingerprint
        // is not recomputed.
        if (token == cachedToken) return cachedOk
        // If building the fingerprint throws, this returns false and leaves the cache untouched,
        // so the next call tries again.
        val deviceHash = runCatching {
            LicenseCode.deviceHash(context.packageName, androidId(context), signerSha256(context))
        }.getOrNull() ?: return false
        val ok = LicenseCode.verify(token, deviceHash) == LicenseCode.Result.OK
        cachedToken = token
        cachedOk = ok
        return ok
    }

    /** 当前保存的 license 解析明细（未持有返回 null）。 */
    fun currentInfo(context: Context): LicenseCode.Info? {
        val token = prefs(context).getString(KEY_TOKEN, null).orEmpty()
        if (token.isBlank()) return null
        // parse receives no device hash, so this detail does not show whether the token matches
        // this device.
        return LicenseCode.parse(token)
    }

    /** 当前绑定的短码。未持有返回空串。 */
    fun boundCode(context: Context): String = prefs(context).getString(KEY_CODE, null).orEmpty()

    /** 上次记录的剩余换机次数（服务端下发）；未知返回 -1。 */
    fun rebindsLeft(context: Context): Int = prefs(context).getInt(KEY_REBINDS_LEFT, -1)

    /** 记录最近一次确认本机仍持有 license 的时刻（只前进不回退）。 */
    fun noteSeen(context: Context) {
        val sp = prefs(context)
        val now = System.currentTimeMillis()
        // Compares with the stored value, or 0 when it is absent, so a clock set backwards never
        // rewinds the timestamp.
        if (now > sp.getLong(KEY_LAST_SEEN, 0L)) {
            sp.edit().putLong(KEY_LAST_SEEN, now).apply()
        }
    }

    /**
     * 提交短码进行激活。成功后把服务端下发的 token 持久化（须用本机指纹验签通过才被保存），
     * 并返回 OK；失败时不改动已有 token。
     */
    fun activate(context: Context, input: String): Result {
        val normalized = ShortCode.normalize(input)
        // The format check runs before any network call, so a malformed code costs no request.
        if (!ShortCode.isValid(normalized)) return Result.BAD_FORMAT

        val body = JSONObject().apply {
            // The formatted form is sent here and also stored as KEY_CODE, which deactivate later
            // sends back unchanged.
            put("code", ShortCode.format(normalized))
            put("device", deviceHashHex(context))
            put("model", ("${Build.MANUFACTURER} ${Build.MODEL}").trim())
            put("versionCode", 569)
            put("channel", "stable")
        }
        val resp = post("/api/activate", body) ?: return Result.NETWORK_ERROR
        val (status, json) = resp
        // A body that is not JSON maps to SERVER_ERROR, even when the status is 200.
        val data = runCatching { JSONObject(json) }.getOrNull() ?: return Result.SERVER_ERROR
        // Success needs both HTTP 200 and ok=true; a 200 with ok=false falls through to the error
        // mapping below.
        if (status == 200 && data.optBoolean("ok")) {
            val token = data.optString("license").orEmpty()
            if (token.isBlank()) return Result.SERVER_ERROR
            // 用本机指纹验签通过后 token 才落盘
            val deviceHash = LicenseCode.deviceHash(context.packageName, androidId(context), signerSha256(context))
            // A token that fails verification is dropped, and any previously stored token is kept.
            if (LicenseCode.verify(token, deviceHash) != LicenseCode.Result.OK) return Result.SERVER_ERROR
            // One editor writes the token, code, rebind count and timestamp together; apply writes
            // to disk asynchronously, but later reads in this process see the new values at once.
            prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_CODE, ShortCode.format(normalized))
                .putInt(KEY_REBINDS_LEFT, data.optInt("rebindsLeft", -1))
                .putLong(KEY_LAST_SEEN, System.currentTimeMillis())
                .apply()
            // Primes the cache so the next isActivated call with this token returns true without
            // verifying again.
            cachedToken = token
            cachedOk = true
            return Result.OK
        }
        // Maps the server's error string; a missing or unknown error becomes SERVER_ERROR, and
        // invalid_code reuses BAD_FORMAT.
        return when (data.optString("error")) {
            "invalid_code" -> Result.BAD_FORMAT
            "not_found" -> Result.NOT_FOUND
            "bound_other_device" -> Result.BOUND_OTHER_DEVICE
            "disabled" -> Result.DISABLED
            "rebind_limit" -> Result.REBIND_LIMIT
            else -> Result.SERVER_ERROR
        }
    }

    /**
     * 解绑本机并释放席位，成功后清除本地 token。
     * 连不上服务器时仍清本地 token，但返回 NETWORK_ERROR。
     */
    fun deactivate(context: Context): Result {
        val code = boundCode(context)
        val sp = prefs(context)
        val token = sp.getString(KEY_TOKEN, null).orEmpty()
        // Both the code and the token are needed; if either is missing, this returns NOT_FOUND
        // without a request and changes nothing.
        if (code.isBlank() || token.isBlank()) return Result.NOT_FOUND

        val body = JSONObject().apply {
            put("code", code)
            put("device", deviceHashHex(context))
        }
        val resp = post("/api/deactivate", body)
        if (resp == null) {
            clearLocal(context)
            return Result.NETWORK_ERROR
        }
        val (status, json) = resp
        val data = runCatching { JSONObject(json) }.getOrNull()
        // data is null when the body is not JSON, and the when below then yields SERVER_ERROR with
        // local state kept.
        if (status == 200 && data != null && data.optBoolean("ok")) {
            val left = data.optInt("rebindsLeft", -1)
            clearLocal(context)
            // Written after clearLocal, which removes only the token and code, so the fresh rebind
            // count stays.
            prefs(context).edit().putInt(KEY_REBINDS_LEFT, left).apply()
            return Result.OK
        }
        // A server rejection leaves the local token and code as they were.
        return when (data?.optString("error")) {
            "rebind_limit" -> Result.REBIND_LIMIT
            "not_found" -> Result.NOT_FOUND
            else -> Result.SERVER_ERROR
        }
    }

    private fun clearLocal(context: Context) {
        cachedToken = null
        cachedOk = false
        // The rebind count and the last-seen time are deliberately not removed.
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_CODE).apply()
    }

    /**
     * The when is exhaustive, so adding a Result value requires a message here.
     */
    fun resultText(result: Result): String = when (result) {
        Result.OK -> "激活成功"
        Result.BAD_FORMAT -> "激活码格式不对，请核对后重新输入"
        Result.NETWORK_ERROR -> "连不上激活服务器，请检查网络后重试"
        Result.NOT_FOUND -> "激活码不存在或已作废"
        Result.BOUND_OTHER_DEVICE -> "这个激活码已经绑定另一台手机"
        Result.DISABLED -> "激活码已被停用，请联系卖家"
        Result.REBIND_LIMIT -> "今年换机次数已用完，请联系卖家处理"
        Result.SERVER_ERROR -> "激活服务器暂时不可用，请稍后再试"
    }

    // ---------------- private ----------------

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 向激活服务器 POST JSON，返回 (HTTP 状态码, 响应体)；失败返回 null。 */
    private fun post(path: String, body: JSONObject): Pair<Int, String>? {
        // Trailing slashes are trimmed because every path starts with '/', for example base "…/" +
        // "/api/activate" would otherwise double the slash.
        val base = API_BASE.trimEnd('/')
        if (base.isBlank()) {
            return null
        }
        // 只允许 HTTPS 地址
        if (!base.startsWith("https://")) {
            return null
        }
        // A failure while opening the connection returns null before any bytes are sent.
        val connection = runCatching {
            (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = HTTP_TIMEOUT_MS
                readTimeout = HTTP_TIMEOUT_MS
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Soldelor/2.60.4")
            }
        }.getOrNull() ?: return null

        // An exception during the write, a timeout or a failed read all give null; disconnect runs
        // afterwards in every case, and its own failure is ignored.
        return runCatching {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Non-2xx bodies are read from errorStream so the server's error JSON still reaches
            // callers; a null stream becomes empty text, which then fails JSON parsing.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            status to text
        }.getOrNull().also { runCatching { connection.disconnect() } }
    }

    private fun androidId(context: Context): String {
        // A lookup that throws is treated the same as a blank value.
        val value = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // 取不到时退化为设备特征串
        return value.ifBlank { "${Build.BRAND}|${Build.MODEL}|${Build.DEVICE}|${Build.FINGERPRINT}" }
    }

    private fun signerSha256(context: Context): String {
        val pm = context.packageManager
        val pkg = context.packageName
        // Only the first signer is hashed; if none can be read, the literal "unknown" stands in,
        // so every such failure yields the same fingerprint input.
        val sig: ByteArray? = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                pi.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pi.signatures?.firstOrNull()?.toByteArray()
            }
        }.getOrNull() ?: return "unknown"
        val digest = MessageDigest.getInstance("SHA-256").digest(sig)
        // Two lowercase hex digits per byte, for example bytes 0x0A 0xFF become "0aff", giving 64
        // characters for SHA-256.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
