/*
 * Appends a "handle, tab, ms" line to the metadata file, and failures come back inside the Result.
 */
package com.soldelor.ui

/** 向视频元数据文件追加一条时长记录。 */
internal class VideoMetaWriter(
    private val model: CameraViewModel,
    private val handle: Int,
    private val ms: Long,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        model.videoMetaFile.appendText("$handle\t$ms\n")
    }
}
