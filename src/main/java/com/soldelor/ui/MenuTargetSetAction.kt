/*
 * Click action that puts p into menuTargetState and replaces any preset stored there earlier; it
 * never resets it to null.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState

internal class MenuTargetSetAction(
    private val p: CameraViewModel.Np3Preset,
    private val menuTargetState: MutableState<CameraViewModel.Np3Preset?>,
) : Function0<Unit> {
    override fun invoke() {
        menuTargetState.value = p
    }
}
