/*
 * Publishes a finished preview bitmap and whether a face was found in it.
 */
package com.soldelor.ui

import android.graphics.Bitmap

/**
 * 预览管线结果回到主线程：基准图未更换时才采用结果，并记录是否检出人脸。
 */
internal class FilterPreviewApply(
    private val viewModel: CameraViewModel,
    private val base: Bitmap,
    private val done: Bitmap,
    private val face: FaceRegion?,
) : () -> Unit {
    override fun invoke() {
        // An identity check drops a result that was built from an earlier base image.
        if (viewModel.filterBaseBmp === base) {
            viewModel.filterPreviewBmp = done
            viewModel.filterHasFace = face != null
        }
    }
}
