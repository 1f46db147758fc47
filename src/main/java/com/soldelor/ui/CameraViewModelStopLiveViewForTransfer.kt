/*
 * Stops live view before a transfer by calling stopLiveView.
 */
package com.soldelor.ui

/**
 * 传输前停止实时取景。
 */
internal fun CameraViewModel.stopLiveViewForTransfer() {
    stopLiveView()
}
