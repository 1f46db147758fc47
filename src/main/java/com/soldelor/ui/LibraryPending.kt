/*
 * What live view, capture and the lens line read from the library and the new-photo watch, while
 * those are not in this branch: no photo list yet, no library refresh running, and a capture's
 * nudge is only logged. The view model's own members of the same names take precedence over these
 * extensions once the library lands; then this file goes.
 */
package com.soldelor.ui

import java.util.concurrent.atomic.AtomicBoolean

internal val CameraViewModel.photos: List<PhotoCard> get() = emptyList()

internal val CameraViewModel.libraryRefreshRunning: AtomicBoolean get() = AtomicBoolean(false)

internal fun CameraViewModel.nudgeNewPhotoWatch(reason: String) = log("$reason：等图库查新照片")
