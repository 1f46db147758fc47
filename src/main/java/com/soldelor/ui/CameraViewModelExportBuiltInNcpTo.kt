/*
 * Writes a built-in preset's bytes to a user-chosen Uri and reports the result in ncpExportNotice.
 */
package com.soldelor.ui

import android.app.Application
import android.net.Uri

/**
 * 把内置预设文件写到用户选的位置，并更新导出提示。
 */
internal suspend fun CameraViewModel.exportBuiltInNcpTo(entry: CameraViewModel.BuiltInPresetFile, dest: Uri) {
    // A null stream or a thrown error yields null here, so ok is false.
    val ok = runCatching {
        getApplication<Application>().contentResolver.openOutputStream(dest)?.use { it.write(entry.bytes) }
    }.getOrNull() != null
    ncpExportNotice = if (ok) "已导出：${entry.fileName}。把它拷进存储卡 NIKON/CUSTOMPC 文件夹即可在相机里导入。"
    else "导出失败，请重试"
}
