/*
 * Fills the camera's empty picture-control slots with user presets that are not already on the
 * camera, then reports the result. Live view is paused first and the nine slots are read into
 * cameraSlots. Slots that are not occupied and read without error are paired in ascending order
 * with presets whose names are not on the camera. Each pair is written and then read back before
 * the next one starts. Every exit path, including early returns and errors, clears np3Busy and
 * resumes live view in the finally block.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.CancellationException

/**
 * Auto-fill empty slots
 *
 * Read all 9 slots, find blanks, pair them with user presets whose names are not already on-camera,
 * and write them in one go.
 *
 * Flow:
 * 1. Each listed preset is written sequentially, with immediate read-back verification per item.
 * 2. The task always clears the busy flag, resumes live view and leaves a status message.
 */
internal suspend fun CameraViewModel.autoFillEmptySlotsTask(
    presets: List<CameraViewModel.Np3Preset>,
    c: PtpCameraClient,
) = coroutineScope {
        // Blocking client calls run on the IO dispatcher, and each is awaited inside
        // withTimeoutOrNull, so a timeout gives null rather than an exception.
        val io = CoroutineScope(Dispatchers.IO)
        // This starts false so that if pausing throws, finally resumes live view using false.
        var liveWasRunning = false
        try {
            // Live view is paused for the transfer and resumed at the end.
            liveWasRunning = pauseLiveViewForTransfer("批量写入校准")
            // Read all 9 slots.
            val states = withTimeoutOrNull(20_000) { io.async { readPictureControlsTask(c, AtomicBoolean(true), 9) }.await() }
            // On a read timeout the client is closed and the task returns early, and finally still
            // clears the busy flag.
            if (states == null) {
                runCatching { c.close() }
                np3Status = "读取槽位超时（20 秒没有读完）——已断开连接，请重新连接后再试"
                log("批量写入：读取槽位超时，已主动断开链路")
                return@coroutineScope
            }

            // A missing record gives a null name and 0 bytes, and a blank record name also becomes
            // null.
            cameraSlots = states.map { it ->
                val record = it.record
                CameraViewModel.CameraSlotInfo(
                    slot = it.slot,
                    name = record?.let { r -> pictureControlRecordName(r) }?.takeUnless { it.isBlank() },
                    bytes = record?.size ?: 0,
                    error = it.error,
                )
            }

            // Slots that failed to read are never written, even when they look empty.
            val blanks = cameraSlots.filter { !it.occupied && it.error == null }.map { it.slot }.sorted()
            if (blanks.isEmpty()) {
                np3Status = "9 个槽位都已占用，没有空白槽位（可先清空某个槽位再试）"
                return@coroutineScope
            }
            val usedNames = cameraSlots.mapNotNull { it.name }.toSet()
            val todo = presets.filter { it.name !in usedNames }
            if (todo.isEmpty()) {
                np3Status = "预设都已写进相机（${blanks.size} 个空槽，但没有新预设可填）"
                return@coroutineScope
            }

            // zip stops at the shorter list, so 3 blanks and 5 new presets give 3 writes, with
            // slot order following preset list order.
            val plan = blanks.zip(todo)
            var ok = 0
            val fail = mutableListOf<String>()
            // Written one at a time.
            for ((i, pair) in plan.withIndex()) {
                val (slot, p) = pair
                np3Status = "写入中 ${i + 1}/${plan.size}：C-$slot ← ${p.name}"
                // Only a 0x2001 reply leads to verification. A timeout gives null, which the log
                // formats from -1 as FFFFFFFF.
                val code = withTimeoutOrNull(30_000) { io.async { c.writePictureControl(slot, p.record) }.await() }
                if (code == Ptp.Response.OK) {
                    // Immediate read-back: only an exact byte match counts as success.
                    val back = withTimeoutOrNull(10_000) { readPictureControlSafely(io, c, slot) }
                    if (back != null && back.contentEquals(p.record)) {
                        ok++
                        updateCameraSlot(slot, p.name, p.record.size)
                    } else {
                        fail += "C-$slot"
                        // Show what was actually read back from the slot.
                        updateCameraSlot(slot, back?.let { pictureControlRecordName(it) }?.takeUnless { it.isBlank() }, back?.size ?: 0)
                    }
                } else {
                    fail += "C-$slot"
                    log("批量写入 C-$slot 被拒：0x${"%04X".format(code ?: -1)}")
                }
            }
            val sb = StringBuilder("批量完成：成功 $ok 个 / 本次 ${plan.size} 个")
            if (fail.isNotEmpty()) sb.append("；失败 ${fail.size} 个（${fail.joinToString()}）")
            // Counted against the presets not yet on the camera, so 5 new presets with 3 written leaves 2.
            val remaining = todo.size - ok
            if (remaining > 0) sb.append("；还剩 $remaining 个预设，清空槽位后可再点一次")
            np3Status = sb.toString()
            log("批量写入完成：$np3Status")
        } catch (e: CancellationException) {
            // Cancellation must propagate.
            throw e
        } catch (e: Throwable) {
            // Other errors end in a status message and are not rethrown.
            np3Status = "批量写入失败：${e.message ?: e.javaClass.simpleName}"
            log("批量写入异常：${e.javaClass.simpleName}: ${e.message}")
        } finally {
            np3Busy = false
            resumeLiveViewAfterTransfer(liveWasRunning)
        }
    }
