/*
 * Finishes the filter-apply path: it clears filterBusy, records the saved location, builds the
 * status text, then logs the name and URI.
 */
package com.soldelor.ui

/**
 * Final result status for the filter-apply path: names the saved file,
 * surfaces a downsample if any, optionally mentions an original saved
 * alongside, and logs the `滤镜保存` line.
 *
 * @param uri         URI string the processed image was written to, or null
 *                    when writing to the gallery failed.
 * @param name        The processed filename (for status text / log).
 * @param sample      Downsample factor that was used.
 * @param origUri     URI of the original saved alongside, if any.
 * @param photo       The source photo (only its filename is read).
 */
internal class ApplyResultStatus(
    private val model: CameraViewModel,
    private val uri: String?,
    private val name: String,
    private val sample: Int,
    private val origUri: String?,
    private val photo: PhotoCard,
) {
    operator fun invoke() {
        model.filterBusy = false
        // Falls back to the filename when the gallery write failed, so filterSavedPath gets a
        // non-null value here.
        model.filterSavedPath = uri ?: name
        model.statusText = if (uri != null) {
            buildString {
                append("已套用并保存到相册：$name")
                // Only factors above 1 are mentioned; for example, sample 4 appends 1/4, while
                // sample 1 appends nothing.
                if (sample > 1) append("（原图过大，已缩至 1/$sample）")
                if (origUri != null) append("，原图 ${photo.filename} 也一起存了")
            }
        } else {
            "已处理，但写入相册失败：$name"
        }
        // When the write failed, uri is interpolated as the text null.
        model.log("滤镜保存：$name -> $uri")
    }
}
