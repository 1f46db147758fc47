/*
 * Reads this device's addresses, then searches for the camera on the IO dispatcher; the result is
 * null when nothing is found.
 */
package com.soldelor.ui

import com.soldelor.transfer.NetworkInfoReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读出本机所有地址，再据此去邻居和同网段里找相机。 */
internal suspend fun CameraViewModel.findCameraHost(notes: MutableList<String>): String? {
    val locals = withContext(Dispatchers.IO) { NetworkInfoReader.allLocalAddresses() }
    return withContext(Dispatchers.IO) { findCameraHostFromNeighbors(locals, notes) }
}
