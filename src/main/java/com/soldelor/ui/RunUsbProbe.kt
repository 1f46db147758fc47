/*
 * Runs the USB probe on the IO dispatcher, turns any failure into one message line, then shows the
 * lines in the status text and log.
 */
package com.soldelor.ui

import android.hardware.usb.UsbDevice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CameraViewModel.runUsbProbe(device: UsbDevice) {
    try {
        val results = runCatching {
            withContext(Dispatchers.IO) {
                probeUsbDevice(this@runUsbProbe, device)
            }
        }.getOrElse { error ->
            listOf("探测失败：${error.message ?: error.javaClass.simpleName}")
        }
        statusText = "USB 探测结果：\n" + results.joinToString("\n")
        results.forEach { item ->
            log("USB 探测：$item")
        }
    } finally {
        // Cleared in finally so the busy flag resets even if updating status or logging throws.
        usbBusy = false
    }
}
