/*
 * Draws a full-width text label inside a button's RowScope, showing "取消收藏" when fav is true and
 * "加入收藏" when it is false.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.FavoriteTextContent(
    fav: Boolean,
) {
        Text(if (fav) "取消收藏" else "加入收藏", Modifier.fillMaxWidth())
}
