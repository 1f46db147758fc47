/*
 * Renders a delete label from a fixed count: only exactly 1 shows the bare word, while any other
 * value, such as 4, shows "删除 4 张".
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** "删除" / "删除 N 张"标签 */
internal class LibraryDeleteLabel(
    private val delCount: Int
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = if (delCount == 1) "删除" else "删除 $delCount 张", color = Color(0xFFFF6B6B))
    }
}
