/*
 * Runs zip bytes already in memory through the same entry pipeline as readNp3Files. A zip that
 * cannot be unpacked yields no entries instead of an error, and each rejected entry only raises
 * the skipped count.
 */
package com.soldelor.ui

import com.soldelor.color.Np3
import com.soldelor.color.Np3Record
import com.soldelor.ui.CameraViewModel.Np3Preset

/** 解压 zip，把其中的 .np3 解析成预设列表（跳过解析不了的）。 */
internal fun CameraViewModel.unzipAndReadNp3(zipBytes: ByteArray): Pair<List<Np3Preset>, Int> {
    val entries = runCatching { unzipNp3(zipBytes) }.getOrDefault(emptyList())
    val presets = ArrayList<Np3Preset>()
    var skipped = 0
    for ((entryName, data) in entries) {
        val built = Np3Record.build(data)
        if (built == null) { skipped++; continue }
        val params = runCatching { Np3.parse(data) }.getOrNull()
        // 记下原始文件。
        storeNp3File(entryName, data)
        // A blank record name falls back to the zip entry name.
        presets.add(Np3Preset(built.name.ifBlank { entryName }, built.record, built.hasParameters, params))
    }
    return presets to skipped
}
