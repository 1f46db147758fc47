/*
 * Turns encoded photo bytes into a graded or filtered JPEG and saves it to the device gallery.
 * Each public entry point follows the same path. It reads the EXIF metadata, decodes to a Bitmap
 * and unpacks that to interleaved RGB bytes. It then rotates by the EXIF orientation and runs
 * PhotoPipeline grading, AppFilters or both. Finally it repacks to an opaque ARGB Bitmap, encodes
 * a JPEG at quality 95, stamps the capture time into its EXIF and writes it to MediaStore or to a
 * Pictures folder. Each Bitmap is recycled as soon as its pixels have been copied out. The only
 * state shared between calls is the Context, used for the cache directory and the content
 * resolver.
 */
package com.soldelor.transfer

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.soldelor.color.AppFilters
import com.soldelor.color.AppFilters.Filter
import com.soldelor.color.PhotoPipeline
import com.soldelor.color.PhotoPipeline.Options
import com.soldelor.color.PictureControlEngine.PictureControl
import com.soldelor.ui.formatExifDateTime
import com.soldelor.ui.parseExifDateTimeMillis
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Stateless apart from the Context, so one instance can serve several photos in turn; each call
 * does its decoding, pixel work and saving synchronously on the calling thread.
 */
class AndroidPhotoProcessor(private val context: Context) {

    /**
     * savedTo is a human-readable gallery label on Android Q and later and an absolute file path
     * before that; meanAbsDifference lies in 0..1 as computed by meanAbsDiff.
     */
    data class Outcome(
        val filename: String,
        val savedTo: String,
        val width: Int,
        val height: Int,
        val sourceDescription: String,
        val elapsedMillis: Long,
        val meanAbsDifference: Float,
        /** Non-fatal notes from [PhotoPipeline.preflight]. */
        val warnings: List<String>,
    )

    /** [processAppFilter] 的结果。 */
    data class AppFilterOutcome(
        val filename: String,
        val savedTo: String,
        val width: Int,
        val height: Int,
        val elapsedMillis: Long,
        /** 描述了哪几层效果，方便 UI 给出反馈，例如 "机内 + App" / "仅 App"。 */
        val layers: String,
    )

    /**
     * Never throws on bad input, because readMetadata falls back to a default PhotoMetadata when
     * EXIF parsing fails.
     */
    fun inspect(sourceBytes: ByteArray): PhotoPipeline.PhotoMetadata = readMetadata(sourceBytes)

