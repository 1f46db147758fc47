/*
 * Orders Np3Preset values by name through compareValues, which places a null name before any
 * other.
 */
package com.soldelor.ui

/** 按 name 排序 Np3Preset。 */
internal class Np3PresetNameComparator : Comparator<CameraViewModel.Np3Preset> {
    override fun compare(a: CameraViewModel.Np3Preset, b: CameraViewModel.Np3Preset): Int = compareValues(a.name, b.name)
}
