/*
 * Asks the camera for an object's size, returning null on any failure.
 */
package com.soldelor.ui

import com.soldelor.ptp.PtpCameraClient

internal fun objectSizeOrNull(client: PtpCameraClient, card: PhotoCard): Int? =
    runCatching { client.getObjectSizeVendor(card.handle) }.getOrNull()
