/*
 * Refreshes the lens model for the three newest photos, using the model read from the camera body
 * first and falling back to EXIF. Reads run on the caller's dispatcher, while state writes switch
 * to Main, where a generation mismatch drops them. The loop repeats while lensModelPending is set
 * again during a pass.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 跟随最近的照片刷新镜头型号：优先读机身设备型号，读不到再从照片 EXIF 读取。
 *
 * 通过 generation 校验避免过期结果写入；运行期间若又有刷新请求（lensModelPending），
 * 本次结束后接着再跑一轮。
 */
internal suspend fun CameraViewModel.refreshLensModelTask(generation: Int) {
    lensModelPending = false
    var requestPhotos = photos.take(3)
    // The key lets a later pass tell whether a missing model comes from a different set of photos.
    var requestPhotoKey = lensPhotoKey(requestPhotos)
    while (true) {
        val deviceLens = readDeviceLensIdNow()
        // 机身没返回原始值，但已有来自机身的型号时，保留现有型号不再覆盖。
        if (deviceLens.raw == null && lensModelFromDevice && lensReading?.model != null) return
        val deviceModel = deviceLens.model
        val model = deviceModel ?: readLensModelNow(requestPhotos)
        val modelFromDevice = deviceModel != null
        withContext(Dispatchers.Main) {
            // A newer generation has started, so this result is dropped; the generation check
            // after the block then ends the loop.
            if (generation != lensGeneration) return@withContext
            val old = lensReading
            val modelSource = when {
                modelFromDevice -> "型号@0xD0E0"
                model != null -> "型号@EXIF"
                else -> "型号读不到"
            }
            if (model != null) {
                if (old?.model != model || lensModelFromDevice != modelFromDevice) {
                    lensReading = (old ?: CameraViewModel.LensReading()).copy(
                        model = model,
                        detail = appendLensDetail(old?.detail, modelSource),
                    )
                    log("相机镜头型号：$model（$modelSource）")
                }
            } else if (!lensModelFromDevice && old?.model != null && requestPhotoKey != lensModelPhotoKey) {
                // 换了照片后又读不到型号时，清空旧的 EXIF 型号。
                lensReading = old.copy(
                    model = null,
                    detail = appendLensDetail(old.detail, modelSource),
                )
                log("相机镜头型号：更新后读不到，已清空旧型号")
            }
            // Recorded even when nothing changed, so the next pass compares against this source
            // and photo key.
            lensModelFromDevice = modelFromDevice
            lensModelPhotoKey = requestPhotoKey
        }
        // Pending was cleared at the start, so a request made during this pass reruns once with a
        // fresh photo snapshot.
        if (!lensModelPending || generation != lensGeneration) return
        lensModelPending = false
        requestPhotos = photos.take(3)
        requestPhotoKey = lensPhotoKey(requestPhotos)
    }
}
