package com.soldelor.transfer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 小版本更新器：读取更新地址上的 update.json → 下载 APK → 校验 SHA256 → 交给系统安装器。
 *
 *   {
 *     "versionCode": 3,
 *     "versionName": "0.1.0-test.3",
 *     "apk": "Soldelor-0.1.0-test.3-android-arm64.apk",
 *     "size": 69328029,
 *     "sha256": "ABCDEF...64 位大写十六进制...",
 *     "notes": "可选：更新说明"
 *   }
 *
 * **安全底线**：
 *  1. 下载后校验 SHA256，和 update.json 里写的不一致 → 直接删包、拒绝安装；
 *  2. 新包的包名等于当前 App 时，签名证书必须和"当前已安装的 App"一致（[hasSameSigner]）；
 *     否则只接受正式版包名且签名为官方 release 证书的包（[hasReleaseSigner]）。
 */
object AppUpdater {

    /** update.json 描述的远端版本。[apkUrl] 已经解析成绝对地址。 */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sizeBytes: Long,
        val sha256: String,
        val notes: String,
    )

    /**
     * Connect and read timeouts in milliseconds: fetch pairs the connect timeout with the short
     * read timeout, and download pairs it with the longer download read timeout.
     */
    private const val CONNECT_TIMEOUT_MS = 6_000
    private const val READ_TIMEOUT_MS = 15_000          // 读 update.json 这种小文件
    private const val DOWNLOAD_READ_TIMEOUT_MS = 30_000 // 下载 APK

    /**
     * 拉取并解析 update.json。网络/校验失败抛异常。
     * @param urlText 更新地址，必须是 http(s) 完整地址
     */
    fun fetch(urlText: String): Info {
        // The text is trimmed before the scheme check so surrounding whitespace does not fail it.
        // The trimmed text is also the base that resolveUrl later resolves the apk reference
        // against.
        val url = urlText.trim()
        require(url.startsWith("http://") || url.startsWith("https://")) {
            "更新地址必须以 http:// 或 https:// 开头，现在是：$url"
        }
        val connection = openConnection(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
        val text = try {
            val code = connection.responseCode
            // Any status outside 2xx aborts before the body is read. Only 404 gets an extra hint
            // appended to the message.
            if (code !in 200..299) {
                val hint = if (code == 404) "（该地址没有 update.json，检查发布脚本是否跑过）" else ""
                error("服务器返回 HTTP $code$hint")
            }
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // disconnect runs whether the read succeeded or threw, so the connection is already
            // released before the JSON is parsed.
            connection.disconnect()
        }
        // A parse failure is rethrown with at most the first 60 characters of the body, with
        // newlines turned into spaces so the message stays on one line.
        val json = runCatching { JSONObject(text) }.getOrElse {
            error("返回的不是 JSON（前 60 字：${text.take(60).replace('\n', ' ')}）")
        }

        // optInt yields -1 when the key is missing or not numeric, so the check rejects missing,
        // zero and negative versionCodes alike.
        val versionCode = json.optInt("versionCode", -1)
        check(versionCode > 0) { "update.json 缺少有效的 versionCode" }
        val apk = json.optString("apk").trim()
        check(apk.isNotEmpty()) { "update.json 缺少 apk 文件名" }
        // Uppercased to match the uppercase hex that download computes. Only the length is checked
        // here; the content is proven later, when download compares it with the real digest.
        val sha = json.optString("sha256").trim().uppercase()
        check(sha.length == 64) { "update.json 的 sha256 不是 64 位十六进制，拒绝安装未校验的包" }

        // A missing size becomes 0, which download treats as an unknown total.
        return Info(
            versionCode = versionCode,
            versionName = json.optString("versionName").trim().ifEmpty { "未知版本" },
            apkUrl = resolveUrl(url, apk),
            sizeBytes = json.optLong("size", 0L),
            sha256 = sha,
            notes = json.optString("notes").trim(),
        )
    }

    /**
     * 下载 APK 到 App 私有目录并校验 SHA256。返回校验通过的文件。
     * 失败一律删掉半成品再抛异常，绝不把没校验过的文件留给安装器。
     * @param onProgress 回调 (已下载字节, 总字节；总字节未知时为 0)
     */
    fun download(context: Context, info: Info, onProgress: (Long, Long) -> Unit = { _, _ -> }): File {
        val dir = updatesDir(context)
        if (!dir.exists() && !dir.mkdirs()) error("无法创建更新目录：${dir.absolutePath}")
        // Everything already in the directory is deleted first, so only this download remains
        // there. A failed delete is swallowed rather than aborting.
        runCatching { dir.listFiles()?.forEach { it.delete() } } // 清理旧包，更新目录只留这一次的

        val target = File(dir, "Soldelor-${info.versionName}-${info.versionCode}.apk")
        // versionName comes from the server. If it contains path parts such as "../x", the
        // canonical parent of target is no longer dir, so the method stops before any byte is
        // written.
        if (target.canonicalFile.parentFile != dir.canonicalFile) {
            error("版本名不能用作文件名：${info.versionName}")
        }
        // Bytes go to a ".part" sibling and are renamed to the final name only after the size and
        // hash checks pass. A file with the final name has therefore always passed both checks.
        val part = File(dir, "${target.name}.part")

        val connection = openConnection(info.apkUrl, CONNECT_TIMEOUT_MS, DOWNLOAD_READ_TIMEOUT_MS)
        // The digest is fed the same chunks that are written to the file, so the hash is computed
        // in one pass without re-reading the file.
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val code = connection.responseCode
            check(code in 200..299) { "下载 APK 时服务器返回 HTTP $code" }
            val lengthHeader = connection.contentLengthLong
            // The Content-Length header wins. When it is absent (-1), the size from update.json is
            // used instead. A total of 0 means unknown: progress then reports 0 as the total, and
            // the completeness check is skipped.
            val total = if (lengthHeader > 0) lengthHeader else info.sizeBytes.coerceAtLeast(0L)

            var downloaded = 0L
            connection.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var lastReportedAt = 0L
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; a result of 0 also ends the loop.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        // 每 512 KB 回报一次
                        if (downloaded - lastReportedAt >= 512 * 1024) {
                            lastReportedAt = downloaded
                            onProgress(downloaded, total)
                        }
                    }
                    output.flush()
                }
            }
            // An empty body fails here, and the catch block below removes the part file.
            check(downloaded > 0) { "下载到的 APK 是空的（0 字节）" }
            // Example: the header says 69,328,029 bytes but the stream stops at 69,000,000, so the
            // part file is deleted and the download fails.
            if (total > 0 && downloaded != total) {
                runCatching { part.delete() }
                error("下载不完整：应为 $total 字节，实际 $downloaded 字节")
            }

            // "%02X" turns each byte into two uppercase hex digits, so the 32-byte digest becomes
            // 64 characters.
            val actualSha = digest.digest().joinToString("") { "%02X".format(it) }
            if (!actualSha.equals(info.sha256, ignoreCase = true)) {
                runCatching { part.delete() }
                error("SHA256 校验不通过（文件可能损坏或被改过）\n清单：${info.sha256}\n实际：$actualSha")
            }
            if (!part.renameTo(target)) {
                runCatching { part.delete() }
                error("无法把下载文件重命名为 ${target.name}")
            }
            // Passing downloaded as both values signals completion even when the total was
            // unknown.
            onProgress(downloaded, downloaded)
            return target
        } catch (e: Throwable) {
            // Any failure, including one thrown by onProgress, removes the part file and is
            // rethrown unchanged.
            runCatching { part.delete() }
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /** 本 App 是否被允许安装"未知来源应用"。 */
    fun canInstall(context: Context): Boolean =
        runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    /** 弹出"允许安装未知应用"授权页，跳转失败就退回安全设置。 */
    fun openInstallPermission(context: Context) {
        val packageUri = Uri.parse("package:${context.packageName}")
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        val direct = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The per-app unknown-sources page is tried first. If starting it throws, the general
        // security settings page is opened instead, and a failure there is ignored.
        if (runCatching { context.startActivity(direct) }.isSuccess) return
        runCatching { context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * 把已校验的 APK 交给系统安装器。
     * 安装前再做身份核验（底线 2）。
     */
    fun install(context: Context, apk: File) {
        if (!apk.isFile) error("安装包不存在：${apk.absolutePath}")
        if (!canInstall(context)) error("系统还没允许本应用安装应用（安装未知应用）")

        // An APK that cannot be parsed yields null, so a corrupt file is rejected before any
        // signer check.
        val archiveInfo = packageNameOf(context, apk) ?: error("更新包无法解析（不是有效 APK）")
        when {
            // 同包名：签名必须和当前已安装版本一致
            archiveInfo == context.packageName -> check(hasSameSigner(context, apk)) {
                "更新包签名与当前 App 不一致，已拒绝安装（可能被替换过）"
            }
            // 跨 applicationId：只认官方正式版（com.soldelor + 官方签名证书）
            archiveInfo == RELEASE_APPLICATION_ID -> check(hasReleaseSigner(context, apk)) {
                "更新包不是影驿正式版，或正式版证书不匹配，已拒绝安装"
            }
            else -> error("更新包不是影驿正式版，或正式版证书不匹配，已拒绝安装")
        }

        // The file is shared as a content URI under the authority packageName + ".fileprovider".
        // The read grant flag lets the installer open it without the file being readable by other
        // apps.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed startActivity is rethrown as IllegalStateException, keeping the original as the
        // cause.
        runCatching { context.startActivity(install) }.getOrElse {
            throw IllegalStateException("系统里找不到安装器（${it.javaClass.simpleName}: ${it.message}）", it)
        }
    }

    /** 更新包下载目录（外部私有目录不可用时退回内部目录）。 */
    fun updatesDir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "updates")

    /** 新包与当前已安装版本是不是同一个签名者。 */
    fun hasSameSigner(context: Context, apk: File): Boolean {
        return runCatching {
            val pm = context.packageManager
            // API 28 and later use signing certificates; older versions use the deprecated
            // signatures flag, and signerBytes reads the matching field.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            // runCatching's lambda is inline, so this return false leaves hasSameSigner directly
            // when the archive cannot be parsed.
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
            val installed = pm.getPackageInfo(context.packageName, flags)
            val archiveSigs = signerBytes(archive)
            val installedSigs = signerBytes(installed)
            // The check passes if any certificate of the new APK is byte-equal to any certificate
            // of the installed app. Any exception makes the result false.
            archiveSigs.any { s -> installedSigs.any { it.contentEquals(s) } }
        }.getOrDefault(false)
    }

    /** APK 签名证书字节列表（v28+ 用 signingInfo，旧版本用 signatures）。 */
    private fun signerBytes(info: PackageInfo): List<ByteArray> {
        val signatures: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo or signer array yields an empty list, which can never match.
            info.signingInfo?.apkContentsSigners?.toList() ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList() ?: emptyList()
        }
        return signatures.map { it.toByteArray() }
    }

    /** 读出 APK 文件声明的包名（解析不了返回 null）。 */
    private fun packageNameOf(context: Context, apk: File): String? =
        runCatching { context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName }.getOrNull()

    /**
     * 新包是不是"影驿正式版"：签名证书的 SHA-256 必须等于官方 release 证书。
     */
    private fun hasReleaseSigner(context: Context, apk: File): Boolean {
        return runCatching {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
            // Each certificate is hashed and compared with the constant. Both sides are uppercase
            // hex, so plain equality is enough.
            signerBytes(archive).any { sha256Hex(it) == RELEASE_CERT_SHA256 }
        }.getOrDefault(false)
    }

    /**
     * Uses the same uppercase two-digit formatting as the download digest.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    /**
     * 官方 release 证书的 SHA-256 指纹（大写十六进制）。
     */
    private const val RELEASE_CERT_SHA256 =
        "E576AEDE7E7C05E3C416E4CA4F17F42769B581DC875ED4C0B1954BD4D959FBAC"
    /**
     * The only package name accepted when it differs from the running app's.
     */
    private const val RELEASE_APPLICATION_ID = "com.soldelor"

    private fun openConnection(urlText: String, connectMs: Int, readMs: Int): HttpURLConnection {
        val url = runCatching { URL(urlText) }.getOrElse { error("更新地址不合法：$urlText（${it.message}）") }
        // The cast yields null for non-http schemes, which ends in the error below.
        val connection = url.openConnection() as? HttpURLConnection
            ?: error("只支持 http/https 地址：$urlText")
        connection.connectTimeout = connectMs
        connection.readTimeout = readMs
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Soldelor")
        // Sent with no-store so that a fresh copy of update.json and the APK is requested.
        connection.setRequestProperty("Cache-Control", "no-store")
        return connection
    }

    /** update.json 里的 apk 可能写文件名，也可能写完整地址——统一解析成绝对地址。 */
    private fun resolveUrl(base: String, ref: String): String {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        return runCatching { URI(base).resolve(ref).toString() }.getOrDefault(ref)
    }
}