    /** Grade, filter and save one photo. */
    fun process(
        sourceBytes: ByteArray,
        originalName: String,
        control: PictureControl,
        exposureCompensation: Float = 0f,
        monochromeFilter: String? = null,
        /**
         * The shot's original capture time. When present it is stamped into both the saved
         * JPEG's metadata and the MediaStore row. Null falls back to the source's EXIF
         * DateTimeOriginal.
         */
        takenAtMillis: Long? = null,
    ): Outcome {
        /**
         * elapsedMillis is measured from here, so it covers metadata reading, decoding, grading,
         * encoding and the gallery write.
         */
        val startedAt = System.currentTimeMillis()
        val metadata = readMetadata(sourceBytes)
        /**
         * BitmapFactory failures and null results both end up here as an IllegalArgumentException
         * carrying a user-facing message.
         */
        val decoded = decode(sourceBytes)
            ?: throw IllegalArgumentException("无法解码这张图片。请确认它是常见的 JPEG/PNG；相机原始格式（NEF）请先在机身内转为 JPEG。")

        val (rgb, width, height) = toInterleavedRgb(decoded)
        /**
         * The Bitmap is released right after its pixels are copied; everything after this works on
         * the rgb array.
         */
        decoded.recycle()

        /**
         * Rotation happens before grading, so the saved image is upright and width and height may
         * swap for portrait orientations.
         */
        val oriented = PhotoPipeline.orientPixels(rgb, width, height, metadata.orientation)
        /**
         * Preflight only collects warnings for the Outcome; it never stops processing, and it sees
         * only the exposure setting, not the control.
         */
        val warnings = PhotoPipeline.preflight(
            oriented,
            Options(
                exposureCompensation = exposureCompensation,
            ),
        )
        val result = PhotoPipeline.process(
            image = oriented,
            control = control,
            options = Options(
                exposureCompensation = exposureCompensation,
                monochromeFilter = monochromeFilter,
            ),
        )
        /**
         * Compares the oriented input with the graded output, so both arrays share one pixel
         * layout; a score of 0 means grading changed nothing.
         */
        val difference = meanAbsDiff(oriented.pixels, result.pixels)
        val bitmap = toBitmap(result)
        val output = encodeJpeg(bitmap, quality = 95)
        bitmap.recycle()

        val filename = PhotoPipeline.outputFilename(originalName, control.nameZh)
        /**
         * An explicit capture time wins; otherwise the source's DateTimeOriginal is used, and null
         * means neither EXIF nor MediaStore gets a time.
         */
        val exifTakenAt = takenAtMillis ?: readTakenAtFromExif(sourceBytes)
        /**
         * The same time is written both into the JPEG's EXIF and into the gallery row, so the two
         * agree.
         */
        val savedTo = saveToGallery(filename, withTakenAtExif(output, exifTakenAt), exifTakenAt)

        return Outcome(
            filename = filename,
            savedTo = savedTo,
            width = result.width,
            height = result.height,
            sourceDescription = metadata.describeSource(),
            elapsedMillis = System.currentTimeMillis() - startedAt,
            meanAbsDifference = difference,
            warnings = warnings,
        )
    }

    /**
     * 给一张图片叠一层 App 自带的滤镜，保存到相册。
     * [inCameraControl] 非空时先在 App 内套用该调色，再叠 App 滤镜；为空时仅叠 App 滤镜。
     */
    fun processAppFilter(
        sourceBytes: ByteArray,
        originalName: String,
        filter: Filter,
        strength: Float = 1f,
        inCameraControl: PictureControl? = null,
        seed: Int = originalName.hashCode(),
        /** 原图的拍摄时间，未给则沿用该文件自带的 EXIF DateTimeOriginal。 */
        takenAtMillis: Long? = null,
    ): AppFilterOutcome {
        val startedAt = System.currentTimeMillis()
        val metadata = readMetadata(sourceBytes)
        val decoded = decode(sourceBytes)
            ?: throw IllegalArgumentException("无法解码这张图片。请确认它是常见的 JPEG/PNG；相机原始格式（NEF）请先在机身内转为 JPEG。")

        val (rgb, width, height) = toInterleavedRgb(decoded)
        decoded.recycle()

        val oriented = PhotoPipeline.orientPixels(rgb, width, height, metadata.orientation)
        // Without a control, afterControl is the oriented image itself, so the filter below writes
        // straight into those pixels.
        val afterControl = if (inCameraControl != null) {
            PhotoPipeline.process(oriented, inCameraControl)
        } else {
            oriented
        }

        // 保护肤色并叠套，全程就地改 afterControl 的像素，再画成位图
        val guard = runCatching { faceSkinGuard(afterControl.pixels, afterControl.width, afterControl.height) }.getOrNull()
        // The seed defaults to originalName.hashCode(), so reprocessing a file with the same name
        // passes the same seed value.
        AppFilters.apply(
            afterControl.pixels,
            afterControl.pixelCount,
            afterControl.width,
            afterControl.height,
            filter,
            strength,
            seed,
            guard,
        )

        val bitmap = toBitmap(afterControl)
        val output = encodeJpeg(bitmap, quality = 95)
        bitmap.recycle()
        val filename = AppFilters.outputFilename(originalName, filter)
        val exifTakenAt = takenAtMillis ?: readTakenAtFromExif(sourceBytes)
        val savedTo = saveToGallery(filename, withTakenAtExif(output, exifTakenAt), exifTakenAt)

        // layers reports only whether an in-camera control was applied; the filter itself is named
        // in the filename.
        return AppFilterOutcome(
            filename = filename,
            savedTo = savedTo,
            width = afterControl.width,
            height = afterControl.height,
            elapsedMillis = System.currentTimeMillis() - startedAt,
            layers = if (inCameraControl != null) "机内 + App" else "仅 App",
        )
    }

