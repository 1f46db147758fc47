/*
 * Saves a custom style's LUT as .cube text, written directly into an app-specific external folder
 * before Android Q, or through MediaStore into Downloads from Q on, and then reports the saved
 * location or the failure on the main thread.
 */
package com.soldelor.ui

import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把一份自定义滤镜的 LUT 存成 .cube 文件：放在「下载/影驿滤镜/」，旧系统放在应用外部目录下的「影驿滤镜」。*/
internal suspend fun CameraViewModel.exportCustomStyleCube(style: CustomStyle) {
    val application = getApplication<Application>()
    val text = style.lut.cubeText(style.name)
    // Every one of \ / : * ? " < > | in the name becomes an underscore, so "A/B" is saved as
    // "A_B.cube".
    val file = "${style.name.replace(Regex("""[\\/:*?"<>|]"""), "_")}.cube"
    val place = try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(application.getExternalFilesDir(null), "影驿滤镜").apply { if (!exists()) mkdirs() }
            File(dir, file).also { it.writeText(text) }.absolutePath
        } else {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, file)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/影驿滤镜")
            }
            val uri = application.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("系统没给文件位置")
            // A null insert URI or a null stream is turned into an exception, so both reach the
            // same failure branch.
            application.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) } ?: error("打不开写入流")
            "下载/影驿滤镜/$file"
        }
    } catch (cancelled: CancellationException) { throw cancelled } catch (problem: Throwable) {
        // Cancellation is rethrown above so the coroutine still stops; any other error is reported
        // here and the function returns before the success message.
        withContext(Dispatchers.Main) { reportExportFailure(problem) }
        return
    }
    withContext(Dispatchers.Main) { showExportedStyle(place) }
}
