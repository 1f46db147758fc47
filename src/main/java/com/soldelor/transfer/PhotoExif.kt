/*
 * Holds EXIF values that are already formatted and joins them into display text. summaryLine
 * combines coreLine and lensLine, and pixelSize works on its own.
 */
package com.soldelor.transfer

/**
 * 从照片 EXIF 里读出的参数（快门 / 光圈 / ISO / 焦段 / 镜头 / 尺寸）。
 *
 * 任何字段缺失都只留 null。格式化在读取时一次算好，这里只负责拼接展示文本。
 */
data class PhotoExif(
    val shutter: String? = null,   // "1/320" 或 "2s"
    val aperture: String? = null,  // "F1.8" / "F2"
    val iso: String? = null,       // "100"
    val focal: String? = null,     // "26mm" / "22.5mm"
    val lens: String? = null,      // 镜头型号（LensModel）
    val width: Int? = null,
    val height: Int? = null,
) {
    /** 有核心曝光参数（快门/光圈/ISO 任一）才算"有参数"。 */
    val hasCore: Boolean get() = shutter != null || aperture != null || iso != null

    /** 一行摘要：曝光三件套 + 焦段 · 镜头。没有任何内容时返回 null。 */
    fun summaryLine(): String? {
        // For example, shutter "1/320", aperture "F1.8", iso "100" and lens "X" give "1/320 · F1.8
        // · ISO 100 · X". A blank lens adds nothing, because lensLine drops it.
        val parts = buildList {
            coreLine()?.let { add(it) }      // 曝光三件套 + 焦段
            lensLine()?.let { add(it) }      // 镜头型号另占一段
        }
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /** 曝光三件套 · 焦段（不含镜头）。 */
    fun coreLine(): String? {
        val parts = buildList {
            shutter?.let { add(it) }
            aperture?.let { add(it) }
            // The "ISO" label is added here, so iso holds only the number.
            iso?.let { add("ISO $it") }
            focal?.let { add(it) }
        }
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /** 镜头型号；空白时为 null。 */
    fun lensLine(): String? = lens?.takeIf { it.isNotBlank() }

    /** 像素尺寸，如 "4000 × 3000"。 */
    fun pixelSize(): String? {
        val w = width; val h = height
        // Both sides must be positive, so a missing or zero side gives null rather than "0 ×
        // 3000".
        return if (w != null && h != null && w > 0 && h > 0) "${w} × ${h}" else null
    }
}
