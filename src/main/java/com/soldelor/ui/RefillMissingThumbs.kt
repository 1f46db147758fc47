/*
 * Fills missing thumbnails in a round-robin pass that starts at the view model's refill cursor and
 * stops after limit successes. Each handle is claimed in prefetchRequested during its fetch and
 * released in finally. A fetch either stores the thumbnail, counts an incomplete read, or marks
 * the handle as having no preview.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 补漏：从游标处轮转扫描列表，为缺缩略图的照片读取小图，单轮最多补上 [limit] 张。
 */
internal suspend fun CoroutineScope.refillMissingThumbs(
  model: CameraViewModel,
  list: List<PhotoCard>,
  limit: Int,
  client: PtpCameraClient
) {
  val n = list.size
  model.sweepStalePrefetch()
  val now = System.currentTimeMillis()
  // Drops claims older than 3 s whose thumbnail never arrived, so those handles can be tried
  // again.
  model.prefetchStamp.forEach { (h, st) ->
    if (now - st > 3000 && h !in model.thumbnailByHandle) model.prefetchRequested.remove(h)
  }
  // Taking the cursor modulo n keeps it in range after the list shrinks: with cursor 13 and n 10,
  // scanning starts at index 3.
  val start = if (n == 0) 0 else model.refillCursor % n
  var got = 0
  var fail = 0
  var tried = 0
  loop@ for (j in 0 until n) {
    if (!isActive || got >= limit) break
    val c = list[(start + j) % n]
    if (c.isVideo) {
      continue
    }
    if (c.handle in model.thumbnailByHandle) {
      continue
    }
    if (c.handle in model.noThumbHandles) {
      continue
    }
    // add returns false if this handle is already claimed, so the handle is skipped.
    if (!model.prefetchRequested.add(c.handle)) {
      continue
    }
    model.markPrefetch(c.handle)
    // Counts attempts; on every 50th attempt the loop pauses 2 s before reading.
    tried++
    if (tried % 50 == 0) {
      delay(2000)
    }
    try {
      val thumb = client.getThumb(c.handle)
      model.rememberExifFromHead(c.handle, client.thumbHeadFor(c.handle))
      if (thumb != null && thumb.isNotEmpty()) {
        val rot = client.lastThumbRotationDegrees
        model.writeThumbCache(c.handle, thumb)
        model.putThumbs(c.handle to thumb)
        if (rot != 0) {
          withContext(Dispatchers.Main) {
            model.thumbRotation = model.thumbRotation + (c.handle to rot)
          }
        }
        // After a success, the cursor moves past this item: start 3, j 4 and n 10 give a cursor of
        // 8.
        got++
        model.refillCursor = (start + j + 1) % n
      } else if (client.lastThumbNeedsRetry) {
        val tries = (model.thumbRetryCount[c.handle] ?: 0) + 1
        model.thumbRetryCount[c.handle] = tries
        // The fourth incomplete read marks the handle as no-preview, as an outright failure does.
        if (tries > 3) {
          model.log("补漏：0x${Integer.toHexString(c.handle)} 连续 3 次没读满 → 本轮标记无预览（不自动读取大预览）")
          withContext(Dispatchers.Main) {
            model.noThumbHandles += c.handle
            model.failedThumbHandles.add(c.handle)
          }
        } else {
          model.log("补漏：0x${Integer.toHexString(c.handle)} 没读满，稍后重试（第 $tries 次）")
        }
      } else {
        fail++
        model.log("缩略图失败：0x${Integer.toHexString(c.handle)} 小图未取到 → 不自动读取大预览")
        withContext(Dispatchers.Main) {
          model.noThumbHandles += c.handle
          model.failedThumbHandles.add(c.handle)
        }
      }
    } catch (t: Throwable) {
      // Cancellation propagates; other errors leave the handle unmarked, so a later pass retries
      // it.
      if (t is CancellationException) {
        throw t
      }
      fail++
      model.log("缩略图失败：0x${Integer.toHexString(c.handle)} ${t.javaClass.simpleName}：${t.message ?: "无信息"}（下一轮重试）")
    } finally {
      model.prefetchRequested.remove(c.handle)
    }
  }
  if (got > 0 || fail > 0) {
    val mapCount = model.thumbnailByHandle.size
    val total = n
    val noThumb = model.noThumbHandles.size
    model.log("补漏：本轮补上 $got 张缩略图，失败 $fail 张 · map 现有 $mapCount 张 / 列表共 $total 张 / 无预览 $noThumb 张 · 游标 ${model.refillCursor}")
  }
}
