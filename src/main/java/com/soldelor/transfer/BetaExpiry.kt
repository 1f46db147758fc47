/*
 * The beta build's time limit. BuildConfig.BETA_EXPIRES_ON (yyyy-MM-dd, end of that day in UTC)
 * sets the deadline; an empty value means this build never expires. The latest time seen is kept,
 * with BETA_BUILD_TIME_MS as its floor, so winding the clock back is caught as tampering, and a
 * build signed by another key than BETA_SIGNER_SHA256 counts as tampered too. Near the deadline
 * the check wants a network connection at least once a day.
 */
package com.soldelor.transfer

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import com.soldelor.BuildConfig
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object BetaExpiry {
    sealed class State {
        open val deadlineMs: Long get() = 0L
        open val tampered: Boolean get() = false

        /** No deadline, or one still far away. */
        data object Active : State()
        data class Warning(override val deadlineMs: Long) : State()
        data class NeedsNetwork(override val deadlineMs: Long) : State()
        data class Expired(override val deadlineMs: Long, override val tampered: Boolean) : State()
    }

    private const val PREFS = "yy_beta"
    private const val KEY_LAST_SEEN = "last_seen"
    private const val KEY_LAST_ONLINE = "last_online"
    private const val WARNING_MS = 3L * 24 * 3600_000
    private const val ONLINE_EVERY_MS = 24L * 3600_000
    private const val CLOCK_SLACK_MS = 10L * 60_000

    fun deadlineMs(): Long? = BuildConfig.BETA_EXPIRES_ON.takeIf { it.isNotBlank() }?.let { text ->
        runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(text)!!.time + 24L * 3600_000 - 1
        }.getOrDefault(0L)
    }

    fun state(context: Context): State {
        val deadline = deadlineMs() ?: return State.Active
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val seen = maxOf(p.getLong(KEY_LAST_SEEN, 0L), BuildConfig.BETA_BUILD_TIME_MS)
        if (now + CLOCK_SLACK_MS < seen || !signerMatches(context)) return State.Expired(deadline, tampered = true)
        if (now >= deadline) return State.Expired(deadline, tampered = false)
        if (deadline - now > WARNING_MS) return State.Active
        if (now - p.getLong(KEY_LAST_ONLINE, 0L) > ONLINE_EVERY_MS) return State.NeedsNetwork(deadline)
        return State.Warning(deadline)
    }

    /** Notes the time seen (and, when online, the time of this check), then returns the state. */
    fun next(context: Context, forceCheck: Boolean): State {
        if (deadlineMs() == null) return State.Active
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val edit = p.edit()
        if (now > p.getLong(KEY_LAST_SEEN, 0L)) edit.putLong(KEY_LAST_SEEN, now)
        val due = forceCheck || now - p.getLong(KEY_LAST_ONLINE, 0L) > ONLINE_EVERY_MS
        if (due && isOnline(context)) edit.putLong(KEY_LAST_ONLINE, now)
        edit.apply()
        return state(context)
    }

    /** The deadline as month and day, e.g. 12月31日. */
    fun deadlineMonthDayText(): String {
        val deadline = deadlineMs() ?: return ""
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = deadline }
        return "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日"
    }

    private fun isOnline(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm?.activeNetwork != null
    }.getOrDefault(false)

    private fun signerMatches(context: Context): Boolean {
        val want = BuildConfig.BETA_SIGNER_SHA256.replace(":", "").lowercase()
        if (want.isBlank()) return true
        return runCatching {
            val pm = context.packageManager
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners.orEmpty().toList()
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty().toList()
            }
            signatures.any { s ->
                MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } == want
            }
        }.getOrDefault(false)
    }
}
