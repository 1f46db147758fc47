/*
 * Prefixes a line with "USB: " and hands it to log.
 */
package com.soldelor.ui

internal suspend fun CameraViewModel.logUsbLine(line: String) = log("USB: $line")
