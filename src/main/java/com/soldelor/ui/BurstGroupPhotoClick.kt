/*
 * Tap on one frame of an open burst group: the group closes and the frame opens in the viewer.
 */
package com.soldelor.ui

internal class BurstGroupPhotoClick(
    private val vm: CameraViewModel,
    private val p: PhotoCard,
) : () -> Unit {
    override fun invoke() {
        vm.openBurst = null
        vm.openZoom(p)
    }
}
