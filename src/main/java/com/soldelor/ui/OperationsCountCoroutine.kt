/*
 * Returns the device's supported-operation count, or 0 if nothing is available.
 */
package com.soldelor.ui

internal suspend fun operationsCountCoroutine(model: CameraViewModel): Int =
    model.withReconnect("复查设备信息") { model.client?.deviceInfo?.operationsSupported?.size ?: 0 }
