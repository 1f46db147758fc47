/*
 * Makes a loaded 3D LUT the active filter, clears the recipe, built-in and style selections, then
 * rebuilds the preview.
 */
package com.soldelor.ui

internal fun CameraViewModel.applyCustomLut(
    lut: Lut3D,
    name: String,
) {
    customLut = lut
    customRecipe = null
    customLutName = name
    customLutSize = lut.size
    useLut3D = true
    builtinLutId = null
    customStyleId = null
    filterKind = FilterKind.NONE
    filterSavedPath = null
    statusText = "已载入 LUT：$name（${lut.size}³）"
    rebuildFilterPreview()
}
