/*
 * Suspending wrapper around stopLiveView, which forceAbortLibraryRefresh runs on Dispatchers.Main.
 */
package com.soldelor.ui

internal suspend fun CameraViewModel.stopLiveViewOnMain() {
    stopLiveView()
}
