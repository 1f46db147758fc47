/*
 * Reads one picture control slot on the IO dispatcher, returning null instead of throwing when the
 * read fails.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

private suspend fun fetchPictureControl(client: PtpCameraClient, slot: Int): ByteArray? =
    CoroutineScope(Dispatchers.IO).async {
        runCatching { client.readPictureControl(slot) }.getOrNull()
    }.await()
