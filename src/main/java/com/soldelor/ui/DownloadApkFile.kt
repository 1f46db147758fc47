/*
 * Wraps the updater's download and turns each progress callback into a main-thread update of the
 * progress fraction and status text.
 */
package com.soldelor.ui

import com.soldelor.transfer.AppUpdater
import java.io.File

/** Download and SHA256-verify the APK (off the main thread). */
internal fun CameraViewModel.downloadApkFile(info: AppUpdater.Info): File =
    AppUpdater.download(getApplication(), info) { done, total ->
        postToMain {
            updateProgress = if (total > 0) done.toFloat() / total else 0f
            // A total of 0 or less shows megabytes only; for example, 5 MB of 20 MB shows 25%.
            updateStatus = if (total > 0) {
                "正在下载 v${info.versionName}… ${done * 100 / total}%（${done / (1024 * 1024)} / ${total / (1024 * 1024)} MB）"
            } else {
                "正在下载 v${info.versionName}… ${done / (1024 * 1024)} MB"
            }
        }
    }
