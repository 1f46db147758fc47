/*
 * Click handler for a picker photo that opens the filter for it and then closes the picker.
 */
package com.soldelor.ui

import androidx.compose.runtime.MutableState

internal class FilterPhotoClick(
    private val vm: CameraViewModel,
    private val p: PhotoCard,
    private val pickerOpen: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        vm.openFilter(p)
        pickerOpen.value = false
    }
}
