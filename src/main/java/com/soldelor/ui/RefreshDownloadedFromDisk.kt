/*
 * Replaces the downloaded-name set with the scan result and logs its count.
 */
package com.soldelor.ui

/**
 * 把扫描到的文件名一次性写入 [downloadedFileNames] 并记日志。
 */
internal fun CameraViewModel.applyDownloadedFileNames(names: Set<String>) {
  downloadedFileNames = names
  log("相册扫描：影驿目录里已有 ${names.size} 个文件")
}
