/*
 * Renders the favorite menu label for a custom style from the style object's own favorite flag, so
 * it reflects the object passed in, not a live lookup.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 我的风格菜单"收藏 ★/取消收藏"标签 */
internal class MineStyleFavoriteLabel(
    private val menuStyle: CustomStyle
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (menuStyle.favorite) "取消收藏" else "收藏 ★",
            modifier = Modifier.padding(vertical = 4.dp)
        )
    }
}
