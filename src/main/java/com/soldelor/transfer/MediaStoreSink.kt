/*
 * Saves photos and videos handed over through PhotoSink to one of three places: a private
 * originals folder when the caller skips the gallery, a MediaStore entry in a fixed album on API
 * 29 and later, or a plain file in the public Pictures or Movies album folder on older releases,
 * followed by a media scan. Both write and writeFromFile pass their content as a writer lambda, so
 * each destination only opens and finalizes its own stream. exists checks the same public
 * destinations, and tempFile supplies cache-side staging files for callers that stream large
 * objects to disk first.
 */
package com.soldelor.transfer

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.soldelor.ptp.PhotoSink
import com.soldelor.ptp.Ptp
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * 保存工厂：写入公共相册目录。
 * - Android 10+：走 MediaStore + IS_PENDING 两阶段写入。
 * - Android 10 以下：退到公共 Pictures/Movies 目录的普通文件写入，写完后通知媒体扫描以便被系统相册索引。
 * - skipGallery=true 时：不写共享相册，仅写入私有 files/originals/。
 */
class MediaStoreSink(
    private val context: Context,
    private val albumName: String = "影驿"
) : PhotoSink {

    override fun write(
        filename: String,
        bytes: ByteArray,
        info: Ptp.ObjectInfo,
        skipGallery: Boolean
    ): String = when {
        // skipGallery is tested before the SDK level, so private storage wins on every Android
        // version.
        skipGallery -> writePrivate(filename) { it.write(bytes) }
        Build.VERSION.SDK_INT >= 29 -> writeViaMediaStore(filename, info) { it.write(bytes) }
        else -> writeLegacy(filename) { it.write(bytes) }
    }

    /** 从本地文件流式写入。skipGallery=true 时不写共享相册、落私有目录。 */
    override fun writeFromFile(
        filename: String,
        file: File,
        info: Ptp.ObjectInfo,
        skipGallery: Boolean
    ): String = when {
        // The source file is opened inside the writer lambda, so it is read only after the
        // destination stream exists, and use closes it even if copying throws.
        skipGallery -> writePrivate(filename) { out -> FileInputStream(file).use { it.copyTo(out) } }
        Build.VERSION.SDK_INT >= 29 -> writeViaMediaStore(filename, info) { out ->
            FileInputStream(file).use { it.copyTo(out) }
        }
        else -> writeLegacy(filename) { out -> FileInputStream(file).use { it.copyTo(out) } }
    }

    /** 缓存目录 video_part/ 下的临时落盘文件，文件名中的非安全字符替换为下划线。 */
    override fun tempFile(handle: Int, filename: String): File {
        val dir = File(context.cacheDir, "video_part").apply { if (!exists()) mkdirs() }
        // Example: "DSC 001.NEF" becomes "DSC_001.NEF". The hex handle prefix keeps objects with
        // equal names apart, so handle 255 gives "ff_DSC_001.NEF.part".
        val safe = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "${Integer.toHexString(handle)}_$safe.part")
    }

    /** 写入应用私有目录 files/originals/（不落共享相册）。 */
    private fun writePrivate(filename: String, writer: (OutputStream) -> Unit): String {
        val dir = File(context.filesDir, "originals").apply { if (!exists()) mkdirs() }
        // requireInside rejects names such as "../x" that resolve outside originals. An existing
        // file with the same name is overwritten.
        val target = requireInside(dir, File(dir, filename))
        FileOutputStream(target).use { writer(it) }
        return target.absolutePath
    }

    /**
     * Only the shared gallery locations are checked, so files saved with skipGallery are never
     * reported here.
     */
    override fun exists(filename: String): Boolean =
        if (Build.VERSION.SDK_INT >= 29) queryMediaStore(filename) else legacyFile(filename).exists()

    /** 由扩展名推断 MIME；未识别返回 application/octet-stream。 */
    private fun mimeTypeOf(filename: String): String = when {
        // Matching ignores case, so "a.jpg" and "A.JPG" both map to image/jpeg.
        filename.endsWith(".JPG", true) || filename.endsWith(".JPEG", true) -> "image/jpeg"
        filename.endsWith(".NEF", true) -> "image/x-nikon-nef"
        filename.endsWith(".NRW", true) -> "image/x-nikon-nrw"
        filename.endsWith(".TIF", true) || filename.endsWith(".TIFF", true) -> "image/tiff"
        filename.endsWith(".MOV", true) -> "video/quicktime"
        filename.endsWith(".MP4", true) -> "video/mp4"
        else -> "application/octet-stream"
    }

    private fun writeViaMediaStore(
        filename: String,
        info: Ptp.ObjectInfo,
        writer: (OutputStream) -> Unit
    ): String {
        val mime = mimeTypeOf(filename)
        // isVideo selects both the Movies or Pictures folder and the Video or Images collection,
        // keeping the path and the collection consistent.
        val isVideo = mime.startsWith("video/")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // 所有媒体收敛进固定的相册目录
            val rel = (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
                "/" + albumName
            put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
            // While IS_PENDING is 1, the entry stays hidden from other apps until it is cleared
            // after the write.
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.IS_PENDING, 1)  // 先标记待处理，写完再清除
        }
        val resolver = context.contentResolver
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                         else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(collection, values)
            ?: throw IOException("无法在相册中创建条目：$filename")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                writer(out)
                out.flush()
            } ?: throw IOException("无法打开相册写入流：$filename")
        } catch (e: IOException) {
            // The half-written entry is removed before the original exception is rethrown. Delete
            // errors are swallowed so they cannot replace it.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            throw e
        }
        // 写入完成后清除 IS_PENDING，并验证该 update 确实命中了条目；
        // 未命中时显式失败，而不是返回一个对相册不可见的条目。
        if (Build.VERSION.SDK_INT >= 29) {
            val cleared = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            // An exception from update becomes -1, so it follows the same cleanup-and-throw path
            // as zero updated rows.
            val rows = try { resolver.update(uri, cleared, null, null) } catch (_: Exception) { -1 }
            if (rows <= 0) {
                // 清理本次写入的孤儿条目
                try { resolver.delete(uri, null, null) } catch (_: Exception) {}
                throw IOException("相册条目未能转为可见状态（IS_PENDING 清除失败）：$filename")
            }
        }
        return uri.toString()
    }

    private fun queryMediaStore(filename: String): Boolean {
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        // Images are searched before videos, and a query error counts as not found, so the next
        // collection is still tried. Matching uses the display name alone, in any album.
        for (base in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            val found = try {
                context.contentResolver.query(
                    base, projection, "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
                    arrayOf(filename), null
                )?.use { it.count > 0 } ?: false
            } catch (_: Exception) { false }
            if (found) return true
        }
        return false
    }

    /** 旧版公共相册目录（图片→Pictures，视频→Movies）。 */
    private fun albumDir(video: Boolean = false): File {
        val base = if (video) Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                   else Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File(base, albumName).apply { if (!exists()) mkdirs() }
    }

    private fun legacyFile(filename: String): File {
        val isVideo = mimeTypeOf(filename).startsWith("video/")
        return File(albumDir(isVideo), filename)
    }

    /** 确认目标文件位于给定目录之内，否则抛出 IOException。 */
    private fun requireInside(dir: File, target: File): File {
        val base = dir.canonicalFile
        val canon = target.canonicalFile
        // Appending the separator stops a sibling such as "originals2" from passing the prefix
        // test. A target equal to dir itself is also rejected.
        if (!canon.path.startsWith(base.path + File.separator)) {
            throw IOException("非法文件名：${target.name}")
        }
        return target
    }

    private fun writeLegacy(filename: String, writer: (OutputStream) -> Unit): String {
        // albumDir runs here and again inside legacyFile, and both calls create the album folder
        // if it is missing.
        val file = requireInside(albumDir(mimeTypeOf(filename).startsWith("video/")), legacyFile(filename))
        FileOutputStream(file).use { writer(it) }
        // 通知媒体扫描，使新文件出现在相册中
        try {
            // Scan errors are ignored because the file is already written, and the returned path
            // does not depend on the scan.
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
        } catch (_: Exception) {
        }
        return file.absolutePath
    }
}
