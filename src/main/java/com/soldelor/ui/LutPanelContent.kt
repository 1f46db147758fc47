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
    private val menuIdDelegate: MutableState<String?>,
    private val renameIdDelegate: MutableState<String?>,
    private val renameTextDelegate: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val menuLut = menuLut
        val vm = vm
        val menuIdDelegate = menuIdDelegate
        val renameIdDelegate = renameIdDelegate
        val renameTextDelegate = renameTextDelegate
        Column {
            // The keys are only the filter and view model. The state holders stay as they were
            // captured when those keys were first remembered.
            val rememberedValue = remember(menuLut, vm) {
                { onMenuOpen(menuLut, vm, menuIdDelegate, renameIdDelegate, renameTextDelegate) }
            }
            TextButton(onClick = rememberedValue, modifier = Modifier.fillMaxWidth()) {
                Text("重命名", Modifier.padding(vertical = 4.dp))
            }
            val rememberedValue3 = remember(vm, menuLut) {
                { onFavoriteToggle(vm, menuLut, menuIdDelegate) }
            }
            TextButton(onClick = rememberedValue3, modifier = Modifier.fillMaxWidth()) {
                LutFavoriteLabel(vm = vm, menuLut = menuLut)(this)
            }
            // The restore button exists only while an alias is stored for this id; the empty
            // branch renders nothing.
            if (!vm.lutAliases.containsKey(menuLut.id)) {
            } else {
                val rememberedValue5 = remember(vm, menuLut) {
                    { onRenameClick(vm, menuLut, menuIdDelegate) }
                }
                TextButton(onClick = rememberedValue5, modifier = Modifier.fillMaxWidth()) {
                    Text("恢复原名", Modifier.padding(vertical = 4.dp))
                }
            }
        }
    }

    /** 关闭菜单，打开改名并预填当前名称 */
    private fun onMenuOpen(
        menuLut: BuiltinLut,
        vm: CameraViewModel,
        menuIdDelegate: MutableState<String?>,
        renameIdDelegate: MutableState<String?>,
        renameTextDelegate: MutableState<String>
    ) {
        menuIdDelegate.value = null
        renameIdDelegate.value = menuLut.id
        // Prefills the editor with whatever label the view model currently returns for this
        // filter.
        renameTextDelegate.value = vm.lutLabel(menuLut)
    }

    /** 收藏切换，关闭菜单 */
    private fun onFavoriteToggle(
        vm: CameraViewModel,
        menuLut: BuiltinLut,
        menuIdDelegate: MutableState<String?>
    ) {
        vm.toggleFavoriteLut(menuLut.id)
        menuIdDelegate.value = null
    }

    /** 清除别名，关闭菜单 */
    private fun onRenameClick(
        vm: CameraViewModel,
        menuLut: BuiltinLut,
        menuIdDelegate: MutableState<String?>
    ) {
        // Passing an empty name is how this menu drops the alias. The button is shown only while
        // an alias exists.
        vm.renameLut(menuLut.id, "")
        menuIdDelegate.value = null
    }
}
