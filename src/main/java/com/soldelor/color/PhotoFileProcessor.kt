/*
 * Turns encoded JPEG or PNG bytes into a re-encoded JPEG with a tone recipe applied. process
 * drives the path: readMetadata scans the image's metadata tree for orientation and camera tags,
 * decode builds a BufferedImage, orientPixels uprights it, the pixel pipeline runs on an RgbImage
 * copy, and encodeJpeg writes the result at a clamped quality. Metadata and pixels are read from
 * the same source bytes separately. A metadata failure only falls back to defaults, while a decode
 * failure aborts. The object keeps no mutable state between calls.
 */
package com.soldelor.color

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.stream.MemoryCacheImageOutputStream
import org.w3c.dom.Node

/**
 * 照片的「文件」层。
 *
 * 流程:
 * 1. 读取 EXIF 元数据,用 javax.imageio 解码 JPEG/PNG。
 * 2. 按 EXIF Orientation 摆正像素。
 * 3. 转为 [PhotoPipeline.RgbImage] → [PhotoPipeline.process] → 转回 BufferedImage。
 * 4. 按 [Options.jpegQuality] 重新编码为 JPEG。
 */
object PhotoFileProcessor {

    /**
     * Name of the native JPEG metadata tree; readers for other formats such as PNG reject it, so
     * their metadata falls back to defaults.
     */
    private const val JPEG_METADATA_FORMAT = "javax_imageio_jpeg_image_1.0"

    /** 扫描时记录为整数的影调相关标签。 */
    private val TONE_TAGS = listOf("PictureControlName", "PictureControlBase", "Contrast", "Saturation", "Sharpness")

    /** 写出参数。 */
    data class Options(
        val jpegQuality: Float = 0.95f,
        val exposureCompensation: Float = 0f,
        val monochromeFilter: String? = null,
        val preserveExif: Boolean = true,
    )

    /** 输出结构,附带原始 EXIF 元数据。 */
    data class Result(
        val bytes: ByteArray,
        val filename: String,
        val width: Int,
        val height: Int,
        val metadata: PhotoPipeline.PhotoMetadata,
        val warnings: List<String>,
        val elapsedMillis: Long,
        val meanAbsDifference: Float,
    ) {
        // Equality looks only at the output name and encoded bytes, so two runs with identical
        // output compare equal even when their elapsedMillis, warnings or metadata differ.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Result) return false
            return filename == other.filename && bytes.contentEquals(other.bytes)
        }

