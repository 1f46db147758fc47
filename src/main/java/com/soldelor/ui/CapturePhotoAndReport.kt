/*
 * Sends a remote capture command and reports acceptance, rejection or error in the status text and
 * log on the main thread; only an accepted command nudges the new-photo watch.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 执行 [PtpCameraClient.capture]，并在主线程报告结果。
 */
internal suspend fun CameraViewModel.capturePhotoAndReport(client: PtpCameraClient) {
    try {
        val ok = client.capture()
        withContext(Dispatchers.Main) {
            statusText = if (ok) "已发送拍照命令" else "拍照命令被相机拒绝"
            log(if (ok) "远程拍照：0x9201 → OK" else "远程拍照：0x9201 → 非 OK")
        }
        if (ok) nudgeNewPhotoWatch("远程拍照成功")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            statusText = "拍照失败：${e.message ?: e.javaClass.simpleName}"
            log("远程拍照异常：${e.message ?: e.javaClass.simpleName}")
        }
    }
}
