/*
 * Puts presets with hasParameters true first by swapping the arguments to compareValues, because
 * false sorts below true.
 */
package com.soldelor.ui

import kotlin.comparisons.compareValues

/** Sorts presets that have parameters before those that don't. */
class MergePresetsCompareByDescending :
    Comparator<CameraViewModel.Np3Preset> {
    override fun compare(a: CameraViewModel.Np3Preset, b: CameraViewModel.Np3Preset): Int =
        compareValues(b.hasParameters, a.hasParameters)
}