    /**
     * 先套用 NP3 调色，再交给 [applyAppFilter] 叠加 App 照片滤镜，然后保存到相册。
     */
    fun processNp3WithAppFilter(
        sourceBytes: ByteArray,
        originalName: String,
        control: PictureControl,
        extraSuffix: String,
        applyAppFilter: (Bitmap) -> Bitmap,
        takenAtMillis: Long? = null,
    ): Outcome {
        val startedAt = System.currentTimeMillis()
        val metadata = readMetadata(sourceBytes)
        val decoded = decode(sourceBytes)
            ?: throw IllegalArgumentException("无法解码这张图片。请确认它是常见的 JPEG/PNG；相机原始格式（NEF）请先在机身内转为 JPEG。")

        val (rgb, width, height) = toInterleavedRgb(decoded)
        decoded.recycle()

        val oriented = PhotoPipeline.orientPixels(rgb, width, height, metadata.orientation)
        val warnings = PhotoPipeline.preflight(
            oriented,
            Options(),
        )
        val graded = PhotoPipeline.process(
            image = oriented,
            control = control,
        )
        val difference = meanAbsDiff(oriented.pixels, graded.pixels)
        val base = toBitmap(graded)
        // Ownership: if the callback returns a new Bitmap, base is recycled at once; if it returns
        // base itself, base is kept for encoding and recycled after it. On any throw, base is
        // recycled and the error rethrown.
        val filtered = try {
            applyAppFilter(base).also { if (it !== base) base.recycle() }
        } catch (error: Throwable) {
            base.recycle()
            throw error
        }
        // Dimensions come from the filtered Bitmap because the callback may return one of a
        // different size.
        val w = filtered.width
        val h = filtered.height
        val output = encodeJpeg(filtered, quality = 95)
        filtered.recycle()

        // extraSuffix is appended to the control's name, so the filename records both layers.
        val filename = PhotoPipeline.outputFilename(originalName, control.nameZh + extraSuffix)
        val exifTakenAt = takenAtMillis ?: readTakenAtFromExif(sourceBytes)
        val savedTo = saveToGallery(filename, withTakenAtExif(output, exifTakenAt), exifTakenAt)

        return Outcome(
            filename = filename,
            savedTo = savedTo,
            width = w,
            height = h,
            sourceDescription = metadata.describeSource(),
            elapsedMillis = System.currentTimeMillis() - startedAt,
            meanAbsDifference = difference,
            warnings = warnings,
        )
    }

    /** 仅对 Bitmap 应用 App 滤镜（不保存）。 */
    fun applyAppFilterToBitmap(
        source: Bitmap,
        filter: Filter,
        strength: Float = 1f,
        seed: Int = 1,
    ): Bitmap {
        // The source Bitmap is only read, never recycled; the caller still owns it.
        val (rgb, width, height) = toInterleavedRgb(source)
        // As in processAppFilter, a failing skin guard just disables skin protection.
        val guard = runCatching { faceSkinGuard(rgb, width, height) }.getOrNull()
        AppFilters.apply(rgb, width * height, width, height, filter, strength, seed, guard)
        // Orientation 1 is EXIF's normal orientation, so this call only wraps the filtered array
        // as an image without rotating it.
        return toBitmap(PhotoPipeline.orientPixels(rgb, width, height, 1))
    }

    /** Apply the grade to an already-decoded bitmap. */
    fun applyToBitmap(source: Bitmap, control: PictureControl): Bitmap {
        val (rgb, width, height) = toInterleavedRgb(source)
        // No EXIF rotation is applied here; the Bitmap is graded exactly as given and is not
        // recycled.
        val image = PhotoPipeline.RgbImage(width, height, rgb)
        return toBitmap(PhotoPipeline.process(image, control))
    }

