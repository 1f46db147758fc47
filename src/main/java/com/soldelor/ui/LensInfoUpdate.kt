/*
 * Callback that publishes a finished lens reading to the view model, clears lensBusy and logs the
 * model, focal and aperture text.
 */
package com.soldelor.ui

/**
 * 镜头信息读取完成后的更新；代数已变说明有更新的读取在进行，结果丢弃。
 */
internal class LensInfoUpdate(
    private val generation: Int,
    private val viewModel: CameraViewModel,
    private val reading: CameraViewModel.LensReading,
    private val idModel: String?,
    private val lensCards: List<PhotoCard>,
) : () -> Unit {
    override fun invoke() {
        // A newer read has changed lensGeneration, so this stale result changes nothing, and
        // lensBusy is left set.
        if (generation != viewModel.lensGeneration) return
        viewModel.lensReading = reading
        viewModel.lensModelFromDevice = idModel != null
        viewModel.lensModelPhotoKey = viewModel.lensPhotoKey(lensCards)
        viewModel.lensBusy = false
        viewModel.log("相机镜头：" + (reading.model ?: "型号—") + " · " +
                listOfNotNull(reading.focalText, reading.apertureText).joinToString(" "))
    }
}
