/*
 * Sorts burst groups by the handle of their cover photo.
 */
package com.soldelor.ui

/** 组按封面句柄从大到小排列 */
internal class BurstGroupDescending : Comparator<CameraViewModel.BurstGroup> {
    /**
     * Passing o2 first reverses the natural order.
     */
    override fun compare(o1: CameraViewModel.BurstGroup, o2: CameraViewModel.BurstGroup): Int =
        compareValues(o2.cover.handle, o1.cover.handle)
}
