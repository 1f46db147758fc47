/*
 * Reads a user-picked file as text and tries it first as a .cube LUT, then as an XMP preset,
 * applying whichever parses on the main thread. Every other outcome ends as a status message,
 * except cancellation, which is rethrown.
 */
package com.soldelor.ui

import android.app.Application
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.loadLutFromUri(uri: Uri) {
    try {
        // If openInputStream returns null, text stays null and is reported as unreadable instead
        // of throwing.
        val text = getApplication<Application>().contentResolver.openInputStream(uri)
            ?.use { it.bufferedReader().readText() }
        if (text == null) {
            withContext(Dispatchers.Main) { statusText = "无法读取选择的预设文件" }
            return
        }
        // For example, a last segment of "dir/film.cube" gives the name "film", and a null segment
        // falls back to "custom".
        val name = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.') ?: "custom"

        // 先试 .cube。
        val lut = Lut3D.parseCube(text)
        if (lut != null) {
            withContext(Dispatchers.Main) { applyCubeLut(lut, name) }
            return
        }

        // 不是 cube → 试单文件 .xmp 预设（Lightroom/ACR）；
        // 都不像则给出提示（支持 .cube 或 .xmp）。
        val recipe = parseXmpPreset(text)
        if (recipe != null) {
            withContext(Dispatchers.Main) { applyXmpRecipe(recipe, name) }
            return
        }

        withContext(Dispatchers.Main) {
            statusText = "不是可用的预设（支持 .cube 或 Lightroom .xmp）"
        }
    } catch (e: CancellationException) {
        // This is rethrown so that a cancelled coroutine is not shown as a LUT load failure.
        throw e
    } catch (e: Throwable) {
        // 接住 Throwable（含 Error），失败只显示在状态栏。
        withContext(Dispatchers.Main) {
            statusText = "LUT 载入失败：${e.message ?: e.javaClass.simpleName}"
        }
    }
}
