/*
 * Writes a picture control record to one camera slot and reports the outcome through the model's
 * np3Status, log and local slot table. Live view is paused for the transfer, and the write runs on
 * its own IO scope, awaited for at most 30 seconds. When the camera accepts the write, the slot is
 * read back within 10 seconds and compared with the sent bytes. The finally block always clears
 * np3Busy and hands the pause flag back to the model.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// ── 写入相机 ───────────────────────────────────────────────────────
// 写入是破坏性的。本函数做到三件事都成立才算成功：
//   1. 相机应答 0x2001 OK；
//   2. 立即把这个槽位回读出来；
//   3. 回读字节等于刚才发出去的字节（逐字节相等）。
internal suspend fun CoroutineScope.writeNp3ToCamera(model: CameraViewModel, slot: Int, recordData: ByteArray, client: PtpCameraClient, sentName: String?) {
        val clone = recordData
        // This stays false if pausing throws, so finally then passes false to the resume call.
        var pausedLiveView = false
        try {
            pausedLiveView = model.pauseLiveViewForTransfer("写入校准")
            val queueStats = client.queueStats()?.let { " · $it" }.orEmpty()
            model.log("写入 C-$slot 开始：记录 ${clone.size}B$queueStats")
            // 写入命令在独立的 IO 作用域里发出；超时只是不再等待它，不会取消它。
            val writeTask = CoroutineScope(Dispatchers.IO).async {
                client.unlock()  // 幂等
                // Only the record write runs inside runExclusiveForNearbySequence; unlock is
                // called just before it, outside that block.
                client.runExclusiveForNearbySequence {
                    model.writePictureTask(client, slot, clone)
                }
            }
            val deadlineMs = 30_000L
            val writtenCode = withTimeoutOrNull(deadlineMs) {
                writeTask.await()
            }
            if (writtenCode == null) {
                // 超时后主动断开连接
                client.runCatching { close() }
                val stats = client.queueStats()?.let { "（$it）" }.orEmpty()
                model.np3Status = "写入超时（${deadlineMs / 1000} 秒没有应答）$stats" +
                    "——已断开连接。请重新连接相机后再试；若每次都超时，说明相机不接受这条写入命令"
                model.log("写入 C-$slot 超时，已主动断开链路 $stats")
            } else if (writtenCode == Ptp.Response.OK) {
                // 回读刚写入的槽位，限时 10 秒。
                val readBack = withTimeoutOrNull(10_000L) {
                    withContext(Dispatchers.IO) { fetchPictureControl(client, slot) }
                }
                // A null here is what withTimeoutOrNull returns when the 10-second limit expires,
                // so the bytes were never compared.
                if (readBack == null) {
                    // 写入已被接受但没有拿到回读结果，按发出去的记录更新本地槽位。
                    model.np3Status = "已写入 C-$slot（回读失败，未能校验）"
                    model.updateCameraSlot(slot, sentName, clone.size)
                } else if (readBack.isEmpty()) {
                    // 回读为空：相机没有保存这条记录，清掉本地槽位。
                    model.np3Status = "已写入 C-$slot，但回读为空：相机没有保存这条校准"
                    model.updateCameraSlot(slot, null, 0)
                } else if (readBack.contentEquals(clone)) {
                    model.np3Status = "✓ 已写入 C-$slot，回读逐字节一致"
                    model.updateCameraSlot(slot, sentName, clone.size)
                } else {
                    model.np3Status =
                        "已写入 C-$slot，但回读与发送不一致（${readBack.size} vs ${clone.size} 字节）"
                    // 以机身实际存的为准，不以发出去的为准
                    val meta = model.pictureControlRecordName(readBack)
                    model.updateCameraSlot(slot, meta.ifBlank { null }, readBack.size)
                }
                model.log("自定义校准写入 C-$slot：${model.np3Status}")
            } else {
                // For any other response code, the hint follows a dash in the status only when it
                // is not blank.
                val hint = model.ptpCodeHint(writtenCode)
                model.np3Status = "相机拒绝了这次写入：应答码 0x%04X%s（C-$slot，记录 ${clone.size} 字节）"
                    .format(writtenCode, if (hint.isBlank()) "" else "——$hint")
                model.log("自定义校准写入被拒：C-$slot，应答 0x%04X%s".format(writtenCode, hint))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it reaches the caller instead of being shown as a write
            // failure.
            throw e
        } catch (e: Throwable) {
            // A null or blank message falls back to the exception's simple class name.
            val msg = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            model.np3Status = "写入失败：$msg（C-$slot，记录 ${clone.size} 字节）"
            model.log("自定义校准写入异常：${e.javaClass.simpleName}: $msg")
        } finally {
            model.np3Busy = false
            model.resumeLiveViewAfterTransfer(pausedLiveView)
        }
    }
