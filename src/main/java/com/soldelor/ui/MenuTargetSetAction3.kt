/*
 * Sets menuTargetState to p when invoked; repeated calls with the same preset write the same value
 * again.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState

internal class MenuTargetSetAction3(
    private val p: CameraViewModel.Np3Preset,
    private val menuTargetState: MutableState<CameraViewModel.Np3Preset?>,
) : Function0<Unit> {
    override fun invoke() {
        menuTargetState.value = p
    }
}
