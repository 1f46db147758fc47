/*
 * Marks live view as on and sets its in-progress status text.
 */
package com.soldelor.ui

internal suspend inline fun liveViewStarting(model: CameraViewModel) {
    model.liveViewOn = true
    model.liveViewStatus = "取景中…"
}
