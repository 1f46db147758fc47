/*
 * Saves one photo to the gallery, as either an edited JPEG or the original bytes. The photo bytes
 * come from filterLocalBytes first, then from the file recorded in savedLocations, then from a
 * download through client. A do/while(false) block lets each failure or finished path leave with
 * break. savedLocations and downloadedFileNames are shared with other code, and they keep an
 * original from being saved twice. Every user-facing callback and log call switches to
 * Dispatchers.Main.
 */
package com.soldelor.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Takes the rotation, filter layer and naming flags that the caller has already worked out, and
 * ends by running exactly one of the Apply*Status reports.
 */
internal suspend fun CameraViewModel.applyAndSave(
    photo: PhotoCard,
    rotationDeg: Int,
    layer: CameraViewModel.AppFilterLayer?,
    byXmp: Boolean,
    byLut: Boolean,
    kind: FilterKind,
    sm: Float
) {
    // Holding autoApplyMutex makes concurrent calls run one at a time, so their checks and updates
    // of the saved-file maps cannot interleave.
    autoApplyMutex.withLock {
        // Cancellation propagates; any other failure is reported on the main thread.
        try {
            do {
                var localFilterBytes: ByteArray? = filterLocalBytes
                if (localFilterBytes == null) {
                    val savedLoc = savedLocations[photo.handle]
                    if (savedLoc != null) {
                        localFilterBytes = readFromLocation(savedLoc)
                    }
                }
                var bytes: ByteArray? = localFilterBytes
                if (bytes == null) {
                    val cl = client
                    if (cl == null) {
                        withContext(Dispatchers.Main) { ApplyNoSourceStatus(this@applyAndSave)(); log("无法保存：非连接模式无图片数据") }
                        break
                    }
                    withContext(Dispatchers.Main) { ApplyLoadingOriginalStatus(this@applyAndSave)(); log("下载原图用于滤镜保存") }
                    // runCatching turns a failed download into null, and the null check below
                    // reports it as missing data.
                    bytes = runCatching { cl.getObject(photo.handle) }.getOrNull()
                }
                if (bytes == null) { withContext(Dispatchers.Main) { ApplyDownloadFailedStatus(this@applyAndSave)(); log("无法保存：无图片数据") }; break }

                val hasAnyEdit = hasAnyEdit(rotationDeg)

                // The filtered path runs only when saveMode is not ORIGINAL and there is at least
                // one edit; every other case falls through to saving the original.
                if (saveMode != CameraViewModel.SaveMode.ORIGINAL && hasAnyEdit) {
                    val decoded = try {
                        decodeApplyCompress(bytes, layer, rotationDeg)
                    } catch (e: OutOfMemoryError) {
                        // An OutOfMemoryError during decoding is reported and ends the save, with
                        // nothing written.
                        withContext(Dispatchers.Main) { ApplyOutOfMemoryStatus(this@applyAndSave)(); log("图片太大，内存不足") }
                        break
                    }
                    val out = decoded.first
                    val sample = decoded.second.toInt()
                    var origUri: String? = null
                    // In BOTH mode, the untouched original is also saved, but only for a positive
                    // handle that has no entry in either saved-file record.
                    if (saveMode == CameraViewModel.SaveMode.BOTH &&
                        photo.handle > 0 &&
                        !savedLocations.containsKey(photo.handle) &&
                        !downloadedFileNames.contains(normalizeFileName(photo.filename))) {
                        origUri = saveToGallery(photo.filename, bytes)
                        // The file is recorded only when the save succeeds, so a failed original
                        // can be saved again later.
                        if (origUri != null) {
                            savedLocations[photo.handle] = origUri
                            downloadedFileNames = downloadedFileNames + normalizeFileName(photo.filename)
                        }
                        log("原图补存：${photo.filename} -> ${origUri ?: "失败（滤镜版继续处理）"}")
                    }
                    val sb = StringBuilder()
                    // The flags pick at most one tag. For example, byXmp with sm 0.5 and filmGrain
                    // above zero turns "A.DNG" into "A_XMP_sm_film.jpg".
                    if (byXmp) sb.append("_XMP") else if (byLut) sb.append("_LUT") else if (kind != FilterKind.NONE) sb.append("_").append(kind.name)
                    if (sm > 0f) sb.append("_sm")
                    if (filmGrain > 0f || filmHalation > 0f || filmSoft > 0f) sb.append("_film")
                    val newFileName = photo.filename.substringBeforeLast('.') + sb.toString() + ".jpg"
                    val uri = saveToGallery(newFileName, out)
                    withContext(Dispatchers.Main) {
                        ApplyResultStatus(this@applyAndSave, uri, newFileName, sample, origUri, photo)()
                        log("已保存滤镜版：$newFileName -> $uri")
                    }
                    break
                }

                var origUri: String? = null
                // Saving is skipped when the handle is not positive, or when this photo was
                // already stored under its handle or its normalized name.
                val originalAlreadySaved = !(photo.handle > 0 &&
                        !savedLocations.containsKey(photo.handle) &&
                        !downloadedFileNames.contains(normalizeFileName(photo.filename)))
                if (!originalAlreadySaved) {
                    origUri = saveToGallery(photo.filename, bytes)
                    if (origUri != null) {
                        savedLocations[photo.handle] = origUri
                        downloadedFileNames = downloadedFileNames + normalizeFileName(photo.filename)
                    }
                }
                withContext(Dispatchers.Main) {
                    ApplySaveModeStatus(this@applyAndSave, origUri, photo, originalAlreadySaved)()
                    if (originalAlreadySaved) {
                        log("原图已保存，跳过重复保存：${photo.filename}")
                    } else {
                        log(if (origUri != null) "已保存原图：${photo.filename}" else "保存原图失败：${photo.filename}")
                    }
                }
                break
            } while (false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { ApplyErrorStatus(this@applyAndSave, e)(); log("保存失败：${e.message}") }
        }
    }
}
