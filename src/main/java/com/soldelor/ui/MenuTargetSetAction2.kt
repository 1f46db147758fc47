/*
 * Assigns p to menuTargetState on each call, so the last preset clicked wins; this action never
 * clears the state.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState

internal class MenuTargetSetAction2(
    private val p: CameraViewModel.Np3Preset,
    private val menuTargetState: MutableState<CameraViewModel.Np3Preset?>,
) : Function0<Unit> {
    override fun invoke() {
        menuTargetState.value = p
    }
}
