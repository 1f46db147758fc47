/*
 * Runs a loop that reads one camera event per tick and decides when to pull the photo list. It
 * shares timestamps and a nudge counter with the view model, so events trigger quick extra checks.
 */
package com.soldelor.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/**
 * 图库新照片监视：每个心跳周期先等 WATCH_TICK_MS，再读一次相机事件。
 *
 * - 冷却期外收到相机事件 → 记一行日志（合并冷却期内累计的事件数），并装入拍后冲刺次数；
 * - 冲刺段内每隔 WATCH_NUDGE_GAP_MS 拉一次列表，否则按 WATCH_IDLE_POLL_MS 空闲间隔拉；
 * - 单轮出错只记日志，1 秒后继续，不结束监视。
 */
internal suspend fun CameraViewModel.watchNewPhotos(scope: CoroutineScope) {
    log("新照片监视已启动（空闲每 4 秒查一次；相机发事件或刚拍完会立刻查）")
    while (scope.isActive) {
        delay(WATCH_TICK_MS)
        try {
            val c = client
            if (c != null) {
                val now = System.currentTimeMillis()
                val ev = c.pollEvent()
                if (ev != null) {
                    // 冷却期内的事件只累计，下次记日志时合并计数
                    val n = ++eventBurst
                    // Events inside the cooldown only raise eventBurst; the next event after it
                    // logs them, e.g. eventBurst 2 gives n=3, "merged 2".
                    if (now - lastEventNudgeAt >= EVENT_NUDGE_COOLDOWN_MS) {
                        eventBurst = 0; lastEventNudgeAt = now
                        log("相机事件：0x%08X → 立刻检查新照片${if (n > 1) "（合并 ${n - 1} 条）" else ""}".format(ev.code))
                        // maxOf never lowers a larger pending count; setting watchNudgeAt makes
                        // the first nudge wait one gap.
                        watchNudgesLeft = maxOf(watchNudgesLeft, 2)
                        watchNudgeAt = now
                    }
                }
                // A poll runs when the idle interval has passed or a nudge is due; either way
                // lastWatchPollAt resets the idle timer.
                val inNudgeBurst = watchNudgesLeft > 0 && now - watchNudgeAt >= WATCH_NUDGE_GAP_MS
                if (now - lastWatchPollAt >= WATCH_IDLE_POLL_MS || inNudgeBurst) {
                    lastWatchPollAt = now
                    if (inNudgeBurst) { watchNudgesLeft--; watchNudgeAt = now }
                    newPhotoPoll.withLock { pollNewPhotosOnce(c) }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the loop ends with its scope instead of being logged and
            // retried.
            throw e
        } catch (e: Throwable) {
            // 单轮故障不结束监视：记日志后稍等，下一轮继续
            val msg = e.message ?: e.javaClass.simpleName
            log("新照片监视本轮出错，1 秒后重试：$msg")
            delay(1_000)
        }
    }
}
