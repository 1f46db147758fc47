/*
 * Starts a coroutine that wakes every tick and force-aborts the library refresh once nothing new
 * has arrived for the no-progress limit. It exits as soon as the refresh token changes, the
 * running flag clears, or an abort succeeds.
 */
package com.soldelor.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 看门狗：定期检查上次"有进展"的时间点；如果距今超过 [LIBRARY_REFRESH_NO_PROGRESS_MS]
 * 还没见到新进展，就调用 forceAbortLibraryRefresh 强制结束本轮刷新。
 */
internal fun CameraViewModel.armLibraryWatchdog(
    scope: CoroutineScope,
    token: Long,
    startedAt: Long,
) {
    scope.launch {
        while (coroutineContext.isActive) {
            delay(LIBRARY_WATCHDOG_TICK_MS)
            // A newer refresh has taken over this token, so this loop stops.
            if (libraryRefreshToken != token) return@launch
            if (!libraryRefreshRunning.get()) return@launch
            val now = System.currentTimeMillis()
            // Until the first progress is recorded, the stall is timed from startedAt.
            val lastProgress = maxOf(startedAt, libraryRefreshProgressAtMs)
            if (now - lastProgress >= LIBRARY_REFRESH_NO_PROGRESS_MS) {
                val totalMs = System.currentTimeMillis() - startedAt
                log("图库看门狗：本轮已运行 ${totalMs / 1000}s，" +
                    "但已有 ${(now - lastProgress) / 1000}s 没读到任何新对象，判定卡死")
                if (forceAbortLibraryRefresh("看门狗发现 ${(now - lastProgress) / 1000}s 无进展")) {
                    return@launch
                }
            }
        }
    }
}
