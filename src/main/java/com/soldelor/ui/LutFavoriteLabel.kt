/*
 * Renders the favorite-toggle label for a filter menu. It checks the view model's favorite id set
 * on each composition, so it shows the remove text once this filter's id is in that set.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 滤镜快捷菜单：收藏/取消收藏标签 */
internal class LutFavoriteLabel(
    private val vm: CameraViewModel,
    private val menuLut: BuiltinLut
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (vm.favoriteLutIds.contains(menuLut.id)) "取消收藏" else "收藏 ★",
            modifier = Modifier.padding(vertical = 4.dp)
        )
    }
}
