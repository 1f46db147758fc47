/*
 * Walks one batch of new photo cards and hands each to transferOne, registering its ObjectInfo
 * with the engine when both are present. Burst frames of this batch listed in burstHandles are
 * skipped unless autoTransferBurst is set.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.TransferEngine

// 边拍边传：把新发现的照片逐张（从旧到新）自动入队下载。
internal fun CameraViewModel.autoTransferNewPhotos(
    cards: List<PhotoCard>,
    infoByHandle: Map<Int, Ptp.ObjectInfo>,
    engine: TransferEngine?,
) {
    // 连拍自动下载关闭时，本轮的连拍帧不入队。
    val blocked = if (autoTransferBurst) emptySet() else burstHandles intersect cards.map { it.handle }
    // When bursts are allowed, blocked is empty, so this summary is not logged.
    if (blocked.isNotEmpty()) {
        log("边拍边传：连拍自动下载已关闭，本轮跳过 ${blocked.size} 张连拍")
    }
    // asReversed walks the cards from last to first without copying the list.
    for (card in cards.asReversed()) {
        if (card.handle in blocked) {
            log("边拍边传：跳过连拍帧 ${card.filename}")
            continue
        }
        // 入队前先向传输引擎登记 ObjectInfo。
        infoByHandle[card.handle]?.let { engine?.registerObject(card.handle, it) }
        log("边拍边传：自动下载 ${card.filename}")
        // Catching here keeps one failing card from stopping the rest of the batch.
        runCatching { transferOne(card.handle, true) }
            .onFailure { t ->
                // 单张入队失败只记日志，继续处理下一张。
                log("边拍边传：入队失败 ${card.filename} —— ${t.message ?: t.javaClass.simpleName}")
            }
    }
}
