/*
 * Emits one lazy-list item: a FolderRow labelled "我导入的" that shows the current count of
 * vm.np3DiskPresets. Clicking the row replaces the whole path in pathState with a one-element list
 * holding userKey. The click handler is remembered, so each composition reuses the stored instance
 * instead of building a new one.
 */
package com.soldelor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ImportedFolderItem(
    vm: CameraViewModel,
    userKey: String,
    pathState: MutableState<List<String>>,
) {
        // The size is read on every pass, so the count always matches the current list, e.g. 3
        // presets give 3.
        val size = vm.np3DiskPresets.size
        // The click handler is created once and kept across recompositions, with the userKey and
        // pathState captured on the first composition.
        // This replaces the path rather than appending, e.g. ["a","b"] becomes [userKey].
        val onClick: () -> Unit = remember { { pathState.value = listOf(userKey) } }
        FolderRow("我导入的", size, onClick)
}
