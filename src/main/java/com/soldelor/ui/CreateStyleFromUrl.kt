/*
 * Downloads a URL's bytes, decodes them and finishes a new style; if the download fails, it clears
 * the busy flag and posts a note on Main instead.
 */
package com.soldelor.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从网页 URL 下载图片生成新样式；下载失败时回到主线程提示。 */
internal suspend fun CameraViewModel.createStyleFromUrl(url: String) {
    val bytes = try {
        downloadImageBytes(url)
    } catch (e: CancellationException) {
        // Rethrow so that coroutine cancellation isn't reported as a download failure.
        throw e
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            styleBusy = false
            styleNote = "下载失败：${e.message ?: e.javaClass.simpleName}（有的网站防盗链，改用保存到相册再选）"
        }
        return
    }
    val bmp = StyleFromPhoto.decode(bytes)
    finishNewStyle(bmp)
}