    /**
     * Any failure while parsing, including bytes that carry no EXIF at all, yields a default
     * PhotoMetadata instead of an exception.
     */
    private fun readMetadata(bytes: ByteArray): PhotoPipeline.PhotoMetadata = runCatching {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        val make = exif.getAttribute(ExifInterface.TAG_MAKE)?.trim()
        val model = exif.getAttribute(ExifInterface.TAG_MODEL)?.trim()
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // A missing, non-numeric or zero ISO becomes null.
        val iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)?.trim()?.toIntOrNull()
            ?.takeIf { it > 0 }

        // Only the three raw tags that parse as integers end up in the map, so an absent or
        // malformed tag is simply left out.
        val adjustments = buildMap {
            exif.getAttribute("Contrast")?.trim()?.toIntOrNull()?.let { put("Contrast", it) }
            exif.getAttribute("Saturation")?.trim()?.toIntOrNull()?.let { put("Saturation", it) }
            exif.getAttribute("Sharpness")?.trim()?.toIntOrNull()?.let { put("Sharpness", it) }
        }

        // Counts as a camera photo when Make names Nikon (case-insensitive, or the Chinese
        // brand name) or when a Model is present.
        val isNikon = make?.let { it.contains("Nikon", ignoreCase = true) || it.contains("尼康") } == true
        // isCameraJpeg therefore also becomes true for any other make, as long as the Model tag
        // is non-blank.
        val isCameraJpeg = isNikon || !model.isNullOrBlank()

