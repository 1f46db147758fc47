/*
 * The cameras this phone has connected to, kept in private preferences as JSON, one entry per
 * identity key: the serial number when the camera gives one, else its model and address. record
 * keeps the first-seen time and moves last-seen forward.
 */
package com.soldelor.transfer

import android.content.Context
import com.soldelor.ptp.Ptp
import org.json.JSONObject

object CameraAccountStore {
    private const val PREFS = "yy_camera_accounts"

    fun keyOf(info: Ptp.DeviceInfo?, hostOrTransport: String): String {
        val serial = info?.serialNumber?.trim().orEmpty()
        return if (serial.isNotEmpty()) "sn:$serial" else "host:${info?.model?.trim().orEmpty()}@$hostOrTransport"
    }

    fun isKnown(context: Context, key: String): Boolean = prefs(context).contains(key)

    fun record(context: Context, info: Ptp.DeviceInfo?, hostOrTransport: String) {
        val key = keyOf(info, hostOrTransport)
        val now = System.currentTimeMillis()
        val firstSeen = prefs(context).getString(key, null)?.let { runCatching { JSONObject(it).optLong("firstSeen", now) }.getOrNull() } ?: now
        val json = JSONObject()
            .put("name", info?.let { "${it.manufacturer} ${it.model}".trim() }.orEmpty())
            .put("model", info?.model.orEmpty())
            .put("serial", info?.serialNumber.orEmpty())
            .put("host", hostOrTransport)
            .put("firstSeen", firstSeen)
            .put("lastSeen", now)
        prefs(context).edit().putString(key, json.toString()).apply()
    }

    /** All accounts, most recently seen first. */
    fun list(context: Context): List<CameraAccount> = prefs(context).all.mapNotNull { (key, value) ->
        runCatching {
            val j = JSONObject(value as String)
            CameraAccount(
                key = key,
                name = j.optString("name"),
                model = j.optString("model"),
                serial = j.optString("serial"),
                host = j.optString("host"),
                firstSeen = j.optLong("firstSeen"),
                lastSeen = j.optLong("lastSeen"),
            )
        }.getOrNull()
    }.sortedByDescending { it.lastSeen }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
