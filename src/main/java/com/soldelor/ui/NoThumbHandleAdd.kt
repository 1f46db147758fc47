/*
 * Assigns noThumbHandles a new collection that also holds this card's handle, without mutating the
 * old one.
 */
package com.soldelor.ui

/** 缩略图取不到时登记该句柄 */
internal class NoThumbHandleAdd(
    private val viewModel: CameraViewModel,
    private val card: PhotoCard,
) : () -> Unit {
    override fun invoke() {
        viewModel.noThumbHandles = viewModel.noThumbHandles + card.handle
    }
}
