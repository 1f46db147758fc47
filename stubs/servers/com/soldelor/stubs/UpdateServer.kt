/*
 * Stand-in for the app's update server: a plain http server on 127.0.0.1 (a free port, or the one
 * the caller gives) that serves update.json and the .apk it names, the way AppUpdater reads them.
 * The json states the apk's real size and SHA-256 unless the caller asks for a wrong digest. Given
 * a folder ([files]), it also serves each file in it at /NAME, for the app's imports by URL. Used by
 * the tests and the start command; it serves only what it is given.
 */
package com.soldelor.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(
    private val versionCode: Int,
    private val versionName: String,
    private val apk: ByteArray,
    private val notes: String = "",
    private val wrongSha256: Boolean = false,
    port: Int = 0,
    private val files: File? = null,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val apkName = "Soldelor-$versionName.apk"

    /** The address to type as 更新地址. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/update.json"

    init {
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/update.json" -> json().toByteArray()
                "/$apkName" -> apk
                else -> files?.listFiles()?.firstOrNull { "/${it.name}" == ex.requestURI.path && it.isFile }?.readBytes()
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
    }

    private fun json(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(apk)
        if (wrongSha256) digest[0] = (digest[0].toInt() xor 0xFF).toByte()
        return JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("apk", apkName)
            .put("size", apk.size)
            .put("sha256", digest.joinToString("") { "%02X".format(it) })
            .put("notes", notes)
            .toString()
    }

    override fun close() = server.stop(0)
}
