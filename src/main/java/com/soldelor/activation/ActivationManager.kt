/*
 * Decides whether the app is activated, in a time-limited trial, or expired, and records
 * activation. Online short codes go through LicenseManager and offline long codes through
 * ActivationCode. Trial start, last-seen time and network time live in private preferences. Signed
 * copies of them are also written as marker files in shared storage, which are read back once per
 * process so the state survives a reinstall. state() picks the most advanced of local, last-seen
 * and network time so that winding the clock back does not extend the trial. noteSeen and
 * refreshNetworkTimeIfDue push those times forward.
 */
package com.soldelor.activation

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ActivationManager {

    /**
     * Result of state(); Trial carries the remaining time and the absolute end time in epoch
     * milliseconds.
     */
    sealed class State {
        data object Disabled : State()
        data object Activated : State()
        /**
         * remainingMs is trialEndMs minus the effective now, so it is always positive when this is
         * returned.
         */
        data class Trial(val remainingMs: Long, val trialEndMs: Long) : State()
        /**
         * Reason tells whether the trial ran out or the clock was found to be earlier than a
         * recorded time.
         */
        data class Expired(val reason: Reason) : State()

        enum class Reason { TRIAL_ENDED, CLOCK_TAMPERED }
    }

    /**
     * The first seven values map one-to-one from ActivationCode.Result; the rest map from
     * LicenseManager.Result in mapOnline.
     */
    enum class ActivateResult {
        OK,
        BAD_FORMAT,
        BAD_VERSION,
        UNKNOWN_KEY,
        BAD_SIGNATURE,
        DEVICE_MISMATCH,
        ISSUE_DAY_INVALID,
        /** 在线：连不上激活服务器 */
        NETWORK_ERROR,
        /** 在线：激活码不存在或已作废 */
        CODE_NOT_FOUND,
        /** 在线：激活码已绑定其它设备（需先在另一台手机解绑） */
        CODE_BOUND_OTHER,
        /** 在线：激活码已被停用 */
        CODE_DISABLED,
        /** 在线：本年换机次数已用完 */
        REBIND_LIMIT,
        /** 在线：服务器内部异常 */
        SERVER_ERROR,
    }

    /**
     * Every key below lives in this private preferences file; the marker files mirror trial start,
     * last seen, net seen and the stored long code.
     */
    private const val PREFS_NAME = "yy_activation"
    private const val KEY_TRIAL_START = "trial_start_ms"
    private const val KEY_LAST_SEEN = "last_seen_ms"
    private const val KEY_ACTIVATED_CODE = "activated_code"
    /**
     * Highest accepted network time; it only ever increases, both here and when restored from
     * markers.
     */
    private const val KEY_NET_SEEN = "net_seen_ms"
    /**
     * Earliest time the next network check may run; 0 means a check is due now.
     */
    private const val KEY_NET_NEXT = "net_next_ms"
    private const val KEY_ALL_FILES_PROMPTED = "all_files_prompted"
    /**
     * The lastSeen value carried by the last marker that was written; 0 forces noteSeen to write a
     * new marker.
     */
    private const val KEY_MARK_LAST = "mark_last_ms"

    /** 系统文件管理器下可见的公开标记目录，用于卸载后恢复同一设备的旧试用状态。 */
    private const val MARKER_DIR = "Download/.影驿授权/"
    /**
     * Each marker write copies the file to all four relative paths, so a copy can survive the loss
     * of any one folder.
     */
    private const val MARKER_DIR_ALT = "Download/影驿授权/"
    private const val MARKER_DIR_FILES = "Documents/.影驿授权/"
    private const val MARKER_DIR_FILES_ALT = "Documents/影驿授权/"
    private const val MARKER_PREFIX = "soldelor-license-"
    /**
     * Three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    private const val TRIAL_MS = 3 * 24 * 60 * 60 * 1000L
    /**
     * Allows the clock to sit up to five minutes behind a recorded time before this counts as
     * tampering.
     */
    private const val CLOCK_TOLERANCE_MS = 5 * 60 * 1000L
    /**
     * Size cap on any marker that is read; larger files are ignored instead of parsed.
     */
    private const val MAX_MARKER_BYTES = 8 * 1024

    private const val NET_OK_COOLDOWN_MS = 6 * 60 * 60 * 1000L   // 成功后 6 小时再查
    private const val NET_RETRY_MS = 30 * 60 * 1000L             // 失败 30 分钟重试
    private const val HTTP_TIMEOUT_MS = 5_000
    /**
     * A network time more than one day ahead of the local clock is thrown away, so a bad response
     * cannot end the trial early.
     */
    private const val MAX_NET_AHEAD_MS = 24 * 60 * 60 * 1000L     // 网络时间比本地“前进”不超过 1 天

    /**
     * Guards the restored flag; restoreExternal does double-checked locking on it.
     */
    private val lock = Any()
    @Volatile
    private var restored = false
    @Volatile
    private var cachedDeviceCode: String? = null

    /**
     * Every public entry point checks this first; while it returns true, the early exits it guards
     * are skipped.
     */
    fun required(): Boolean = true

    fun hasAllFilesAccess(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    /**
     * Returns true only on Android 11 or later, without all-files access, and only until
     * markAllFilesPrompted has been called once.
     */
    fun shouldPromptAllFiles(context: Context): Boolean {
        if (!required() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        if (Environment.isExternalStorageManager()) return false
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return !p.getBoolean(KEY_ALL_FILES_PROMPTED, false)
    }

    fun markAllFilesPrompted(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ALL_FILES_PROMPTED, true).apply()
    }

    /**
     * 重置恢复标记：下次访问时重新从外部标记恢复一次，并让下次 noteSeen 重新写出标记。
     */
    fun refreshExternal(context: Context) {
        if (!required()) return
        // Clearing the flag makes the next restoreExternal scan the markers again.
        synchronized(lock) { restored = false }
        // Resetting to 0 makes the next noteSeen write a marker no matter how recently the last
        // one was written.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong(KEY_MARK_LAST, 0L).apply()
    }

    /** 每台设备固定的设备码（基于 ANDROID_ID，取不到时用设备型号信息）。 */
    fun deviceCode(context: Context): String {
        // The cache is process-wide and ignores which context is passed in, so the first value
        // computed is reused.
        cachedDeviceCode?.let { return it }
        val pkg = context.packageName
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // If ANDROID_ID is missing or blank, build properties joined with '|' are used instead, so
        // the value is still stable across calls.
        val raw = androidId.ifBlank { "${Build.BRAND}|${Build.MODEL}|${Build.DEVICE}|${Build.FINGERPRINT}" }
        return ActivationCode.deviceCode(pkg, raw).also { cachedDeviceCode = it }
    }

    /**
     * The order matters: an online licence wins first, then markers are merged, then a stored long
     * code is checked, and only then is trial time computed.
     */
    fun state(context: Context): State {
        if (!required()) return State.Disabled
        val app = context.applicationContext

        if (LicenseManager.isActivated(app)) return State.Activated
        // Runs before any preference is read so that values from surviving markers are already
        // merged in.
        restoreExternal(app)

        val p = prefs(app)
        val now = System.currentTimeMillis()
        // Creates the trial start on first call, so a fresh install with no markers begins its
        // trial here.
        val trialStart = ensureTrialStart(p, now)

        // With all-files access and no marker in the direct folder yet, one is written right away
        // rather than waiting for noteSeen.
        if (publicMarkerDir() != null && !hasDirectMarker()) {
            writeExternalMarker(app, trialStart, maxOf(now, p.getLong(KEY_LAST_SEEN, 0L)))
        }

        // A stored code is checked again on every call against the current device code, so a code
        // copied from another device is dropped.
        val stored = p.getString(KEY_ACTIVATED_CODE, null).orEmpty()
        if (stored.isNotBlank() &&
            ActivationCode.verify(stored, deviceCode(app)) == ActivationCode.Result.OK
        ) {
            return State.Activated
        }
        // 校验不过 → 清掉旧码，回落到试用判断。
        if (stored.isNotBlank()) {
            p.edit().remove(KEY_ACTIVATED_CODE).apply()
        }

        val lastSeen = p.getLong(KEY_LAST_SEEN, 0L)
        val netSeen = p.getLong(KEY_NET_SEEN, 0L)
        // Example: lastSeen is 10:00, so a clock reading of 9:54 returns CLOCK_TAMPERED, while
        // 9:56 is within the five-minute tolerance.
        if (now < lastSeen - CLOCK_TOLERANCE_MS) {
            return State.Expired(State.Reason.CLOCK_TAMPERED)
        }
        // 试用开始时间比现在晚超过容差 → 系统时间被回拨。
        if (trialStart > 0 && now < trialStart - CLOCK_TOLERANCE_MS) {
            return State.Expired(State.Reason.CLOCK_TAMPERED)
        }
        // Taking the maximum means neither a clock set back within tolerance nor a missed launch
        // gives back trial time; network time alone can move the end closer.
        val effectiveNow = maxOf(now, lastSeen, netSeen)
        val trialEnd = trialStart + TRIAL_MS
        // Example: trial starts at t, netSeen is t+2.5 days and now is t+1 day; effectiveNow is
        // t+2.5 days, so 0.5 days remain.
        if (effectiveNow >= trialEnd) {
            return State.Expired(State.Reason.TRIAL_ENDED)
        }
        return State.Trial(remainingMs = trialEnd - effectiveNow, trialEndMs = trialEnd)
    }

    /** 定时调用：到期时刷新网络时间，记下当前时刻，再返回最新状态。 */
    fun next(context: Context): State {
        refreshNetworkTimeIfDue(context)
        noteSeen(context)
        return state(context)
    }

    /**
     * Call regularly while the app is in use; it moves lastSeen forward and rewrites the marker at
     * most once per hour.
     */
    fun noteSeen(context: Context) {
        if (!required()) return
        val app = context.applicationContext
        LicenseManager.noteSeen(app)
        restoreExternal(app)
        val p = prefs(app)
        val now = System.currentTimeMillis()
        val trialStart = ensureTrialStart(p, now)
        val editor = p.edit()
        val lastSeen = p.getLong(KEY_LAST_SEEN, 0L)
        // lastSeen only moves forward, so a clock set back leaves it in place and state() can
        // detect the gap.
        if (now > lastSeen) editor.putLong(KEY_LAST_SEEN, now)
        editor.apply()
        val markLast = p.getLong(KEY_MARK_LAST, 0L)
        // Example: the last marker carried 10:00, so a call at 10:59 skips the write and a call at
        // 11:00 writes a new marker.
        if (markLast <= 0 || now >= markLast + MARK_STEP_MS) {
            writeExternalMarker(app, trialStart, maxOf(now, p.getLong(KEY_LAST_SEEN, 0L)))
        }
    }

    /**
     * 拉取互联网时间，作为“已跑到的时刻”的独立参考。
     * 仅当能拿到靠谱的网络时间（且离谱大的“未来时间”被丢弃）才记；拿不到就静默保持原状。
     * 节流：成功后 6 小时再查、失败 30 分钟重试。
     */
    fun refreshNetworkTimeIfDue(context: Context, force: Boolean = false) {
        if (!required()) return
        val app = context.applicationContext
        restoreExternal(app)
        val p = prefs(app)
        val now = System.currentTimeMillis()
        val next = p.getLong(KEY_NET_NEXT, 0L)
        // A forced call ignores the throttle; with no stored schedule (0) the check always runs.
        if (!force && next > 0 && now < next) return

        val fetched = fetchNetworkNow()
        val editor = p.edit()
        // A null, non-positive or too-far-ahead response counts as a failure and only schedules a
        // retry.
        if (fetched != null && fetched > 0 &&
            fetched <= now + MAX_NET_AHEAD_MS   // 拒绝明显偏离的“未来”响应
        ) {
            // netSeen only grows, so an older network reply never pulls the reference time back.
            if (fetched > p.getLong(KEY_NET_SEEN, 0L)) editor.putLong(KEY_NET_SEEN, fetched)
            // Example: a success at 12:00 schedules the next check for 18:00; a failure at 12:00
            // schedules a retry at 12:30.
            editor.putLong(KEY_NET_NEXT, now + NET_OK_COOLDOWN_MS)
        } else {
            editor.putLong(KEY_NET_NEXT, now + NET_RETRY_MS)
        }
        editor.apply()
    }

    /**
     * 激活入口：自动识别短激活码 / 旧长码。
     * - 像短激活码 → 走在线激活；
     * - 其它 → 走旧离线码。
     */
    fun activate(context: Context, input: String): ActivateResult {
        if (!required()) return ActivateResult.OK
        val app = context.applicationContext
        val raw = input.trim()
        // ShortCode decides which path is taken; a string that looks short but fails isValid is
        // rejected without any network call.
        if (ShortCode.looksLikeShort(raw)) {
            if (!ShortCode.isValid(raw)) return ActivateResult.BAD_FORMAT
            val r = LicenseManager.activate(app, raw)
            if (r == LicenseManager.Result.OK) {
                val now = System.currentTimeMillis()
                val p = prefs(app)
                // Rewrites the marker right away so the activation is mirrored to shared storage
                // together with the current trial start.
                writeExternalMarker(app, ensureTrialStart(p, now), now)
                return ActivateResult.OK
            }
            return mapOnline(r)
        }
        return activateLegacy(app, raw)
    }

    /** 旧离线长激活码。 */
    fun activateLegacy(context: Context, input: String): ActivateResult {
        if (!required()) return ActivateResult.OK
        val app = context.applicationContext
        val raw = input.trim()
        // Blank input is rejected before verification, after trimming.
        if (raw.isBlank()) return ActivateResult.BAD_FORMAT

        val result = ActivationCode.verify(raw, deviceCode(app))
        // The when is exhaustive over ActivationCode.Result, so a new result value there will stop
        // compilation until it is mapped.
        val mapped = when (result) {
            ActivationCode.Result.OK -> ActivateResult.OK
            ActivationCode.Result.BAD_FORMAT -> ActivateResult.BAD_FORMAT
            ActivationCode.Result.BAD_VERSION -> ActivateResult.BAD_VERSION
            ActivationCode.Result.UNKNOWN_KEY -> ActivateResult.UNKNOWN_KEY
            ActivationCode.Result.BAD_SIGNATURE -> ActivateResult.BAD_SIGNATURE
            ActivationCode.Result.DEVICE_MISMATCH -> ActivateResult.DEVICE_MISMATCH
            ActivationCode.Result.ISSUE_DAY_INVALID -> ActivateResult.ISSUE_DAY_INVALID
        }

        if (mapped == ActivateResult.OK) {
            val p = prefs(app)
            // The normalized form is stored; state() and restoreExternal verify it again later
            // against the device code.
            p.edit().putString(KEY_ACTIVATED_CODE, ActivationCode.normalize(raw)).apply()
            val now = System.currentTimeMillis()
            // The marker written here carries the new code, so it can be restored after a
            // reinstall on the same device.
            writeExternalMarker(app, ensureTrialStart(p, now), now)
        }
        return mapped
    }

    /**
     * Translates LicenseManager results into the public result enum; NOT_FOUND and
     * BOUND_OTHER_DEVICE take the CODE_ names.
     */
    private fun mapOnline(r: LicenseManager.Result): ActivateResult = when (r) {
        LicenseManager.Result.OK -> ActivateResult.OK
        LicenseManager.Result.BAD_FORMAT -> ActivateResult.BAD_FORMAT
        LicenseManager.Result.NETWORK_ERROR -> ActivateResult.NETWORK_ERROR
        LicenseManager.Result.NOT_FOUND -> ActivateResult.CODE_NOT_FOUND
        LicenseManager.Result.BOUND_OTHER_DEVICE -> ActivateResult.CODE_BOUND_OTHER
        LicenseManager.Result.DISABLED -> ActivateResult.CODE_DISABLED
        LicenseManager.Result.REBIND_LIMIT -> ActivateResult.REBIND_LIMIT
        LicenseManager.Result.SERVER_ERROR -> ActivateResult.SERVER_ERROR
    }

    /** 解绑当前激活码（试用时间不重置）。 */
    fun deactivate(context: Context): LicenseManager.Result {
        val app = context.applicationContext
        // The local long code is cleared only when the server-side unbind succeeds; the trial
        // preferences and markers are not touched.
        val r = LicenseManager.deactivate(app)
        if (r == LicenseManager.Result.OK) {
            prefs(app).edit().remove(KEY_ACTIVATED_CODE).apply()
        }
        return r
    }

    /** 本机已绑定的短激活码。 */
    fun boundShortCode(context: Context): String = LicenseManager.boundCode(context)

    /** 当前激活码的信息。 */
    fun licenseInfo(context: Context): LicenseCode.Info? = LicenseManager.currentInfo(context)

    /** 剩余换机次数。 */
    fun rebindsLeft(context: Context): Int = LicenseManager.rebindsLeft(context)

    /** 各种结果的中文提示。 */
    fun resultText(r: ActivateResult): String = when (r) {
        ActivateResult.OK -> "激活成功"
        ActivateResult.BAD_FORMAT -> "激活码格式不对，请核对后重新输入"
        ActivateResult.BAD_VERSION -> "这是旧版激活码，请重新生成"
        ActivateResult.UNKNOWN_KEY -> "激活码签名类型不支持"
        ActivateResult.BAD_SIGNATURE -> "激活码无效"
        ActivateResult.DEVICE_MISMATCH -> "这个码不是本机的，请用本机设备码重新生成"
        ActivateResult.ISSUE_DAY_INVALID -> "激活码日期异常"
        ActivateResult.NETWORK_ERROR -> "连不上激活服务器，请检查网络后重试"
        ActivateResult.CODE_NOT_FOUND -> "激活码不存在或已作废"
        ActivateResult.CODE_BOUND_OTHER -> "这个激活码已经绑定另一台手机，可先在那台手机上解绑"
        ActivateResult.CODE_DISABLED -> "激活码已被停用，请联系卖家"
        ActivateResult.REBIND_LIMIT -> "今年换机次数已用完，请联系卖家处理"
        ActivateResult.SERVER_ERROR -> "激活服务器暂时不可用，请稍后再试"
    }

    /** 剩余试用时间的友好描述（>=1 天显示天数+小时，否则显示小时/分钟）。 */
    fun remainingText(remainingMs: Long): String {
        // Negative input is clamped to 0, and whole minutes are taken by integer division.
        val totalMin = (remainingMs.coerceAtLeast(0L)) / 60_000L
        val days = totalMin / (60 * 24)
        // Example: 90,061,000 ms is 1501 minutes, which gives 1 day and (1501 % 1440) / 60 = 1
        // hour.
        val hours = (totalMin % (60 * 24)) / 60
        return when {
            days > 0 -> "剩余 $days 天 $hours 小时"
            hours > 0 -> "剩余 $hours 小时"
            // Under an hour with at least one minute shows minutes only; 59 minutes gives the
            // minutes text, and 30 seconds falls to the last branch.
            totalMin > 0 -> "剩余 $totalMin 分钟"
            else -> "剩余不到 1 分钟"
        }
    }

    /**
     * Minimum gap between marker rewrites in noteSeen: one hour.
     */
    private const val MARK_STEP_MS = 60 * 60 * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Parsed content of one signed marker; an empty code means none was stored.
     */
    private data class Marker(val trialStart: Long, val lastSeen: Long, val netSeen: Long, val code: String)

    /**
     * Idempotent: the first caller stores now and later callers get that same value back.
     */
    private fun ensureTrialStart(p: SharedPreferences, now: Long): Long {
        val stored = p.getLong(KEY_TRIAL_START, 0L)
        if (stored > 0) return stored
        p.edit().putLong(KEY_TRIAL_START, now).apply()
        return now
    }

    private fun writeExternalMarker(context: Context, trialStart: Long, lastSeen: Long) {
        // Markers depend on MediaStore relative paths, which need Android 10; older systems write
        // nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val p = prefs(context)
        val netSeen = p.getLong(KEY_NET_SEEN, 0L)
        val code = p.getString(KEY_ACTIVATED_CODE, null).orEmpty()
        // Fields are joined with '|' and written as key=value; parseMarker reads exactly this
        // layout, so the two must change together.
        val payload = buildString {
            append("v1").append('|')
            append("device=").append(deviceCode(context)).append('|')
            append("trial=").append(trialStart).append('|')
            append("last=").append(lastSeen).append('|')
            append("net=").append(netSeen).append('|')
            append("code=").append(code.ifBlank { "-" })
        }
        // The signature covers the payload only; parseMarker splits at "|sig=" and verifies the
        // part before it.
        val contentText = payload + "|sig=" + ActivationCode.signText(payload) + "\n"
        // Because lastSeen is in the name, each write makes a new file, and the older ones are
        // pruned afterwards.
        val name = "$MARKER_PREFIX$lastSeen.state"
        val bytes = contentText.toByteArray(Charsets.UTF_8)
        val wroteDirect = writeDirectMarker(name, contentText)
        // The non-short-circuit `or` makes sure all four MediaStore writes are attempted even
        // after one of them succeeds.
        val wroteDirs = writeMarkerTo(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, name, MARKER_DIR, "text/plain", bytes) or
            writeMarkerTo(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, name, MARKER_DIR_ALT, "text/plain", bytes) or
            writeMarkerTo(context, MediaStore.Files.getContentUri("external"), name, MARKER_DIR_FILES, "application/octet-stream", bytes) or
            writeMarkerTo(context, MediaStore.Files.getContentUri("external"), name, MARKER_DIR_FILES_ALT, "application/octet-stream", bytes)
        // Pruning and recording KEY_MARK_LAST happen only if at least one copy was written, so
        // older markers are never deleted without a replacement.
        if (wroteDirect || wroteDirs) {
            p.edit().putLong(KEY_MARK_LAST, lastSeen).apply()
            pruneDirectMarkers(name)
            pruneMarkers(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, name)
            pruneMarkers(context, MediaStore.Files.getContentUri("external"), name)
        }
    }

    /**
     * Non-null only on Android 11 or later with all-files access; every direct file operation
     * depends on this.
     */
    private fun publicMarkerDir(): File? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !Environment.isExternalStorageManager()) return null
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".影驿授权")
    }

    /**
     * Returns false when there is no access, the folder cannot be created, or writing throws.
     */
    private fun writeDirectMarker(name: String, content: String): Boolean = runCatching {
        val dir = publicMarkerDir() ?: return false
        if (!dir.exists() && !dir.mkdirs()) return false
        val file = File(dir, name)
        file.writeText(content, Charsets.UTF_8)
        true
    }.getOrDefault(false)

    private fun pruneDirectMarkers(keepName: String) {
        val dir = publicMarkerDir() ?: return
        runCatching {
            dir.listFiles()?.filter {
                it.isFile && it.name.startsWith(MARKER_PREFIX) && it.name != keepName
            }?.forEach { it.delete() }
        }
    }

    /**
     * Returns null for a missing file, a file over the size cap, or a failed read.
     */
    private fun File.readSmallFile(): String? = runCatching {
        if (!isFile || length() > MAX_MARKER_BYTES) return null
        readText(Charsets.UTF_8)
    }.getOrNull()

    /**
     * Checks for presence only; it does not look at a file's content or signature.
     */
    private fun hasDirectMarker(): Boolean =
        publicMarkerDir()?.listFiles()?.any {
            it.isFile && it.name.startsWith(MARKER_PREFIX)
        } == true

    /**
     * Inserts the row as pending, writes the bytes, then clears pending, so other apps never see a
     * half-written file.
     */
    private fun writeMarkerTo(
        context: Context,
        collection: Uri,
        name: String,
        relativePath: String,
        mimeType: String,
        bytes: ByteArray,
    ): Boolean = runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: return false
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
        val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(uri, done, null, null)
        true
    }.getOrDefault(false)

    /**
     * Deletes every row in the collection whose name has the marker prefix except keepName; errors
     * are ignored.
     */
    private fun pruneMarkers(context: Context, collection: Uri, keepName: String) {
        runCatching {
            context.contentResolver.delete(
                collection,
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} != ?",
                arrayOf("$MARKER_PREFIX%", keepName),
            )
        }
    }

    /**
     * Runs at most once per process, or once after each refreshExternal; restored is set before
     * the scan, so a failing scan is not retried.
     */
    private fun restoreExternal(context: Context) {
        if (restored) return
        synchronized(lock) {
            if (restored) return
            restored = true
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

            val device = deviceCode(context)
            // Long.MAX_VALUE means no valid trial start was found; any real start is smaller.
            var bestStart = Long.MAX_VALUE
            var bestLast = 0L
            var bestNet = 0L
            var bestCode: String? = null

            // Merge rule: the earliest trial start, the latest lastSeen and netSeen, and a code
            // only if it verifies for this device.
            fun absorb(text: String?) {
                val marker = text?.let { parseMarker(it, device) } ?: return
                if (marker.trialStart in 1 until bestStart) bestStart = marker.trialStart
                if (marker.lastSeen > bestLast) bestLast = marker.lastSeen
                if (marker.netSeen > bestNet) bestNet = marker.netSeen
                if (marker.code.isNotBlank() &&
                    ActivationCode.verify(marker.code, device) == ActivationCode.Result.OK
                ) bestCode = marker.code
            }

            // Direct files are read first and then both MediaStore collections; each source fails
            // on its own without stopping the others.
            runCatching {
                publicMarkerDir()?.listFiles()
                    ?.filter { it.isFile && it.name.startsWith(MARKER_PREFIX) }
                    ?.forEach { absorb(it.readSmallFile()) }
            }

            listOf(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                MediaStore.Files.getContentUri("external"),
            ).forEach { collection ->
                runCatching {
                    context.contentResolver.query(
                        collection,
                        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
                        "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
                        arrayOf("$MARKER_PREFIX%"),
                        null,
                    )?.use { cursor ->
                        val idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                        // Without an _ID column no row can be opened, so that collection is
                        // skipped.
                        if (idCol < 0) return@use
                        while (cursor.moveToNext()) {
                            absorb(readSmall(context, ContentUris.withAppendedId(collection, cursor.getLong(idCol))))
                        }
                    }
                }
            }

            val p = prefs(context)
            val editor = p.edit()
            if (bestStart != Long.MAX_VALUE) {
                val currentStart = p.getLong(KEY_TRIAL_START, 0L)
                // A restored start replaces the local one only if it is earlier, so reinstalling
                // cannot make the trial start later.
                if (currentStart <= 0 || bestStart < currentStart) editor.putLong(KEY_TRIAL_START, bestStart)
            }
            if (bestLast > p.getLong(KEY_LAST_SEEN, 0L)) editor.putLong(KEY_LAST_SEEN, bestLast)
            if (bestNet > p.getLong(KEY_NET_SEEN, 0L)) editor.putLong(KEY_NET_SEEN, bestNet)
            // A restored code overwrites the local one; state() verifies it again on the next
            // call.
            bestCode?.takeIf { it.isNotBlank() }?.let { editor.putString(KEY_ACTIVATED_CODE, it) }
            editor.apply()
        }
    }

    /**
     * Returns null for a bad signature, an unknown version, another device's marker, missing trial
     * or last values, or values that are not positive.
     */
    private fun parseMarker(text: String, currentDevice: String): Marker? {
        // The text is split at the first "|sig="; the signature part is whatever follows, trimmed.
        val payload = text.trim().substringBefore("|sig=")
        val signature = text.trim().substringAfter("|sig=", "").trim()
        if (payload.isEmpty() || signature.isEmpty() || !ActivationCode.verifyText(payload, signature)) return null
        val parts = payload.split('|')
        if (parts.firstOrNull() != "v1") return null
        val kv = parts.drop(1).mapNotNull { part ->
            val idx = part.indexOf('=')
            // Fields without '=' or with an empty key are dropped; a repeated key keeps its last
            // value in toMap.
            if (idx <= 0) null else part.substring(0, idx) to part.substring(idx + 1)
        }.toMap()
        if (kv["device"] != currentDevice) return null
        val trial = kv["trial"]?.toLongOrNull() ?: return null
        val last = kv["last"]?.toLongOrNull() ?: return null
        val net = kv["net"]?.toLongOrNull() ?: 0L
        val code = kv["code"].orEmpty().let { if (it == "-") "" else it }
        // A missing net field reads as 0, and "-" stands for no stored code.
        return Marker(trial, last, net, code).takeIf { trial > 0 && last > 0 }
    }

    /**
     * Reads in 1 KiB chunks and returns null once more than 8 KiB has arrived, so an oversized
     * entry is never fully buffered.
     */
    private fun readSmall(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            var n: Int
            var total = 0
            while (input.read(buf).also { n = it } > 0) {
                total += n
                if (total > MAX_MARKER_BYTES) return null
                out.write(buf, 0, n)
            }
            out.toString(Charsets.UTF_8.name())
        }
    }.getOrNull()

    /**
     * Hosts are tried in order and the first parsed Date header wins; any exception just moves on
     * to the next host.
     */
    private fun fetchNetworkNow(): Long? {
        for (url in listOf(
            "https://www.baidu.com/",
            "https://www.qq.com/",
            "https://www.aliyun.com/",
        )) {
            runCatching { fetchDateHeader(url) }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * A HEAD request is enough because only the Date response header is used; the connection is
     * always closed in finally.
     */
    private fun fetchDateHeader(url: String): Long? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = HTTP_TIMEOUT_MS
            readTimeout = HTTP_TIMEOUT_MS
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("User-Agent", "Soldelor-Activation")
        }
        return try {
            conn.connect()
            parseHttpDate(conn.getHeaderField("Date"))
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun parseHttpDate(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return runCatching {
            // Parses the HTTP-date form in GMT with US month and day names; a missing or malformed
            // header gives null.
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(value)?.time
        }.getOrNull()
    }

}
