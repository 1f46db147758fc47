/*
 * Same registration as the first variant: noThumbHandles is replaced by a new collection with this
 * handle added.
 */
package com.soldelor.ui

/** 缩略图取不到时登记该句柄 */
internal class NoThumbHandleAddSecond(
    private val viewModel: CameraViewModel,
    private val card: PhotoCard,
) : () -> Unit {
    override fun invoke() {
        viewModel.noThumbHandles = viewModel.noThumbHandles + card.handle
    }
}
