/*
 * Selects preset p on vm, then invokes onBack; swapping the two calls would navigate away before
 * the selection is made.
 */
package com.soldelor.ui


internal class SelectPresetAndBack2(
    private val vm: CameraViewModel,
    private val p: CameraViewModel.Np3Preset,
    private val onBack: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        vm.selectFolderPreset(p)
        onBack()
    }
}
