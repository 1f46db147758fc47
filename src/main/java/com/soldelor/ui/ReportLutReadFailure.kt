/*
 * Reports a LUT read failure by setting a fixed status message.
 */
package com.soldelor.ui

internal fun CameraViewModel.reportLutReadFailure() {
    statusText = "读不到文件"
}
