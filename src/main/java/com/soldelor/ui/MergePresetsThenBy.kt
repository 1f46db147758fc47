/*
 * Adds a case-insensitive name tiebreak to a primary comparator, so presets the primary ranks
 * equal fall into alphabetical order.
 */
package com.soldelor.ui

import kotlin.comparisons.compareValues

/** thenBy helper: primary sort + secondary by lowercase name. */
class MergePresetsThenBy(private val primary: Comparator<CameraViewModel.Np3Preset>) :
    Comparator<CameraViewModel.Np3Preset> {
    override fun compare(a: CameraViewModel.Np3Preset, b: CameraViewModel.Np3Preset): Int {
        val p = primary.compare(a, b)
        return if (p != 0) p else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
