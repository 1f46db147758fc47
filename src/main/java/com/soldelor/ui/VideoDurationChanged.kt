/*
 * Records a video duration and reports whether it changed.
 */
package com.soldelor.ui

/** 记录视频时长（返回是否真的变了）。 */
internal class VideoDurationChanged(
    private val model: CameraViewModel,
    private val handle: Int,
    private val ms: Long,
) {
    suspend operator fun invoke(): Boolean {
        val old = model.videoDurationMs[handle]
        return if (old == null || old != ms) {
            // Replaces the map with a copy plus this entry instead of changing it in place.
            model.videoDurationMs = model.videoDurationMs + (handle to ms)
            true
        } else false
    }
}
