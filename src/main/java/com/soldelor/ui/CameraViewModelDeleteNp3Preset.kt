/*
 * Deletes a preset's stored .np3 files, records it as deleted if it matches a bundled preset, then
 * finishes the removal on the main thread; file errors are swallowed so the later steps still run.
 */
package com.soldelor.ui

import com.soldelor.color.Np3Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.deleteNp3Preset(preset: CameraViewModel.Np3Preset) {
    runCatching {
        np3StoreDir.listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.lowercase().endsWith(".np3") }
            .forEach { file ->
                val stored = runCatching { file.readBytes() }.getOrNull() ?: return@forEach
                val parsed = Np3Record.build(stored) ?: return@forEach
                // Matching is by record bytes, not file name, so every copy with identical content
                // is removed; unreadable or unparsable files are skipped.
                if (parsed.record.contentEquals(preset.record)) {
                    runCatching { file.delete() }
                }
            }
    }
    val suppressed = cameraPrefs.getBoolean("np3_pack_suppressed", false)
    if (!suppressed) {
        val matchesBundled = np3PackFiles.mapNotNull { it.preset }
            .any { bundled -> bundled.name == preset.name && bundled.record.contentEquals(preset.record) }
        if (matchesBundled) {
            np3DeletedBundled = np3DeletedBundled + preset.name
            saveNp3DeletedNames(np3DeletedBundled)
        }
    }
    withContext(Dispatchers.Main) { deleteNp3PresetOnMain(preset) }
}
