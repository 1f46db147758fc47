/*
 * The camera link as the screens show it.
 */
package com.soldelor.ui

sealed class CameraState {
    data object Disconnected : CameraState()
    data class Connected(val name: String, val model: String) : CameraState()
    data class Failed(val message: String) : CameraState()
}
