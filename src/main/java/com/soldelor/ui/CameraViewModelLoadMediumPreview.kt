/*
 * Drains pendingMediumPhoto one request at a time until it is null or the coroutine stops. The
 * result goes to the main thread, and it is shown only while that photo is still zoomed. The
 * probed file size is then written into the photos list.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 逐张取出待取的中等预览，直到没有为止。用户仍停在这张上就放大显示，
 * 随后再补上文件大小。
 */
internal suspend fun CameraViewModel.loadMediumPreview(c: PtpCameraClient) {
    while (coroutineContext.isActive) {
        val target = pendingMediumPhoto ?: return
        // The request is cleared before the fetch, so a null result or an error never retries the
        // same photo. A newer request set meanwhile is taken on the next pass.
        pendingMediumPhoto = null
        try {
            val mid = c.getMediumPreview(target.handle, target.sizeBytes)
            if (mid == null) {
                log("中等预览未取到：0x" + Integer.toHexString(target.handle))
                continue
            }
            withContext(Dispatchers.Main) {
                // The user may have moved to another photo during the fetch, and stale bytes are
                // then dropped.
                if (zoomedPhoto?.handle == target.handle) {
                    zoomedBytes = mid
                    log("中等预览已载入：0x" + Integer.toHexString(target.handle) + " " + mid.size + "B")
                }
            }
            val sz = c.probeObjectSize(target.handle)
            if (sz != null) {
                withContext(Dispatchers.Main) {
                    photos = photos.map { if (it.handle == target.handle) it.copy(sizeBytes = sz) else it }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log("中等预览失败：" + (e.message ?: e.javaClass.simpleName))
        }
    }
}
