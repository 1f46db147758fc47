/*
 * Downloads the update on the IO dispatcher, then publishes the file path and a completed status
 * and can launch the installer; failures reset progress and record an error.
 */
package com.soldelor.ui

import com.soldelor.transfer.AppUpdater
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.downloadAndInstall(install: Boolean, info: AppUpdater.Info) {
    try {
        val apk = withContext(Dispatchers.IO) { downloadApkFile(info) }
        downloadedApk = apk
        updateReadyPath = apk.absolutePath
        updateDownloading = false
        updateProgress = 1f
        updateStatus = if (install) {
            "✓ 已下载并通过 SHA256 校验（${apk.length() / (1024 * 1024)} MB）"
        } else {
            "✓ 新版本已下载并通过 SHA256 校验，点「安装 v${info.versionName}」完成"
        }
        log("更新：下载完成并校验通过 ${apk.name}")
        if (install) launchInstaller(apk)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a download
        // failure.
        throw ce
    } catch (t: Throwable) {
        // A blank or missing message falls back to the exception's class name.
        val msg = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
        updateDownloading = false
        updateProgress = 0f
        updateStatus = "下载失败"
        updateError = msg
        log("更新：下载失败 $msg")
    }
}
