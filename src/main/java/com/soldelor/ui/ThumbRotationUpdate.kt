/*
 * Stores r for the card's handle in a new thumbRotation map, overwriting any earlier entry.
 */
package com.soldelor.ui

/** 缩略图解码成功登记：记录该句柄的方向 */
internal class ThumbRotationUpdate(
    private val viewModel: CameraViewModel,
    private val card: PhotoCard,
    private val r: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.thumbRotation = viewModel.thumbRotation + mapOf(card.handle to r)
    }
}
