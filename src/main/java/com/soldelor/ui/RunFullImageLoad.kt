/*
 * After a 250 ms wait, downloads whatever card sits in the single pending slot, and repeats until
 * the slot is empty.
 */
package com.soldelor.ui

import kotlinx.coroutines.delay

internal suspend fun CameraViewModel.runFullImageLoad() {
    delay(250)
    while (true) {
        val card = pendingFullPhoto ?: return
        pendingFullPhoto = null
        if (pendingFullPhoto != null) continue
        downloadFullImage(card)
    }
}
