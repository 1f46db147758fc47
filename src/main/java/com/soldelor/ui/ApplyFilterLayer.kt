/*
 * Replays a filter layer on a full-resolution bitmap in the preview's order (FilterPreviewTask):
 * base look, grade, skin smoothing, shaping, spot healing, retouch, makeup, quality, film texture.
 */
package com.soldelor.ui

import android.graphics.Bitmap

internal fun applyFilterLayer(src: Bitmap, l: CameraViewModel.AppFilterLayer): Bitmap {
    val face = analyzeFaceRegion(src)
    var b = when {
        l.recipe != null -> applyRecipe(src, l.recipe, l.strength, face)
        l.lut != null && l.strength > 0f -> applyLut3D(src, l.lut, l.strength, face)
        l.kind != FilterKind.NONE && l.strength > 0f -> applyFilter(src, l.kind, l.strength, face)
        else -> src
    }
    if (l.grade.any) b = applyGrade(b, face, l.grade)
    if (l.smooth > 0f) b = smoothSkinBitmap(b, l.smooth, face)
    if (l.shape != ShapeParams()) b = warpPortrait(b, face, l.shape)
    if (l.spots.isNotEmpty()) b = healSpots(b, l.spots)
    val r = l.retouch
    b = retouchPortrait(b, face, r[0], r[1], r[2], r[3], r[4], r[5])
    val m = l.makeup
    val c = l.makeupColors
    b = applyMakeup(b, face, m[0], MakeupPalette.LIP[c[0]], m[1], MakeupPalette.BLUSH[c[1]], m[2], MakeupPalette.BROW[c[2]],
        m[3], MakeupPalette.SHADOW[c[3]], m[4], m[5], m[6], m[7])
    if (l.quality != QualityParams()) b = applyQuality(b, l.quality)
    return applyFilmTexture(b, l.film[0], l.film[1], l.film[2])
}
