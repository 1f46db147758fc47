/*
 * Makes an XMP recipe the active filter with no LUT (size 0), clears the other selections, then
 * rebuilds the preview.
 */
package com.soldelor.ui

internal fun CameraViewModel.applyXmpRecipe(
    recipe: Recipe,
    name: String,
) {
    customLut = null
    customRecipe = recipe
    customLutName = name
    customLutSize = 0
    useLut3D = true
    builtinLutId = null
    customStyleId = null
    filterKind = FilterKind.NONE
    filterSavedPath = null
    statusText = "已载入预设：$name（xmp）"
    rebuildFilterPreview()
}
