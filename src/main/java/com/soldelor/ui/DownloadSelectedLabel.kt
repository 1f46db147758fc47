/*
 * Shows the download button's label: the prefix followed by the number of selected handles read
 * from vm during composition. For example, three selected shows 3.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 下载按钮标签：文案"下载所选 ${count}"
class DownloadSelectedLabel(private val vm: CameraViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "下载所选 " + vm.selectedHandles.size,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
