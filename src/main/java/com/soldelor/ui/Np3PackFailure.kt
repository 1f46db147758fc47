/*
 * Reports an empty NP3 pack download and clears the busy flag.
 */
package com.soldelor.ui

/** Mark an NP3 pack download as failed because its content was empty. */
internal fun CameraViewModel.markNp3PackEmpty() {
    np3FolderStatus = "下载失败：内容是空的"
    np3Busy = false
}
