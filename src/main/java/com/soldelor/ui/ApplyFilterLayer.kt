/*
 * Replays a filter layer on a full-resolution bitmap in the preview's order (FilterPreviewTask):
 * base look, grade, skin smoothing, shaping, spot healing, retouch, makeup, quality, film texture.
 */
package com.soldelor.ui

import android.graphics.Bitmap

internal fun applyFilterLayer(src: Bitmap, layer: CameraViewModel.AppFilterLayer): Bitmap {
    val face = analyzeFaceRegion(src)
    var b = when {
        layer.recipe != null -> applyRecipe(src, layer.recipe, layer.strength, face)
        layer.lut != null && layer.strength > 0f -> applyLut3D(src, layer.lut, layer.strength, face)
        layer.kind != FilterKind.NONE && layer.strength > 0f -> applyFilter(src, layer.kind, layer.strength, face)
        else -> src
    }
    if (layer.grade.any) b = applyGrade(b, face, layer.grade)
    if (layer.smooth > 0f) b = smoothSkinBitmap(b, layer.smooth, face)
    if (layer.shape != ShapeParams()) b = warpPortrait(b, face, layer.shape)
    if (layer.spots.isNotEmpty()) b = healSpots(b, layer.spots)
    val r = layer.retouch
    b = retouchPortrait(b, face, r[0], r[1], r[2], r[3], r[4], r[5])
    val m = layer.makeup
    val c = layer.makeupColors
    b = applyMakeup(b, face, m[0], MakeupPalette.LIP[c[0]], m[1], MakeupPalette.BLUSH[c[1]], m[2], MakeupPalette.BROW[c[2]],
        m[3], MakeupPalette.SHADOW[c[3]], m[4], m[5], m[6], m[7])
    if (layer.quality != QualityParams()) b = applyQuality(b, layer.quality)
    return applyFilmTexture(b, layer.film[0], layer.film[1], layer.film[2])
}
