/*
 * Stores the imported presets, then merges the bundled ones with the imported and current folder
 * presets; an empty merge leaves the status text unchanged.
 */
package com.soldelor.ui

internal suspend fun CameraViewModel.applyBundledNp3Presets(
    fromDisk: List<CameraViewModel.Np3Preset>,
    bundled: List<CameraViewModel.Np3Preset>,
) {
    np3DiskPresets = fromDisk
    val merged = mergePresets(bundled, fromDisk + np3FolderPresets)
    np3FolderPresets = merged
    if (merged.isNotEmpty()) {
        np3FolderStatus = "已载入 ${merged.size} 套预设（内置 ${bundled.size} 套 + 导入 ${fromDisk.size} 套）"
    }
}
