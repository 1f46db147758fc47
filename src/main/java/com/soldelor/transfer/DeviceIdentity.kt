/*
 * A 16-byte id for this install, made once at random and kept in private preferences, so the
 * camera sees the same PTP/IP initiator GUID across starts.
 */
package com.soldelor.transfer

import android.content.Context
import java.security.SecureRandom

object DeviceIdentity {
    private const val PREFS = "yy_device"
    private const val KEY_GUID = "guid"

    @Synchronized
    fun guid(context: Context): ByteArray {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.getString(KEY_GUID, null)?.takeIf { it.length == 32 }?.let { hex ->
            return ByteArray(16) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        }
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        p.edit().putString(KEY_GUID, bytes.joinToString("") { "%02x".format(it) }).apply()
        return bytes
    }
}
