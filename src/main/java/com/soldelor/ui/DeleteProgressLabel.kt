/*
 * Chooses the delete button's label. While delProg is non-null it shows the deletion progress;
 * otherwise it shows the number of selected handles.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 删除按钮标签：删除进行中显示进度，否则显示"删除 ${count}"
class DeleteProgressLabel(
        private val delProg: Pair<Int, Int>?,
        private val vm: CameraViewModel,
    ) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // For example, delProg (3, 10) shows 3/10 after the prefix, while null shows the selection
        // count.
        Text(
            text = if (delProg != null) "\u5220 " + delProg.first + "/" + delProg.second else "删除 " + vm.selectedHandles.size,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
