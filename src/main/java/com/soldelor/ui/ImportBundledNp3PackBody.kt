/*
 * Loads the bundled np3 presets in the caller's context, then switches to Main to report how many
 * presets there are and to clear np3Busy.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [importBundledNp3Pack] 主体：加载内置预设，完成后在 Main 上更新状态文字并清掉忙碌位。 */
internal suspend fun CameraViewModel.importBundledNp3PackBody() {
    // 加载完成后切回 Main 更新 UI 态（np3Busy/status）。
    loadBundledNp3PresetsInternal()
    withContext(Dispatchers.Main) {
        np3FolderStatus = "内置预设已就绪（${np3FolderPresets.size} 套）"
        np3Busy = false
    }
}
