/*
 * Prepends newly found photo cards to the shared list and reports the count.
 */
package com.soldelor.ui

/** 把新发现的照片插到列表最前（按 handle 去重），并更新状态栏和日志。 */
internal fun CameraViewModel.addNewPhotos(cards: List<PhotoCard>) {
    // New cards come first, so distinctBy keeps them over older entries with the same handle.
    photos = (cards + photos).distinctBy { it.handle }
    statusText = "发现 ${cards.size} 张新照片，预览图正在加载"
    log("发现 ${cards.size} 张新照片：已先插入列表，缩略图转入可见区队列")
}
