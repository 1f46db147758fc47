/*
 * Deletes a preset from both lists and the bundled pack's files, matching on name and record
 * bytes so same-named presets with different content survive, then resets the current selection
 * if it is that preset.
 */
package com.soldelor.ui

/** Removes the preset from the folder and disk preset lists and the bundled pack's files and clears it if it is the current one. */
fun CameraViewModel.removeNp3Preset(preset: CameraViewModel.Np3Preset) {
    np3FolderPresets = np3FolderPresets.filterNot {
        it.name == preset.name && it.record.contentEquals(preset.record)
    }
    np3DiskPresets = np3DiskPresets.filterNot {
        it.name == preset.name && it.record.contentEquals(preset.record)
    }
    np3PackFiles = np3PackFiles.filterNot {
        it.preset?.name == preset.name && it.preset?.record.contentEquals(preset.record)
    }
    pruneNp3Meta(preset.name)
    if (np3Name == preset.name && np3Record?.contentEquals(preset.record) == true) {
        np3Name = null
        np3Record = null
        np3Control = null
        np3HasParameters = false
    }
    // The remaining count reflects the folder list only.
    np3FolderStatus = "已删除「${preset.name}」（剩余 ${np3FolderPresets.size} 套预设）"
}
