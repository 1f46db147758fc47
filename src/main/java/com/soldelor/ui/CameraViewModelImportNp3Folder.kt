/*
 * Imports every .np3 or .zip document directly inside a user-picked document tree as folder
 * presets. On the IO dispatcher it lists the tree root's children and reads each matching file. It
 * expands zips into entries and turns each entry that Np3Record.build accepts into a preset,
 * counting the rejected ones. Back on the caller's context it merges the new presets into
 * np3FolderPresets and np3DiskPresets, reports the counts in the status and log, and saves the tree URI. Any
 * exception thrown in the IO block becomes a failure status instead.
 */
package com.soldelor.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.soldelor.color.Np3
import com.soldelor.color.Np3Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导入 NP3 预设文件夹（SAF treeUri），读取其中 .np3 / .zip 并解析为预设。
 */
internal suspend fun CameraViewModel.importNp3Folder(treeUri: Uri) {
    // Set before the IO work, so this text stands while the folder is being read.
    np3FolderStatus = "正在读取文件夹…"
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = getApplication<Application>().contentResolver
            // 尝试持久授权，失败不影响本次导入
            runCatching {
                resolver.takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri)
            )
            val docs = mutableListOf<Pair<String, Uri>>()
            resolver.query(
                childrenUri, arrayOf(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
                ), null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with a null name or id are dropped without being counted as skipped.
                    val name = cursor.getString(0) ?: continue
                    val docId = cursor.getString(1) ?: continue
                    val lower = name.lowercase()
                    // Lowercasing makes the match case-insensitive, so "A.NP3" is kept; nested
                    // folders are never descended into.
                    if (lower.endsWith(".np3") || lower.endsWith(".zip")) {
                        docs += name to DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    }
                }
            }
            val presets = mutableListOf<CameraViewModel.Np3Preset>()
            var skipped = 0
            for ((fileName, uri) in docs) {
                // 单个文件最多读取 16 MiB
                val bytes = resolver.openInputStream(uri)?.use { readBytesCapped(it, 16777216) }
                    ?: continue
                val items: List<Pair<String, ByteArray>> = if (isZip(bytes)) {
                    unzipNp3(bytes)
                } else {
                    listOf(fileName to bytes)
                }
                for ((innerName, data) in items) {
                    val record = Np3Record.build(data)
                    if (record == null) {
                        skipped++
                        continue
                    }
                    // A parse failure only leaves bend null; the preset is still added.
                    val bend = runCatching { Np3.parse(data) }.getOrNull()
                    storeNp3File(innerName, data)
                    // A blank record name falls back to the file or zip entry name.
                    val name = record.name.ifBlank { innerName }
                    presets += CameraViewModel.Np3Preset(name, record.record, record.hasParameters, bend)
                }
            }
            presets.sortedBy { it.name } to skipped
        }
    }
    result.onSuccess { (presets, skipped) ->
        val before = np3FolderPresets.size
        val merged = mergePresets(np3FolderPresets, presets)
        np3FolderPresets = merged
        np3DiskPresets = mergePresets(np3DiskPresets, presets)
        // Growth of the list, e.g. 10 before and 13 after gives 3.
        val added = merged.size - before
        // When no presets were built, this message is shown even if some files were skipped.
        np3FolderStatus = if (presets.isEmpty()) {
            "文件夹里没有可用的 .NP3"
        } else {
            "已内置 ${merged.size} 个预设（本次新增 $added 个${if (skipped > 0) "，跳过 $skipped 个无效文件" else ""}）；以后不用再选文件夹"
        }
        log("NP3 文件夹导入：本次 ${presets.size} 个，新增 $added，合计 ${merged.size}，跳过 $skipped")
        // The folder URI is stored only after a successful read, and a failed preference write is
        // ignored.
        runCatching { cameraPrefs.edit().putString("np3_folder", treeUri.toString()).apply() }
    }
    result.onFailure {
        np3FolderStatus = "读取文件夹失败：${it.message ?: it.javaClass.simpleName}"
    }
}
