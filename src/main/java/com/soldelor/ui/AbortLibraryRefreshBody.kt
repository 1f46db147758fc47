/*
 * Recovers a stalled library refresh. It rebuilds the camera connection on IO, resumes live view
 * if it was running, and then re-fetches the library list. Any failure or cancellation sets
 * libraryRefreshInterrupted. The caller passes the token for this round, and only while that token
 * still matches libraryRefreshToken does the finally block release libraryRefreshRunning and start
 * a queued rerun.
 */
package com.soldelor.ui

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** [forceAbortLibraryRefresh] 主体：在 IO 上重建连接；成功则按需恢复推流并重拉图库列表，失败/异常记为中断；最后清掉本轮 running 位，并补跑排队中的刷新。 */
internal suspend fun CameraViewModel.forceAbortLibraryRefreshBody(wasLiveViewing: Boolean, token: Long) {
    try {
        // 1) 在 IO 上完成重建（rebuilt=false = 连接未能重建）；无论成败都清掉 abort 在途位。
        val rebuilt = try {
            // Rebuilt while holding the camera's exclusive channel; no client becomes false.
            withContext(Dispatchers.IO) { client?.runExclusiveForNearbySequence { rebuildConnection() } ?: false }
        } finally {
            libraryAbortInFlight.set(false)
        }
        if (!rebuilt) {
            libraryRefreshInterrupted = true
            statusText = "图库刷新中断：连接未能重建，请点「刷新列表」重试"
            log("图库看门狗：连接未能重建，本轮放弃（等用户手动刷新）")
            return
        }
        // 2) 之前在推流、现在既没在推也没在起 → 尝试恢复推流（失败忽略）。
        if (wasLiveViewing && !liveViewOn && !liveViewStarting) {
            runCatching { startLiveView() }
        }
        // 3) 重拉图库列表；没有 engine 就直接结束。
        val engine = engine ?: return
        refreshLibraryInternal(engine)
        libraryRefreshInterrupted = false
    } catch (c: CancellationException) {
        // 取消：记 interrupted 后照常抛出。
        libraryRefreshInterrupted = true
        throw c
    } catch (t: Throwable) {
        libraryRefreshInterrupted = true
        statusText = "刷新列表失败：${t.message ?: t.javaClass.simpleName}"
        log("图库刷新异常（看门狗重开）：${t.message ?: t.javaClass.simpleName}")
    } finally {
        // 只清自己这轮的 running 位（token 已旧 = 已有更新一轮在跑，碰它会误判空闲）。
        if (libraryRefreshToken == token) {
            libraryRefreshStartedAtMs = 0L
            libraryRefreshRunning.set(false)
            // 本轮期间有人叫过刷新 → 立即补跑一轮。
            if (libraryRefreshRerun.compareAndSet(true, false)) {
                log("图库刷新：补跑排队中的那一次")
                viewModelScope.launch {
                    refreshLibraryListModeName(true)
                }
            }
        }
    }
}
