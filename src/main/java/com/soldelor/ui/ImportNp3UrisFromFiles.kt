/*
 * Sets a progress status, reads the URIs on the IO dispatcher, merges the presets into
 * np3FolderPresets and np3DiskPresets and reports the counts in np3FolderStatus and the log. It then runs
 * autoApplyImportedNp3 on the main dispatcher, and a failure only sets the status.
 */
package com.soldelor.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 给多个 content:// / 文件 Uri，逐个读出来、走同一套解析，导进预设库。
 */
internal suspend fun CameraViewModel.importNp3UrisFromFiles(uris: List<Uri>) {
    np3FolderStatus = "正在读取预设文件…"
    val result = withContext(Dispatchers.IO) { readNp3Files(uris) }
    result.onSuccess { (newPresets, skipped, fileCount) ->
        val before = np3FolderPresets.size
        val merged = mergePresets(np3FolderPresets, newPresets)
        // This is how much the library grew; for example, 5 presets before and 7 after gives 2.
        val added = merged.size - before
        np3FolderPresets = merged
        np3DiskPresets = mergePresets(np3DiskPresets, newPresets)
        np3FolderStatus = when {
            // Zero files means no URI yielded any bytes, unlike files that hold no usable NP3.
            newPresets.isEmpty() && fileCount == 0 ->
                "没有读到文件 —— 请确认在微信/网盘里点的是「用其他应用打开」，而不是复制了链接"
            newPresets.isEmpty() -> "这个文件里没有可用的 .NP3（预设是 .np3 文件，或包含 .np3 的 zip 压缩包）"
            else -> "已导入 ${merged.size} 个预设（本次新增 $added 个" +
                (if (skipped > 0) "，跳过 $skipped 个不是 NP3 的文件" else "") + "）"
        }
        log("NP3 分享导入：文件 $fileCount 个，读到 ${newPresets.size} 个，新增 $added，合计 ${merged.size}，跳过 $skipped")
        withContext(Dispatchers.Main) { autoApplyImportedNp3(newPresets) }
    }.onFailure { error ->
        np3FolderStatus = "读取失败：${error.message ?: error.javaClass.simpleName}"
    }
}
