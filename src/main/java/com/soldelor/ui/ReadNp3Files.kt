/*
 * Reads each URI through the content resolver, capped at 16 MB. A zip is unpacked into entries,
 * and any other file is kept whole as one entry. Every entry that Np3Record.build accepts is
 * stored and turned into an Np3Preset. An exception thrown outside the per-URI guards turns the
 * whole result into a failure.
 */
package com.soldelor.ui

import android.app.Application
import android.net.Uri
import com.soldelor.color.Np3
import com.soldelor.color.Np3Record
import com.soldelor.ui.CameraViewModel.Np3Preset

/**
 * 读系统分享 / 选择器给我们的预设文件（.np3，或包含 .np3 的 zip）。
 *
 * 每个 Uri 最多读 16 MB；是 zip 就解压，否则整份当一个 .np3 解析。
 * 返回（预设列表, 跳过的非 NP3 文件数, 读到字节的文件数）。
 */
internal suspend fun CameraViewModel.readNp3Files(
    uris: List<Uri>,
): Result<Triple<List<Np3Preset>, Int, Int>> = runCatching {
    val resolver = getApplication<Application>().contentResolver
    val presets = ArrayList<Np3Preset>()
    var skipped = 0
    var successfulUris = 0
    for (uri in uris) {
        // An open or read error becomes null, so that URI is dropped without being counted.
        val bytes = runCatching { resolver.openInputStream(uri)?.use { readBytesCapped(it, 16 * 1024 * 1024) } }
            .getOrNull()
        if (bytes == null || bytes.isEmpty()) continue
        successfulUris++
        val entries: List<Pair<String, ByteArray>> = if (isZip(bytes)) {
            unzipNp3(bytes)
        } else {
            val label = uri.lastPathSegment ?: "preset"
            listOf(label to bytes)
        }
        for ((label, data) in entries) {
            val built = Np3Record.build(data)
            if (built == null) { skipped++; continue }
            // If Np3.parse fails, params is only left null and the preset is still added.
            val params = runCatching { Np3.parse(data) }.getOrNull()
            // 记下原始文件。
            storeNp3File(label, data)
            presets.add(Np3Preset(built.name.ifBlank { label }, built.record, built.hasParameters, params))
        }
    }
    Triple(presets, skipped, successfulUris)
}
