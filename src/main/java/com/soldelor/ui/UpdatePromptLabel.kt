/*
 * Composable text for the update dialog's confirm button.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.soldelor.transfer.AppUpdater

/** Label of the update dialog's confirm button: downloading, install or update now. */
class UpdatePromptLabel(private val vm: CameraViewModel, private val ready: Boolean, private val info: AppUpdater.Info) {
    @Composable
    fun RowScope.Content() {
        // While vm.updateDownloading is true, the downloading text shows even if ready is set.
        // Otherwise ready shows the install text with info.versionName, and if neither holds the
        // update-now text shows.
        Text(if (vm.updateDownloading) "正在下载…" else if (ready) "安装 v${info.versionName}" else "立即更新")
    }
}
