/*
 * Click action that first selects p through vm.selectFolderPreset and only afterwards calls
 * onBack, so the selection happens before leaving.
 */
package com.soldelor.ui


internal class SelectPresetAndBack(
    private val vm: CameraViewModel,
    private val p: CameraViewModel.Np3Preset,
    private val onBack: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        vm.selectFolderPreset(p)
        onBack()
    }
}