        PhotoPipeline.PhotoMetadata(
            cameraMake = make,
            cameraModel = model,
            isCameraJpeg = isCameraJpeg,
            orientation = orientation,
            iso = iso,
            exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.trim(),
            aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER)?.trim(),
            toneTags = adjustments,
        )
    }.getOrElse { PhotoPipeline.PhotoMetadata() }

    private fun decode(bytes: ByteArray): Bitmap? = runCatching {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    /** Bitmap to interleaved RGB bytes, row by row. */
    private fun toInterleavedRgb(bitmap: Bitmap): Triple<ByteArray, Int, Int> {
        val width = bitmap.width
        val height = bitmap.height
        // Three bytes per pixel with no alpha; a 4000×3000 image needs 36,000,000 bytes.
        val output = ByteArray(width * height * 3)
        val row = IntArray(width)
        var index = 0
        for (y in 0 until height) {
            // Reading one row at a time keeps the temporary IntArray at width entries instead of a
            // full width×height ARGB copy.
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            for (pixel in row) {
                // Alpha is discarded; only the red, green and blue bytes are kept, in that order.
                output[index++] = ((pixel shr 16) and 0xFF).toByte()
                output[index++] = ((pixel shr 8) and 0xFF).toByte()
                output[index++] = (pixel and 0xFF).toByte()
            }
        }
        return Triple(output, width, height)
    }

    private fun toBitmap(rgb: PhotoPipeline.RgbImage): Bitmap {
        val width = rgb.width
        val height = rgb.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val row = IntArray(width)
        var index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val r = rgb.pixels[index++].toInt() and 0xFF
                val g = rgb.pixels[index++].toInt() and 0xFF
                val b = rgb.pixels[index++].toInt() and 0xFF
                // Alpha is forced to 0xFF; for example r=200, g=100, b=50 packs to 0xFFC86432.
                row[x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
            // index keeps running across rows, so pixels must hold exactly width×height×3 bytes
            // with no row padding.
            bitmap.setPixels(row, 0, width, 0, y, width, 1)
        }
        return bitmap
    }

    private fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality is clamped to the 1..100 range Bitmap.compress accepts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), stream)
        return stream.toByteArray()
    }

    /**
     * 把拍摄时间写进 JPEG 自身的 EXIF（DateTimeOriginal/Digitized/DateTime）。
     *
     * EXIF 写入走一个临时文件，因为 [ExifInterface] 保存时需要可写路径。
     * 写 EXIF 不论失败都不能影响成图本身，所以包在 runCatching 里，失败原样返回。
     */
    private fun withTakenAtExif(bytes: ByteArray, takenAtMillis: Long?): ByteArray {
        // Missing or non-positive times leave the JPEG bytes untouched.
        if (takenAtMillis == null || takenAtMillis <= 0L) return bytes
        val stamp = formatExifDateTime(takenAtMillis)
        return runCatching {
            // The temp file lives in the app cache and is deleted in the finally block whether
            // saving succeeds or fails.
            val temp = File.createTempFile("soldelor-exif-", ".jpg", context.cacheDir)
            try {
                temp.writeBytes(bytes)
                ExifInterface(temp.absolutePath).apply {
                    setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, stamp)
                    setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, stamp)
                    setAttribute(ExifInterface.TAG_DATETIME, stamp)
                    saveAttributes()
                }
                // The rewritten file is read back, so the returned bytes carry the new EXIF.
                temp.readBytes()
            } finally {
                temp.delete()
            }
        }.getOrElse { bytes }
    }

    /**
     * 从源文件的 EXIF 读出原拍时间（DateTimeOriginal）；读不到返回 null。
     */
    private fun readTakenAtFromExif(bytes: ByteArray): Long? = runCatching {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        // A missing tag or an unparsable value gives null, and any exception is also turned into
        // null by runCatching.
        val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
        parseExifDateTimeMillis(raw)
    }.getOrNull()

    private fun saveToGallery(filename: String, bytes: ByteArray, takenAtMillis: Long? = null): String {
        // From Android Q the image goes through MediaStore into Pictures/影驿; older versions write
        // a file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/影驿",
                )
                // IS_PENDING=1 keeps the row hidden from other apps until the bytes are written;
                // it is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
                // 写入拍摄时刻，供相册按拍摄时间排序。
                if (takenAtMillis != null && takenAtMillis > 0L) {
                    put(MediaStore.Images.Media.DATE_TAKEN, takenAtMillis)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("无法在相册中创建条目：$filename")
            try {
                // A null output stream is treated like a write failure, so the pending row is
                // deleted in that case too.
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: throw IOException("无法打开相册写入流")
            } catch (error: IOException) {
                // Release the pending row so a failed write cannot leave an invisible, 0-byte
                // entry behind in the user's gallery.
                runCatching { resolver.delete(uri, null, null) }
                throw error
            }
            // values is cleared so the update changes only IS_PENDING and does not resend the
            // name, type or path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            // The return value is a display label for the UI, not a path that can be opened.
            return "相册/Pictures/影驿/$filename"
        }

        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "影驿",
        )
        // The result of mkdirs is not checked; if the folder still doesn't exist, writeBytes
        // throws.
        if (!directory.exists()) directory.mkdirs()
        val target = File(directory, filename)
        // A file with the same name in this folder is overwritten.
        target.writeBytes(bytes)
        // Before Q, the capture time is stamped as the file's modified time.
        if (takenAtMillis != null && takenAtMillis > 0L) {
            // Failures to set the modified time are ignored; the image is still saved.
            runCatching { target.setLastModified(takenAtMillis) }
        }
        runCatching {
            // The scan makes the new file show up in gallery apps; any scan failure is ignored.
            MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
        }
        return target.absolutePath
    }

    /**
     * Averages the per-byte absolute difference over the shorter array and scales it to 0..1. For
     * a=[0,255] and b=[255,255], total is 255 and count is 2, giving 127.5/255 = 0.5; empty input
     * gives 0.
     */
    private fun meanAbsDiff(a: ByteArray, b: ByteArray): Float {
        val count = minOf(a.size, b.size)
        if (count == 0) return 0f
        var total = 0L
        for (i in 0 until count) {
            total += kotlin.math.abs((a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF))
        }
        return total.toFloat() / count / 255f
    }
}
