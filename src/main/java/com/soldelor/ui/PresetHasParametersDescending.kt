/*
 * Puts presets that have parameters first, because swapping b and a reverses false-before-true.
 */
package com.soldelor.ui

import com.soldelor.ui.CameraViewModel.Np3Preset

internal class PresetHasParametersDescending : Comparator<Np3Preset> {
    override fun compare(a: Np3Preset, b: Np3Preset): Int =
        compareValues(b.hasParameters, a.hasParameters)
}
