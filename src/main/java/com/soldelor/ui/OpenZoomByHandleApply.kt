/*
 * Commits the result of a disk lookup for the zoomed photo, falling back to the thumbnail when no
 * disk copy was found.
 */
package com.soldelor.ui

/**
 * Main-thread hop for [openZoomByHandle]'s disk branch — the disk bytes are already in hand,
 * this just commits them into the UI.
 */
internal fun CameraViewModel.applyOpenZoomByHandle(p: PhotoCard, disk: ByteArray?, foundLoc: String?, loc: String?) {
    // 只有当用户仍然在看同一张时才应用。
    if (zoomedPhoto?.handle != p.handle) return
    if (disk != null) {
        // Disk hit: remember where it was found for later opens.
        if (foundLoc != null) savedLocations[p.handle] = foundLoc
        putFullImage(p.handle, disk)
        zoomedBytes = disk; zoomedIsFull = true; zoomedProgress = 1f
        // Size is in whole megabytes, so a 900 KB file logs 0 MB.
        log("放大：从相册读回（${disk.size / (1024 * 1024)} MB，不从相机下载）")
    } else {
        log("放大：相册里没找到这张，退回缩略图")
        // 磁盘副本没了：清掉陈旧的位置 key，退回缩略图并翻 zoomedIsFull=false。
        if (loc != null && foundLoc == null) savedLocations.remove(p.handle)
        // zoomedBytes may be null if no thumbnail is cached for this handle.
        zoomedPhoto = p; zoomedBytes = thumbnailByHandle[p.handle]; zoomedIsFull = false; zoomedProgress = 0f
        loadMediumPreview(p)
    }
}
