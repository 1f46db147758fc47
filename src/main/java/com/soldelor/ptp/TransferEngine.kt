/*
 * Downloads camera objects through a PTP client into a PhotoSink and tracks each handle as a
 * TransferItem that callbacks can observe. Items enter the map through registerObject, buildQueue
 * or pollForNewPhotos. runQueue and pollForNewPhotos then call transferOne, which retries with
 * backoff and reconnection. Videos go through a resumable temp file and photos through a
 * whole-object fetch. Every state change passes through update or updateProgress, which rewrite
 * the map and notify onItemChanged, while emitSummary recomputes the totals. A shared cancelled
 * flag stops the loops between items.
 */
package com.soldelor.ptp

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class TransferEngine(
    @Volatile private var client: PtpCameraClient,
    private val sink: PhotoSink,
    private val maxAttempts: Int = 3,
    private val resumeThresholdBytes: Int = 512 * 1024,
    private val reconnect: (() -> Boolean)? = null,
    private val videoSegmentBytes: Int = 8 * 1024 * 1024,
    private val shouldYieldVideo: () -> Boolean = { false },
    private val progressCallbackIntervalMs: Long = 0,
) : Closeable {

    @Volatile
    var onItemChanged: ((TransferItem) -> Unit)? = null

    @Volatile
    var onPhotoDone: (() -> Unit)? = null

    @Volatile
    var onSaved: ((Int, ByteArray, String) -> Unit)? = null
    @Volatile
    var onSummaryChanged: ((TransferSummary) -> Unit)? = null

    @Volatile
    var skipOriginalInGallery: Boolean = false

    // Handle-keyed state that all progress and summary reads come from; entries are immutable
    // copies that are replaced wholesale, never mutated in place.
    private val items = ConcurrentHashMap<Int, TransferItem>()
    // Handles that finished successfully; reset does not clear this set, so buildQueue keeps
    // skipping them afterwards.
    private val completed = ConcurrentHashMap.newKeySet<Int>()
    private val cancelled = AtomicBoolean(false)
    // Time of the last onItemChanged progress emission per handle, used only when
    // progressCallbackIntervalMs is positive; update removes the entry so the next progress tick
    // after a state change is emitted at once.
    private val lastProgressEmitMs = ConcurrentHashMap<Int, Long>()

    // 缩略图缓存：handle -> 缩略图字节（不写文件、不计入传输数）
    private val thumbnails = ConcurrentHashMap<Int, ByteArray>()

    fun registerObject(handle: Int, info: Ptp.ObjectInfo) {
        // putIfAbsent keeps any existing item and its state, unlike buildQueue, which overwrites
        // the entry.
        items.putIfAbsent(
            handle,
            TransferItem(handle = handle, info = info),
        )
    }

    /**
     * 构建预览队列（不下载）：仅读取每个对象的 ObjectInfo。
     * [onItem] 每发现一张即回调以增量渲染。返回本次加入的项（不含可跳过的项）。
     */
    fun buildQueue(
        skipCompleted: Boolean = true,
        onItem: ((TransferItem, Int) -> Unit)? = null,
    ): List<TransferItem> {
        val out = mutableListOf<TransferItem>()
        client.listImages { info, handle ->
            // Returning from the lambda skips just this object; listing continues with the next
            // one.
            if (skipCompleted && (handle in completed || sink.exists(info.filename))) return@listImages
            val item = TransferItem(
                handle = handle,
                info = info,
                totalBytes = info.objectCompressedSize.toLong(),
            )
            // Replaces any earlier item for the handle, so a previous FAILED or SKIPPED state is
            // reset to a fresh queued item.
            items[handle] = item
            out.add(item)
            // The second argument is the running count of items added so far, starting at 1.
            onItem?.invoke(item, out.size)
        }
        emitSummary()
        return out
    }

    /**
     * 预拉缩略图到内存（GetThumb）。
     * 对 [handles] 顺序获取并缓存；单个失败跳过。[onEach] 每处理一个句柄回调（handle, bytesOrNull）。
     */
    fun prefetchThumbnails(
        handles: List<Int>,
        onEach: ((Int, ByteArray?) -> Unit)? = null,
    ) {
        for (handle in handles) {
            if (cancelled.get()) break
            val bytes = try {
                client.getThumb(handle)
            } catch (_: IOException) {
                null
            }
            // Null or empty results are not cached but are still reported through onEach.
            if (bytes != null && bytes.isNotEmpty()) {
                thumbnails[handle] = bytes
            }
            onEach?.invoke(handle, bytes)
        }
    }

    fun thumbnail(handle: Int): ByteArray? = thumbnails[handle]

    /** 按句柄顺序传输队列中尚未完成的项，返回成功张数。 */
    fun runQueue(): Int {
        // Clears any earlier cancel, so a cancel only stops a run that is already in progress.
        cancelled.set(false)
        var completedCount = 0
        // Sorting the keys gives ascending handle order; a handle removed meanwhile is skipped by
        // the null check below.
        for (handle in items.keys.sorted()) {
            if (cancelled.get()) break
            val item = items[handle] ?: continue
            if (item.state == TransferState.DONE || item.state == TransferState.SKIPPED) continue
            if (transferOne(handle)) completedCount++
        }
        emitSummary()
        return completedCount
    }

    // Reports true only after the sink write succeeds. A yield exception is rethrown to the
    // caller, the two handled response codes end as SKIPPED without retry, and any other error is
    // retried until maxAttempts and then recorded as FAILED.
    fun transferOne(handle: Int): Boolean {
        val item = items[handle] ?: return false
        var lastError: String? = null

        var attempt = 0
        while (attempt < maxAttempts) {
            if (cancelled.get()) return false
            attempt++
            update(item.copy(state = TransferState.RUNNING, attempts = attempt, error = null))
            try {
                val totalBytes: Long
                val uri: String
                if (item.info.isVideo) {
                    // 视频：分段追加写入临时文件，不整文件载入内存
                    val temp = sink.tempFile(handle, item.filename)
                    totalBytes = downloadVideoToTemp(handle, item, temp)
                    uri = sink.writeFromFile(item.filename, temp, item.info, skipOriginalInGallery)
                    // The temp file is deleted only after writeFromFile returns; if any earlier
                    // step throws, it stays on disk for the next attempt to resume from.
                    runCatching { temp.delete() }
                    // Videos report an empty byte array because their data was never held in
                    // memory.
                    runCatching { onSaved?.invoke(handle, ByteArray(0), uri) }
                } else {
                    val data = downloadWithResume(handle, item)
                    totalBytes = data.size.toLong()
                    uri = sink.write(item.filename, data, item.info, skipOriginalInGallery)
                    runCatching { onSaved?.invoke(handle, data, uri) }
                }
                completed.add(handle)
                update(
                    item.copy(
                        state = TransferState.DONE,
                        transferredBytes = totalBytes,
                        totalBytes = totalBytes,
                        attempts = attempt,
                        error = null,
                    ),
                )
                emitSummary()
                runCatching { onPhotoDone?.invoke() }
                return true
            } catch (yielded: TransferYieldedException) {
                update(
                    item.copy(
                        state = TransferState.QUEUED,
                        transferredBytes = yielded.bytes,
                        error = null,
                    ),
                )
                emitSummary()
                // The item returns to QUEUED with the bytes written so far, and the exception
                // reaches the caller, which stops runQueue or pollForNewPhotos.
                throw yielded
            } catch (e: PtpException) {
                lastError = e.message
                // 0x2009 Invalid_ObjectHandle：对象已不存在，不再重试
                if (e.responseCode == Ptp.Response.INVALID_OBJECT_HANDLE) {
                    update(item.copy(state = TransferState.SKIPPED, error = lastError))
                    emitSummary()
                    return false
                }
                // 0x2013 Store_Not_Available：存储不可用，不再重试
                if (e.responseCode == Ptp.Response.STORE_NOT_AVAILABLE) {
                    update(item.copy(state = TransferState.SKIPPED, error = lastError))
                    emitSummary()
                    return false
                }
            } catch (e: IOException) {
                lastError = e.message
            } catch (e: IllegalStateException) {
                lastError = e.message ?: "连接已断开"
            } catch (e: Throwable) {
                lastError = e.message ?: e.javaClass.simpleName
            }
            // 重试前先确保连接可用（必要时通过 [reconnect] 重连），再按退避时间等待。
            if (attempt < maxAttempts && !ensureConnected()) {
                lastError = "连接已断开且重连失败"
            }
            if (attempt < maxAttempts) {
                try {
                    Thread.sleep(backoffMillis(attempt))
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // An interrupt abandons the retries, restores the interrupt flag and falls
                    // through to FAILED.
                    break
                }
            }
        }

        update(item.copy(state = TransferState.FAILED, attempts = attempt, error = lastError))
        emitSummary()
        return false
    }

    /** 若当前并非可用状态，则触发 [reconnect]。未注入重连器或重连异常时返回 false。 */
    private fun ensureConnected(): Boolean {
        if (client.isUsable()) return true
        val rc = reconnect ?: return false
        return runCatching { rc.invoke() }.getOrDefault(false)
    }

    companion object {
        /** 指数退避：400ms, 800ms, 1.6s, 3.2s ...（封顶 5s） */
        fun backoffMillis(attempt: Int): Long {
            // attempt 1 gives 400 shl 0 = 400 and attempt 3 gives 400 shl 2 = 1600; from attempt 5
            // on, the shift is capped at 4, giving 6400, which the next line cuts to 5000.
            val base = 400L shl (attempt - 1).coerceIn(0, 4)
            return base.coerceAtMost(5_000L)
        }
    }

    /**
     * 视频分段续传：
     * 已存在 [temp] 则从其长度接续；每段追加到文件并把累计进度回写，直到凑满 totalBytes。
     * 任一分段异常向上抛出，由 [transferOne] 重连重试，[temp] 保留以断点续传。
     */
    private fun downloadVideoToTemp(handle: Int, item: TransferItem, temp: File): Long {
        // Expected size comes from the item total, then from the ObjectInfo size, then from the
        // vendor size query; 0 means unknown.
        val expected = (item.totalBytes.takeIf { it > 0 } ?: item.info.objectCompressedSize.toLong())
            .takeIf { it > 0 }
            ?: client.getObjectSizeVendor(handle)?.toLong()?.takeIf { it > 0 }
            ?: 0L
        val existing = if (temp.exists()) temp.length() else 0L
        // A temp file longer than the expected size cannot be a valid prefix, so it is discarded
        // and the download starts over.
        if (expected > 0 && existing > expected) {
            runCatching { temp.delete() }
        } else if (existing > 0) {
            updateProgress(handle, existing, expected)
        }
        var lastBytes = if (temp.exists()) temp.length() else 0L
        var total = 0L
        while (true) {
            // Each call appends up to videoSegmentBytes to temp and returns the file's cumulative
            // length.
            total = client.downloadVideoSegment(handle, temp, videoSegmentBytes) { current, t ->
                updateProgress(handle, current, if (t > 0) t else expected)
            }
            // Example: with 20 MB expected and 8 MB segments, the loop sees 8, 16 and then 20 MB,
            // and breaks on the third pass.
            if (expected > 0 && total >= expected) break
            if (shouldYieldVideo()) {
                throw TransferYieldedException(handle = handle, bytes = total)
            }
            // 总长未知时取到不满一段（文件末尾）为止
            if (expected <= 0 && total - lastBytes < videoSegmentBytes) break
            // Guards against looping forever when a segment adds no bytes.
            if (total <= lastBytes) {
                // 当前 USB 会话没有新字节，交给上层重连后再从同一个 temp 接续。
                throw IOException("视频分段没有进展（$total 字节），断点已保留")
            }
            lastBytes = total
        }
        // Covers the case where the file grew past the expected size during the loop.
        if (expected > 0 && total != expected) {
            throw IOException("视频文件长度不符：$total/$expected 字节，断点已保留")
        }
        return total
    }

    private fun downloadWithResume(handle: Int, item: TransferItem): ByteArray {
        val offset = item.transferredBytes
        if (item.info.isVideo) {
            return fetchWhole(handle, item)
        }
        // A photo is always fetched whole, so earlier partial progress is reset to 0 before the
        // fetch starts.
        if (offset > 0) {
            // 整文件重新拉取，进度从 0 重新计
            updateProgress(handle, 0L)
        }
        return fetchWhole(handle, item)
    }

    private fun fetchWhole(handle: Int, item: TransferItem): ByteArray {
        return client.getObject(handle) { current, total ->
            val currentItem = items[handle] ?: return@getObject
            // maxOf keeps the reported progress from moving backwards within a fetch.
            updateProgress(handle, maxOf(current, currentItem.transferredBytes), total)
        }
    }

    private fun updateProgress(handle: Int, transferred: Long, total: Long = -1) {
        val item = items[handle] ?: return
        val next = item.copy(
            transferredBytes = transferred,
            totalBytes = if (total > 0) total else item.totalBytes,
        )
        items[handle] = next
        val minInterval = progressCallbackIntervalMs
        if (minInterval > 0) {
            val now = System.currentTimeMillis()
            val last = lastProgressEmitMs[handle]
            // The final tick is always emitted, even inside the throttle window, so observers see
            // completion.
            val finished = total > 0 && transferred >= total
            // The first tick for a handle has no timestamp and is always emitted.
            if (last != null && !finished && (now - last) < minInterval) {
                return
            }
            lastProgressEmitMs[handle] = now
        }
        onItemChanged?.invoke(next)
    }

    fun cancel() {
        cancelled.set(true)
    }

    fun item(handle: Int): TransferItem? = items[handle]

    fun queue(): List<TransferItem> = items.values.sortedBy { it.handle }

    fun summary(): TransferSummary {
        // SKIPPED items count toward total but toward none of the state counters.
        val all = items.values
        return TransferSummary(
            total = all.size,
            done = all.count { it.state == TransferState.DONE },
            failed = all.count { it.state == TransferState.FAILED },
            running = all.count { it.state == TransferState.RUNNING },
            queued = all.count { it.state == TransferState.QUEUED },
            totalBytes = all.sumOf { it.totalBytes },
            transferredBytes = all.sumOf { it.transferredBytes },
        )
    }

    fun reset() {
        // The completed set and seenHandles are left untouched.
        items.clear()
        thumbnails.clear()
        lastProgressEmitMs.clear()
        cancelled.set(false)
        emitSummary()
    }

    /**
     * 新拍模式：将当前全部对象句柄记录为"已见"集合，后续 [pollForNewPhotos] 只对新增句柄生效。
     */
    private val seenHandles = Collections.synchronizedSet(LinkedHashSet<Int>())

    fun markCurrentAsSeen(): Int {
        // Seen handles include every object listed, directories too; pollForNewPhotos filters by
        // type later.
        val ids = client.listAllHandlesLite()
        seenHandles.clear()
        seenHandles.addAll(ids)
        return seenHandles.size
    }

    val seenCount: Int
        get() = seenHandles.size

    /**
     * 轮询并对新增、尚未保存的照片自动传输入相册。
     * 仅处理图像（跳过目录）；[skip] 说要跳过的句柄本轮不动、也不记为已见。返回本轮成功传输的张数。
     */
    fun pollForNewPhotos(skip: (Int) -> Boolean = { false }, onNewPhoto: ((TransferItem) -> Unit)? = null): Int {
        val all = client.listAllHandlesLite()
        // The filter runs against a snapshot of the listing taken once per poll.
        val newIds = all.filter { it !in seenHandles }
        if (newIds.isEmpty()) return 0
        var saved = 0
        for (handle in newIds) {
            if (cancelled.get()) break
            if (skip(handle)) continue
            // A handle is marked seen before its info is read, so one whose info fetch fails is
            // never polled again.
            seenHandles.add(handle)
            val info = try {
                client.getObjectInfo(handle)
            } catch (_: Throwable) {
                continue
            }
            if (info.isDirectory || !info.isImage) continue
            // getOrPut keeps an existing item, so a handle already registered keeps its recorded
            // state.
            val item = items.getOrPut(handle) {
                TransferItem(handle = handle, info = info, totalBytes = info.objectCompressedSize.toLong())
            }
            // A file already in the sink is not transferred and does not count as saved.
            if (sink.exists(info.filename)) continue // already saved
            val ok = transferOne(handle)
            if (ok) {
                saved++
                onNewPhoto?.invoke(items[handle] ?: item)
            }
        }
        emitSummary()
        return saved
    }

    private fun update(item: TransferItem) {
        items[item.handle] = item
        lastProgressEmitMs.remove(item.handle)
        onItemChanged?.invoke(item)
    }
    private fun emitSummary() {
        onSummaryChanged?.invoke(summary())
    }

    override fun close() {
        // Closing only sets the cancel flag; the client is left open.
        cancel()
    }
}
