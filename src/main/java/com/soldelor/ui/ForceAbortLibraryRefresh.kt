/*
 * Tears down a stuck library session, then recovers by rediscovering the camera when the
 * remembered host is stale, or by full recovery otherwise.
 */
package com.soldelor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 中止卡住的图库刷新：清理当前会话，再按地址是否过期选择重新发现相机或整体恢复。 */
internal suspend fun CameraViewModel.forceAbortLibraryRefresh(staleHost: Boolean) {
    try {
        // 停直播、断开当前会话；两步的失败都忽略。
        runCatching { withContext(Dispatchers.Main) { stopLiveViewOnMain() } }
        runCatching { releaseLocalSession() }
    } finally {
        // 这里只做清理，恢复放到下面做。
        libraryAbortInFlight.set(false)
    }
    if (staleHost) {
        // 地址不在当前网络 → 剔除过期地址，直接「重新发现相机」。
        val kept = loadRememberedHosts().filter { cameraHostInCurrentNetwork(it) }
        log("图库看门狗：记忆地址已不在当前网络，剔除过期地址后重新发现相机（保留 ${kept.size} 个）")
        persistHosts(kept)
        setKnownCameraHost(kept.firstOrNull())
        withContext(Dispatchers.Main) { showCameraNotFoundStatus() }
        autoConnect()
    } else {
        // 地址仍在当前网络 → 整体恢复。
        startFullRecovery("图库连续卡死")
    }
}
