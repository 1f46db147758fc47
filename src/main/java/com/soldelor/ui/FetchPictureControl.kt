/*
 * Reads a slot's picture-control bytes in a new IO scope rather than the caller's, and awaits the
 * result; any read failure becomes null.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * 在独立的 IO 作用域中读取指定槽位的图像风格预设 bin，读取失败返回 null。
 */
internal suspend fun fetchPictureControl(client: PtpCameraClient, slot: Int): ByteArray? =
    CoroutineScope(Dispatchers.IO).async {
        runCatching { client.readPictureControl(slot) }.getOrNull()
    }.await()
