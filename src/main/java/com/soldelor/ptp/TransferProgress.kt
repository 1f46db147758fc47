/*
 * Callback that receives bytes transferred so far and the expected total.
 */
package com.soldelor.ptp

/** 数据阶段进度回调。*/
fun interface TransferProgress {
    fun onProgress(transferred: Long, total: Long)
}
