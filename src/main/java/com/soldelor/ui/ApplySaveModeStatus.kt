/*
 * Reports the outcome of a save that stored only the original: it clears filterBusy, picks one of
 * six messages, then logs the URI or a placeholder.
 */
package com.soldelor.ui

/**
 * Status after a save in which only the original was stored.
 *
 * The wording depends on the save mode and on whether the original was
 * written, was already in the gallery, or failed to be written.
 *
 * Also emits the "滤镜保存（未改动，只存原图）" log line.
 */
internal class ApplySaveModeStatus(
    private val model: CameraViewModel,
    /** URI the original was written to, or null. */
    private val onlyUri: String?,
    private val photo: PhotoCard,
    private val alreadyThere: Boolean,
) {
    operator fun invoke() {
        model.filterBusy = false
        // The checks run in order, so a written URI wins over alreadyThere when both hold;
        // ORIGINAL mode gets its own three wordings, and every other mode says no filter or LUT
        // was applied.
        model.statusText = if (model.saveMode == CameraViewModel.SaveMode.ORIGINAL && onlyUri != null)
            "存储方式＝原图：已保存 ${photo.filename}（滤镜 / LUT 只预览，未落盘）"
        else if (model.saveMode == CameraViewModel.SaveMode.ORIGINAL && alreadyThere)
            "存储方式＝原图：相册里已有 ${photo.filename}，没有重复保存"
        else if (model.saveMode == CameraViewModel.SaveMode.ORIGINAL)
            "存储方式＝原图：原图写入相册失败"
        else if (onlyUri != null)
            "没套用滤镜 / LUT：只保存了原图 ${photo.filename}"
        else if (alreadyThere)
            "没套用滤镜 / LUT：相册里已有 ${photo.filename}，没有重复保存"
        else
            "没套用滤镜 / LUT：原图写入相册失败"

        // When onlyUri holds null, the log shows the fixed placeholder instead of a URI.
        model.log("滤镜保存（未改动，只存原图）：${photo.filename} -> ${onlyUri ?: "已存在/失败"}")
    }
}
