/*
 * Click action that runs vm.selectFolderPreset(p) and then onBack, always in that order and with
 * no checks in between.
 */
package com.soldelor.ui


internal class SelectPresetAndBack3(
    private val vm: CameraViewModel,
    private val p: CameraViewModel.Np3Preset,
    private val onBack: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        vm.selectFolderPreset(p)
        onBack()
    }
}
