/*
 * Builds the action column for one filter's quick menu: rename, favorite toggle and restore
 * original name. Restore appears only when the view model holds an alias for the filter. Every
 * handler writes caller-owned MutableState holders, and setting the menu id holder to null is how
 * each action closes the menu. Rename also sets the rename id and prefills the rename text. Click
 * lambdas are remembered per filter and view model, so recompositions reuse them.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 滤镜菜单内容列：改名/收藏/恢复原名 */
internal class LutPanelContent(
    private val menuLut: BuiltinLut,
    private val vm: CameraViewModel,
    private val menuId: MutableState<String?>,
    private val renameId: MutableState<String?>,
    private val renameText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column {
            // The keys are only the filter and view model. The state holders stay as they were
            // captured when those keys were first remembered.
            val onRename = remember(menuLut, vm) {
                { openRename(menuLut, vm, menuId, renameId, renameText) }
            }
            TextButton(onClick = onRename, modifier = Modifier.fillMaxWidth()) {
                Text("重命名", Modifier.padding(vertical = 4.dp))
            }
            val onFavoriteToggle = remember(vm, menuLut) {
                { toggleFavorite(vm, menuLut, menuId) }
            }
            TextButton(onClick = onFavoriteToggle, modifier = Modifier.fillMaxWidth()) {
                LutFavoriteLabel(vm = vm, menuLut = menuLut)(this)
            }
            // The restore button exists only while an alias is stored for this id; otherwise
            // nothing is rendered.
            if (vm.lutAliases.containsKey(menuLut.id)) {
                val onRestoreName = remember(vm, menuLut) {
                    { restoreName(vm, menuLut, menuId) }
                }
                TextButton(onClick = onRestoreName, modifier = Modifier.fillMaxWidth()) {
                    Text("恢复原名", Modifier.padding(vertical = 4.dp))
                }
            }
        }
    }

    /** 关闭菜单，打开改名并预填当前名称 */
    private fun openRename(
        menuLut: BuiltinLut,
        vm: CameraViewModel,
        menuId: MutableState<String?>,
        renameId: MutableState<String?>,
        renameText: MutableState<String>
    ) {
        menuId.value = null
        renameId.value = menuLut.id
        // Prefills the editor with whatever label the view model currently returns for this
        // filter.
        renameText.value = vm.lutLabel(menuLut)
    }

    /** 收藏切换，关闭菜单 */
    private fun toggleFavorite(
        vm: CameraViewModel,
        menuLut: BuiltinLut,
        menuId: MutableState<String?>
    ) {
        vm.toggleFavoriteLut(menuLut.id)
        menuId.value = null
    }

    /** 清除别名，关闭菜单 */
    private fun restoreName(
        vm: CameraViewModel,
        menuLut: BuiltinLut,
        menuId: MutableState<String?>
    ) {
        // Passing an empty name is how this menu drops the alias. The button is shown only while
        // an alias exists.
        vm.renameLut(menuLut.id, "")
        menuId.value = null
    }
}
