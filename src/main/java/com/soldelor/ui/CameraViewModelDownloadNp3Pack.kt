/*
 * Downloads a preset pack from a URL and treats it either as a zip holding several files or as one
 * file. Each entry is validated, the usable ones are stored, and they are merged into the folder
 * and imported preset lists. The work runs off the main thread. Every exit that is not a
 * cancellation switches to Dispatchers.Main to set the status text and clear np3Busy.
 */
package com.soldelor.ui

import com.soldelor.color.Np3
import com.soldelor.color.Np3Record
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.runNp3PackDownload(urlText: String) {
    try {
        // A download failure is reported with a connection hint and returns early, so the outer
        // catch only sees errors that happen after the download.
        val packBytes = try {
            downloadBytes(urlText)
        } catch (inner: Throwable) {
            val msg = inner.message ?: inner.javaClass.simpleName
            withContext(Dispatchers.Main) {
                np3FolderStatus = "下载失败：$msg\n（手机和电脑必须在同一个 WiFi；地址应为 http://电脑IP:8081/np3.zip）"
                np3Busy = false
            }
            return
        }
        if (packBytes.isEmpty()) { withContext(Dispatchers.Main) { markNp3PackEmpty() }; return }
        // 支持：PK zip（多文件） 或 单个 .np3
        val files = if (isZip(packBytes)) unzipNp3(packBytes) else listOf("preset.np3" to packBytes)
        val added = mutableListOf<CameraViewModel.Np3Preset>(); var ok = 0; var skipped = 0
        for ((name, b) in files) {
            val record = Np3Record.build(b)
            // A parse failure becomes null, so an entry whose record builds is still kept with a
            // null pc.
            val pc = runCatching { Np3.parse(b) }.getOrNull()
            if (record == null) { skipped++; continue }
            storeNp3File(name, b)
            added.add(CameraViewModel.Np3Preset(record.name.ifBlank { name }, record.record, record.hasParameters, pc)); ok++
        }
        withContext(Dispatchers.Main) {
            val before = np3FolderPresets.size
            val merged = mergePresets(np3FolderPresets, added)
            if (ok > 0) np3FolderPresets = merged
            np3DiskPresets = mergePresets(np3DiskPresets, added)
            // addedTotal is the net growth of the list after merging, so it can differ from ok.
            // When ok is 0 the list is not replaced.
            val addedTotal = merged.size - before
            np3FolderStatus = if (ok > 0) "✓ 一键导入完成：本次 ${ok} 个，新增 ${addedTotal} 个，App 内共 ${merged.size} 个" + (if (skipped > 0) "（跳过 ${skipped} 个无效文件）" else "；现在点名字就能写进相机") else "下载到了内容，但没有可用的 NP3（跳过 ${skipped} 个）"
            np3Busy = false
        }
        log("NP3 一键下载：${ok} 个可用，跳过 ${skipped} 个（$urlText）")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of being reported as a
        // download failure.
        throw e
    } catch (t: Throwable) {
        withContext(Dispatchers.Main) {
            np3FolderStatus = "一键下载失败：${t.message ?: t.javaClass.simpleName}"
            np3Busy = false
        }
    }
}
