/*
 * Shows the manual-connect button text, switching to an in-progress label while the view model's
 * connecting flag is set.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "手动连接"标签 */
internal class ManualConnectLabel(
    private val vm: CameraViewModel
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = if (vm.manualConnecting) "正在连接…" else "手动连接")
    }
}
