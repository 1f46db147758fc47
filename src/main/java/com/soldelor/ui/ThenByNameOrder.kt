/*
 * Wraps a preset comparator, such as PresetHasParametersDescending, and orders its ties by name.
 */
package com.soldelor.ui

import com.soldelor.ui.CameraViewModel.Np3Preset

/** Secondary name-ascending comparator that breaks ties from a previous comparator. */
internal class ThenByNameOrder(private val previous: Comparator<Np3Preset>) : Comparator<Np3Preset> {
    override fun compare(a: Np3Preset, b: Np3Preset): Int {
        val r = previous.compare(a, b)
        // Lowercasing makes the tie-break case-insensitive, so "alpha" sorts before "Beta".
        return if (r != 0) r else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
