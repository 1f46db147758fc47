/*
 * Clears one camera picture-control slot over PTP: live view is paused, the clear command runs on
 * an IO coroutine awaited with a timeout, and the response code chooses between disconnecting,
 * reading the slot back to verify, or reporting a rejection.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 「清空」= 发送清空命令，成功后回读该槽位校验结果。
 * 结束时（含异常与取消）恢复实时取景并复位忙碌状态。
 */
suspend fun CameraViewModel.clearCameraPictureControl(slot: Int, client: PtpCameraClient) {
    // Stays false if pausing throws, so the finally block never resumes live view it did not
    // pause.
    var resumeAfter = false
    try {
        resumeAfter = pauseLiveViewForTransfer("清空校准")
        val q = client.queueStats()
        log("清空 C-$slot 开始" + (if (q == null) "" else " · $q"))
        val job = CoroutineScope(Dispatchers.IO).async {
            deletePictureTask(client, slot)
        }
        // 清空命令单次 30s 上限；回读另行限时 10s。
        val resp = withTimeoutOrNull(30_000L) { awaitDeleteCode(job) }
        when {
            // Null means no answer within 30 seconds; the link is closed, so the user must
            // reconnect.
            resp == null -> {
                runCatching { client.close() }
                np3Status = "清空超时（30 秒无应答）——已断开连接，请重连相机后再试"
                log("清空 C-$slot 超时，已断开链路")
            }
            // 0x2001：PTP 应答 OK
            resp == Ptp.Response.OK -> {
                val bytes = withTimeoutOrNull(10_000L) {
                    fetchPictureControl(client, slot)
                }
                if (bytes == null) {
                    np3Status = "已发送清空命令 C-$slot（回读失败，未能校验）"
                    updateCameraSlot(slot, null, 0)
                } else if (bytes.isEmpty()) {
                    np3Status = "✓ 已清空 C-$slot（回读为空）"
                    updateCameraSlot(slot, null, 0)
                } else {
                    // A non-empty read-back means the camera kept its data, so the slot keeps the
                    // parsed name and byte count.
                    np3Status = "已发送清空命令，但 C-$slot 回读仍有 ${bytes.size} 字节" +
                        "（相机保留了原内容）"
                    val name = pictureControlRecordName(bytes)
                    updateCameraSlot(slot, name.ifBlank { null }, bytes.size)
                }
                log("清空校准 C-$slot：$np3Status")
            }
            else -> {
                val hint = ptpCodeHint(resp)
                // %04X pads to four uppercase hex digits, so 8193 prints as 0x2001.
                np3Status = "相机拒绝清空 C-$slot：应答码 0x%04X%s".format(
                    resp, if (hint.isBlank()) "" else "——$hint"
                )
                log("清空 C-$slot 被拒：0x%04X%s".format(resp, hint))
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than being reported as a failure; the finally
        // block still runs.
        throw e
    } catch (t: Throwable) {
        // 异常写入状态与日志，不向外抛出。
        val msg = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
        np3Status = "清空失败：$msg（C-$slot）"
        log("清空校准异常：${t.javaClass.simpleName}: $msg")
    } finally {
        resumeLiveViewAfterTransfer(resumeAfter)
        np3Busy = false
    }
}
