/*
 * Renders the confirm button of the custom-style rename dialog. A click renames the target style
 * with the text held in the shared rename-text state, then sets the target holder to null. The
 * text is read at click time, so the remembered lambda still uses the latest input.
 */
package com.soldelor.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 我的风格"重命名"确认对话框按钮内容 */
internal class MineStyleRenameContent(
    private val target: String?,
    private val vm: CameraViewModel,
    private val renameText: MutableState<String>,
    private val renameTarget: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        val onConfirm = remember(target, vm) {
            { confirmRename(target, vm, renameText, renameTarget) }
        }
        TextButton(onClick = onConfirm) {
            Text("确定")
        }
    }

    /**
     * A null target skips the rename but still clears the target holder.
     */
    private fun confirmRename(
        target: String?,
        vm: CameraViewModel,
        renameText: MutableState<String>,
        renameTarget: MutableState<String?>
    ) {
        if (target != null) {
            vm.renameCustomStyle(target, renameText.value)
        }
        renameTarget.value = null
    }
}
