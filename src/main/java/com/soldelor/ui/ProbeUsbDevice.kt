/*
 * Connects a PTP USB transport to the device, runs its probe and returns the result lines, always
 * closing the transport afterwards.
 */
package com.soldelor.ui

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import androidx.lifecycle.viewModelScope

import com.soldelor.transfer.PtpUsbTransport

import kotlinx.coroutines.launch

internal suspend fun probeUsbDevice(model: CameraViewModel, device: UsbDevice): List<String> {
    val usbManager = model.getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
    val transport = PtpUsbTransport(usbManager, device, logger = { message ->
        model.viewModelScope.launch {
            model.log(message)
        }
    })
    return try {
        transport.connect()
        transport.probe()
    } finally {
        // Close failures are swallowed so they never replace the probe result or an exception from
        // connect or probe.
        runCatching { transport.close() }
    }
}