        // Hashes the same two fields as equals, using content hashing for the array, so equal
        // results hash alike.
        override fun hashCode(): Int = 31 * filename.hashCode() + bytes.contentHashCode()
    }

    /**
     * 主入口。给定字节数组,把它按 [control] 处理后写回 [Result]。
     *
     * @param sourceBytes  原始 JPEG/PNG 字节
     * @param originalName 原始文件名（用于输出命名）
     * @param control      影调配方
     * @param options      写出参数
     */
    fun process(
        sourceBytes: ByteArray,
        originalName: String,
        control: PictureControlEngine.PictureControl,
        options: Options = Options(),
    ): Result {
        // Wall-clock start; elapsedMillis covers metadata reading, decoding, the pipeline,
        // encoding and naming.
        val t0 = System.currentTimeMillis()
        // 1) 读 EXIF
        val md = readMetadata(sourceBytes)

        // 2) 解码。javax.imageio 对 JPEG / PNG 内置支持。
        val rawBitmap = decode(sourceBytes)
            ?: throw IllegalArgumentException(
                "无法解码这张图片。请确认它是常见的 JPEG/PNG 格式；" +
                    "若是相机原始格式（NEF），请先在相机内转为 JPEG。"
            )

        // 3) 按 EXIF Orientation 摆正像素。
        val rotated = orientPixels(rawBitmap, md.orientation)

        // 4) 像素层管线
        val src = PicturePipelineAdapter.toRgbImage(rotated)
        // Preflight gets only exposure compensation, while the process call below also gets the
        // monochrome filter; its warnings are returned and never stop processing.
        val warnings = PhotoPipeline.preflight(
            src,
            PhotoPipeline.Options(exposureCompensation = options.exposureCompensation)
        )
        val processed = PhotoPipeline.process(
            src,
            control,
            PhotoPipeline.Options(
                exposureCompensation = options.exposureCompensation,
                monochromeFilter = options.monochromeFilter,
            ),
        )
        // Both images are already upright here, so the orientation fix itself adds nothing to the
        // difference.
        val meanAbsDiff = meanAbsDiff(src.pixels, processed.pixels)

        // 5) 写出 JPEG。
        val outBytes = encodeJpeg(PicturePipelineAdapter.toBufferedImage(processed), options.jpegQuality)

        // 6) 命名
        val suggested = PhotoPipeline.outputFilename(originalName, control.nameZh)
        val elapsed = System.currentTimeMillis() - t0

        return Result(
            bytes = outBytes,
            filename = suggested,
            width = processed.width,
            height = processed.height,
            metadata = md,
            warnings = warnings,
            elapsedMillis = elapsed,
            meanAbsDifference = meanAbsDiff,
        )
    }

    /** 便捷方法：读取 [source],处理后写到同一目录（无父目录时写到当前目录）。 */
    fun processFile(
        source: File,
        control: PictureControlEngine.PictureControl,
        options: Options = Options(),
    ): Pair<Result, File> {
        // The whole file is held in memory before processing starts.
        val bytes = source.readBytes()
        val result = process(bytes, source.name, control, options)
        // The output lands beside the source under the suggested name; writeBytes replaces any
        // existing file of that name.
        val out = File(source.parentFile ?: File("."), result.filename)
        out.writeBytes(result.bytes)
        return result to out
    }

    // ─────────────── 工具 ───────────────

    fun decode(bytes: ByteArray): BufferedImage? {
        // An exception from ImageIO and a null from ImageIO.read, which it returns when no reader
        // recognises the bytes, both end as null, which process turns into
        // IllegalArgumentException.
        return try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            null
        }
    }

    /** 按 EXIF Orientation 旋转/镜像像素（值 0 或 1 = 不动）。 */
    fun orientPixels(image: BufferedImage, orientation: Int): BufferedImage {
        // Values 0 and 1 return the very same image, alpha included; every other value yields a
        // new TYPE_INT_RGB copy, and values outside 2..8 give an unchanged same-size copy.
        if (orientation == 1 || orientation == 0) return image
        val w = image.width
        val h = image.height
        val out = when (orientation) {
            3, 4 -> BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)        // 180° 不变尺寸
            // For 5 to 8 the output is h wide and w tall; a 4000×3000 source with orientation 6
            // becomes 3000×4000.
            5, 6, 7, 8 -> BufferedImage(h, w, BufferedImage.TYPE_INT_RGB)  // 90/270 转置尺寸
            else -> BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        }
        for (y in 0 until h) {
            for (x in 0 until w) {
                val rgb = image.getRGB(x, y)
                // Each source pixel maps to exactly one destination; with orientation 6, w=4, h=3,
                // source (0,0) goes to (2,0), so the top-left corner becomes the top-right, a
                // clockwise quarter turn.
                val (dx, dy) = when (orientation) {
                    2 -> (w - 1 - x) to y
                    3 -> (w - 1 - x) to (h - 1 - y)
                    4 -> x to (h - 1 - y)
                    5 -> y to x
                    6 -> (h - 1 - y) to x
                    7 -> (h - 1 - y) to (w - 1 - x)
                    8 -> y to (w - 1 - x)
                    else -> x to y
                }
                out.setRGB(dx, dy, rgb)
            }
        }
        return out
    }

    fun encodeJpeg(image: BufferedImage, quality: Float): ByteArray {
        val writers = ImageIO.getImageWritersByFormatName("jpeg")
        if (!writers.hasNext()) {
            // 退化：忽略质量参数直接用 JPEG 写。
            val bos = ByteArrayOutputStream()
            ImageIO.write(image, "jpg", bos)
            return bos.toByteArray()
        }
        val writer = writers.next()
        val param = writer.defaultWriteParam
        // Quality is set only when the writer supports compression; otherwise its default
        // parameters stay.
        if (param.canWriteCompressed()) {
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            // 0.95 passes unchanged, zero or negative becomes 0.1, and 1.5 becomes 1.0.
            param.compressionQuality = quality.coerceIn(0.1f, 1.0f)
        }
        val bos = ByteArrayOutputStream()
        // Closing the cache stream at the end of use flushes it into bos before the bytes are
        // taken.
        MemoryCacheImageOutputStream(bos).use { ios ->
            writer.output = ios
            // No stream metadata, image metadata or thumbnails are passed, so the writer falls
            // back to its own defaults.
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return bos.toByteArray()
    }

    /** 用 javax.imageio 的 METADATA 接口扫描 EXIF。 */
    fun readMetadata(bytes: ByteArray): PhotoPipeline.PhotoMetadata {
        // These values are what the result carries when any step fails: orientation 1, the other
        // fields null, and the tone map empty.
        var make: String? = null
        var model: String? = null
        var orientation = 1
        var pc: String? = null
        var iso: Int? = null
        var et: String? = null
        var fn: String? = null
        val raw = mutableMapOf<String, Int>()

        try {
            // When createImageInputStream returns null, the block is skipped and the defaults
            // remain.
            ImageIO.createImageInputStream(ByteArrayInputStream(bytes))?.use { ios ->
                val readers = ImageIO.getImageReaders(ios)
                if (readers.hasNext()) {
                    val reader = readers.next()
                    reader.setInput(ios)
                    try {
                        // Only the first image's metadata, index 0, is read.
                        val meta = reader.getImageMetadata(0)
                        val root = meta.getAsTree(JPEG_METADATA_FORMAT)
                        make = findTag(root, "Make")?.trim()
                        model = findTag(root, "Model")?.trim()
                        // Orientation text that is not a number also falls back to 1.
                        orientation = findTag(root, "Orientation")?.toIntOrNull() ?: 1
                        pc = findTag(root, "PictureControlName")
                        // PictureControlBase is used only when PictureControlName is absent.
                        if (pc == null) pc = findTag(root, "PictureControlBase")
                        iso = findTag(root, "ISOSpeedRatings")?.toIntOrNull()
                        et = findTag(root, "ExposureTime")
                        fn = findTag(root, "FNumber")
                        // Only tone tags whose values parse as integers are kept; text values are
                        // dropped.
                        for (tag in TONE_TAGS) {
                            val v = findTag(root, tag)?.toIntOrNull()
                            if (v != null) raw[tag] = v
                        }
                    } catch (e: Exception) {
                        // METADATA 解析失败也不应阻断主路径。
                    } finally {
                        reader.dispose()
                    }
                }
            }
        } catch (e: Exception) {
            // 流创建、读取器初始化或关闭失败同样不阻断主路径。
        }
        val isNikon = make?.contains("Nikon", true) == true ||
            make?.contains("尼康") == true ||
            model?.contains("Nikon", true) == true
        return PhotoPipeline.PhotoMetadata(
            make, model, pc?.trim(),
            isNikon,
            orientation,
            iso,
            et, fn,
            raw,
        )
    }

    /**
     * Searches depth-first, checking a node's own attributes before its children and matching
     * names case-insensitively. It returns the first hit, so a parent's value wins over a child's,
     * and returns null when no node in the subtree has the attribute.
     */
    private fun findTag(node: Node, tagName: String): String? {
        // The JDK's JPEG tree keeps the EXIF APP1 segment only as raw bytes on an "unknown" node.
        ((node as? IIOMetadataNode)?.userObject as? ByteArray)?.let { exifTag(it, tagName) }?.let { return it }
        if (node.hasAttributes()) {
            val attrs = node.attributes
            for (i in 0 until attrs.length) {
                val item = attrs.item(i)
                if (item.nodeName.equals(tagName, ignoreCase = true)) {
                    return item.nodeValue
                }
            }
        }
        val children = node.childNodes
        for (i in 0 until children.length) {
            val hit = findTag(children.item(i), tagName)
            if (hit != null) return hit
        }
        return null
    }

    /** EXIF tag ids of the names readMetadata asks for, in IFD0 or the Exif sub-IFD. */
    private val EXIF_TAG_IDS = mapOf(
        "Make" to 0x010F, "Model" to 0x0110, "Orientation" to 0x0112, "ExposureTime" to 0x829A,
        "FNumber" to 0x829D, "ISOSpeedRatings" to 0x8827, "Contrast" to 0xA408,
        "Saturation" to 0xA409, "Sharpness" to 0xA40A,
    )

    /** One tag of an APP1 "Exif" segment as text (a rational as "n/d"); null if absent or malformed. */
    private fun exifTag(app1: ByteArray, tagName: String): String? = runCatching {
        val id = EXIF_TAG_IDS[tagName] ?: return null
        if (app1.size < 14 || String(app1, 0, 4, Charsets.US_ASCII) != "Exif") return null
        val tiff = ByteBuffer.wrap(app1, 6, app1.size - 6).slice()
        tiff.order(if (tiff.get(0) == 'I'.code.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        var ifd = tiff.getInt(4)
        while (ifd > 0) {
            var subIfd = 0
            for (i in 0 until (tiff.getShort(ifd).toInt() and 0xFFFF)) {
                val e = ifd + 2 + i * 12
                val tag = tiff.getShort(e).toInt() and 0xFFFF
                if (tag == 0x8769) subIfd = tiff.getInt(e + 8)
                if (tag != id) continue
                val count = tiff.getInt(e + 4)
                return when (tiff.getShort(e + 2).toInt()) {
                    2 -> {
                        val at = if (count <= 4) e + 8 else tiff.getInt(e + 8)
                        String(ByteArray(count) { tiff.get(at + it) }, Charsets.US_ASCII).trimEnd('\u0000')
                    }
                    3 -> (tiff.getShort(e + 8).toInt() and 0xFFFF).toString()
                    4 -> tiff.getInt(e + 8).toString()
                    5 -> tiff.getInt(e + 8).let { "${tiff.getInt(it)}/${tiff.getInt(it + 4)}" }
                    else -> null
                }
            }
            ifd = subIfd
        }
        null
    }.getOrNull()

    /**
     * Averages absolute per-byte differences over the shorter array and scales the result to 0..1.
     * For example, bytes 10 vs 60 and 200 vs 200 give (50+0)/2/255 ≈ 0.098. Empty input returns 0.
     */
    private fun meanAbsDiff(a: ByteArray, b: ByteArray): Float {
        val n = minOf(a.size, b.size)
        if (n == 0) return 0f
        // A Long sum keeps large images from overflowing, since each term can reach 255.
        var s = 0L
        for (i in 0 until n) {
            // Masking with 0xFF reads each byte as unsigned 0..255, so a stored -1 counts as 255.
            val va = a[i].toInt() and 0xFF
            val vb = b[i].toInt() and 0xFF
            s += Math.abs(va - vb)
        }
        return (s.toFloat() / n) / 255f
    }
}
