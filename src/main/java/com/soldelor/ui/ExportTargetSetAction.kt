/*
 * Click action that stores f as the current export target, overwriting whatever target
 * exportTargetState held before; it never sets null.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState

internal class ExportTargetSetAction(
    private val f: CameraViewModel.BuiltInPresetFile,
    private val exportTargetState: MutableState<CameraViewModel.BuiltInPresetFile?>,
) : Function0<Unit> {
    override fun invoke() {
        exportTargetState.value = f
    }
}
