/*
 * Skin protection for AppFilters: finds the faces in an interleaved RGB frame and protects each
 * pixel by how much its colour looks like skin, more so on a face (the weighting applyLut3D uses).
 * No face, no guard.
 */
package com.soldelor.transfer

import com.soldelor.color.AppFilters
import com.soldelor.ui.analyzeFaceRegionRgb
import com.soldelor.ui.skinWeight

fun faceSkinGuard(rgb: ByteArray, width: Int, height: Int): AppFilters.SkinGuard? {
    val region = analyzeFaceRegionRgb(rgb, width, height)?.takeIf { it.hasFace } ?: return null
    return AppFilters.SkinGuard { x, y, r, g, b -> skinWeight(r, g, b) * (0.15f + 0.73f * region.at(x, y, width, height)) }
}
