/*
 * Reads the current Wi-Fi details through NetworkInfoReader, using the application context.
 */
package com.soldelor.ui

import com.soldelor.transfer.NetworkInfoReader

internal fun CameraViewModel.readWifiInfo(): NetworkInfoReader.WifiInfo = NetworkInfoReader.read(getApplication())
