/*
 * Sets a status line giving the number of cards read.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferEngine

internal suspend fun thumbnailStatusCoroutine(
    model: CameraViewModel,
    sorted: List<PhotoCard>,
    handles: List<Int>,
    engine: TransferEngine,
) {
    model.statusText = "已读取 ${sorted.size} 张（缩略图滚动时按需加载）"
}
