/*
 * Runs one library refresh and resets the shared running state in finally on every exit. The reset
 * happens only while token still matches libraryRefreshToken, so an older run cannot clear a newer
 * run's flags. A queued rerun is launched at most once through compareAndSet.
 */
package com.soldelor.ui

import androidx.lifecycle.viewModelScope

import com.soldelor.ptp.TransferEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * 图库刷新任务：执行 refreshLibraryInternal，失败时记录状态，结束时收尾。
 *
 * 收尾逻辑（仅当 token 仍是当前这一次刷新时）：
 * 1. `libraryRefreshStartedAtMs` 清零；
 * 2. `libraryRefreshRunning.set(false)`：下次 refreshLibrary() 可以真正启动；
 * 3. `libraryRefreshRerun.compareAndSet(true, false)`：运行期间有排队的刷新请求时，在这儿补跑一次。
 *
 * @param engine PTP 连接引擎
 * @param token 本次刷新的标识，用于和 libraryRefreshToken 比对
 */
internal suspend fun CameraViewModel.refreshLibraryTask(engine: TransferEngine, token: Long) {
    try {
        refreshLibraryInternal(engine)
        libraryRefreshInterrupted = false
    } catch (e: CancellationException) {
        // Cancellation marks the refresh as interrupted but is rethrown, so the coroutine still
        // ends as cancelled.
        libraryRefreshInterrupted = true
        throw e
    } catch (e: Throwable) {
        libraryRefreshInterrupted = true
        // Uses the exception's class name when the exception has no message.
        val msg = e.message ?: e.javaClass.simpleName
        statusText = "刷新列表失败：$msg"
        log("图库刷新异常：$msg")
    } finally {
        // 任一退出路径（含异常 / 取消）都要把运行状态复位。
        if (libraryRefreshToken == token) {
            libraryRefreshStartedAtMs = 0L
            libraryRefreshRunning.set(false)
            if (libraryRefreshRerun.compareAndSet(true, false)) {
                log("图库刷新：补跑排队中的那一次")
                viewModelScope.launch { refreshLibrary() }
            }
        }
    }
}
