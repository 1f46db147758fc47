/*
 * Applies a filter layer to a freshly downloaded image and saves the result to the gallery, one
 * job at a time under autoApplyMutex. The source bytes come from the camera, or else from the
 * saved local copy. Failures are only logged and leave the original untouched.
 */
package com.soldelor.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * 下载后自动套滤镜：取原图（相机读取不到时回退到已保存的本地副本）-> 套滤镜写入相册。
 *
 * [autoApplyMutex] 把处理串行化。
 */
internal suspend fun CameraViewModel.autoApplyOnDownload(
    handle: Int,
    filename: String,
    layer: CameraViewModel.AppFilterLayer,
) =
    autoApplyMutex.withLock {
        try {
            var fullBytes = getFullImage(handle)
            if (fullBytes == null) {
                val local = savedLocations[handle]
                if (local != null) fullBytes = readFromLocation(local)
            }
            if (fullBytes == null) {
                log("下载自动套滤镜失败：找不到原图（$filename，原图已保留）")
                return@withLock
            }
            val rotation = exifRotationDegrees(fullBytes)
            val (filteredBytes, downSample) = decodeApplyCompress(fullBytes, layer, rotation)
            // An empty suffix falls back to a default, so DSC0001.JPG becomes DSC0001_滤镜版.jpg.
            val sfx = layer.suffix.ifEmpty { "_滤镜版" }
            val outName = filename.substringBeforeLast('.') + "$sfx.jpg"
            val okSave = saveToGallery(outName, filteredBytes)
            val keepNote = if (saveMode == CameraViewModel.SaveMode.FILTERED_ONLY) {
                "原图只存在应用私有目录，相册里没有这张成品"
            } else {
                "原图已保留在相册"
            }
            // A downSample above 1 means decoding shrank the image, so 4 is reported as 1/4.
            val downNote = if (downSample > 1) "（原图过大，已缩至 1/$downSample）" else ""
            postToMain {
                if (okSave != null) {
                    statusText = "已下载 $filename：滤镜版 $outName 已存到相册$downNote"
                } else {
                    statusText = "已下载 $filename：但滤镜版 $outName 写入相册失败（$keepNote）"
                }
            }
            log("下载自动套滤镜：$outName -> ${okSave ?: "写入相册失败"}$downNote")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the Throwable catch below does not swallow it.
            throw e
        } catch (e: Throwable) {
            val reason = if (e is OutOfMemoryError) "内存不足（已降到最低分辨率仍失败）"
                         else e.message ?: e.javaClass.simpleName
            log("下载自动套滤镜失败：$reason（原图已保留）")
        }
    }
