/*
 * Drains jumpQueue ahead of transferQueue one handle at a time, pausing live view and raising
 * download priority for the whole run, then undoing both in the finally block. A video that yields
 * to a queued photo goes back to the head of transferQueue with its byte count kept on its record.
 * Failures mark the record and the loop moves on.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferYieldedException
import java.util.concurrent.CancellationException

/** 插队：第一个在途传输至多完成当前条 → 立即切去下一插队项；视频须让路 */
internal suspend fun CameraViewModel.kickTransferQueueBody() {
    var wasLiveViewPausedForTransfer = false
    try {
        // Only peeks to name the first item; nothing is removed here.
        val firstTarget = jumpQueue.firstOrNull() ?: transferQueue.firstOrNull()
        if (firstTarget != null) {
            downloadRecords.firstOrNull { it.handle == firstTarget }?.let { rec ->
                statusText = "正在准备下载：${rec.filename}（先停取景）"
            }
        }
        // Remembered so the finally block resumes live view only if this call paused it.
        wasLiveViewPausedForTransfer = pauseLiveViewForTransfer()
        client?.setUserDownloadActive(true)
        downloadPriority.set(true)
        while (!transferPaused &&
            (transferQueue.isNotEmpty() || jumpQueue.isNotEmpty())
        ) {
            // 全部都暂停时结束本轮循环
            val hasNonPausedPending = jumpQueue.isNotEmpty() ||
                transferQueue.any { it !in pausedHandles }
            // Stops when every remaining item is paused; otherwise re-queuing paused handles would
            // loop forever.
            if (!hasNonPausedPending) break

            // 插队优先：本条完成后立刻切到插队集合里下一张；队尾 FIFO
            val handle = if (jumpQueue.isNotEmpty()) jumpQueue.removeAt(0) else transferQueue.removeAt(0)
            // A paused handle always goes to the tail of transferQueue, even one taken from
            // jumpQueue.
            if (handle in pausedHandles) {
                // 跳过暂停项（放回末尾）
                transferQueue.add(handle)
                continue
            }
            downloadRecords
                .firstOrNull { it.handle == handle }
                ?.filename
                ?.takeIf { it.isNotBlank() }
                ?.let { statusText = "开始下载：$it" }
            transferBusy = true
            try {
                runTransferOne(handle)
            } catch (yielded: TransferYieldedException) {
                videoYieldRequested = false
                downloadRecords = downloadRecords.map {
                    if (it.handle == handle) {
                        it.copy(
                            done = false,
                            videoYielded = true,
                            failed = false,
                            error = null,
                            bytesDone = yielded.bytes,
                        )
                    } else {
                        it
                    }
                }
                // 放回队首，下次继续
                transferQueue.add(0, handle)
                log(
                    "视频让路：handle=0x${Integer.toHexString(handle)} 已下 " +
                        "${yielded.bytes} 字节，先处理插队照片",
                )
            } catch (c: CancellationException) {
                markTransferFailed(handle, "下载被取消")
                // Rethrown after marking so cancellation still ends the coroutine; the finally
                // block runs.
                throw c
            } catch (t: Throwable) {
                markTransferFailed(handle, t.message ?: t.javaClass.simpleName)
            }
            transferBusy = false
        }
    } finally {
        transferBusy = false
        resumeLiveViewAfterTransfer(wasLiveViewPausedForTransfer)
        client?.setUserDownloadActive(false)
        downloadPriority.set(false)
        val hasLeftNonPaused = jumpQueue.isNotEmpty() ||
            transferQueue.any { it !in pausedHandles }
        // Items not yet processed when the loop ended, for example after an exception left it,
        // start a fresh round with transferQueueJob cleared first.
        if (!transferPaused && hasLeftNonPaused) {
            transferQueueJob = null
            kickTransferQueue()
        }
    }
}
