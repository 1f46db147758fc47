/*
 * Retries one failed thumbnail by looking for an EXIF JPEG in the object's first 192 KB, then
 * stores it and any nonzero rotation in the model. The model's remedy counter is decremented on
 * every exit.
 */
package com.soldelor.ui

import com.soldelor.ptp.ExifThumbnail
import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 补救失败的缩略图任务体：拉 192KB 头扫 EXIF，命中则刷新补回。 */
internal class ThumbRemedyTask(
    private val client: PtpCameraClient,
    private val handle: Int,
    private val model: CameraViewModel,
    private val tried: Int,
) {
    suspend operator fun invoke() {
        try {
            val head = client.getObjectDataVendor(handle, 0, 192 * 1024)
            val exif = ExifThumbnail.extract(head)
            // The image is accepted only if it has at least 1024 bytes and a frame header.
            if (exif.found && exif.jpeg.size >= 1024 && ExifThumbnail.hasFrameHeader(exif.jpeg)) {
                val rot = client.lastThumbRotationDegrees
                model.putThumbs(handle to exif.jpeg)
                if (rot != 0) {
                    // The rotation map is replaced on Main with a copy that adds this handle.
                    withContext(Dispatchers.Main) {
                        model.thumbRotation = model.thumbRotation + (handle to rot)
                    }
                }
                model.log("补救成功：0x${Integer.toHexString(handle)} ${exif.jpeg.size}B")
            } else {
                model.log("补救未成（第${tried + 1}次）：0x${Integer.toHexString(handle)}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            model.log("补救异常：${t.message ?: t.javaClass.simpleName}")
        } finally {
            model.remedyRunning.decrementAndGet()
        }
    }
}
