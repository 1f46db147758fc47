/*
 * Receives lists of visible grid indices, works out the scroll direction from how the first
 * visible index moved, and asks the view model for thumbnails of the visible items plus a span
 * ahead in that direction. The shared prevFirstIdx carries the last first index from one emission
 * to the next.
 */
package com.soldelor.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PrefetchCollector(
    private val prevFirstIdx: Ref.IntRef,
    private val prefetchSpan: Int,
    private val vm: CameraViewModel
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        val firstVisible = value.minOrNull()
        val lastVisible = value.maxOrNull()
        if (firstVisible == null || lastVisible == null) return
        val direction = when {
            // A negative previous index means nothing was seen yet; like an unchanged first index,
            // it counts as forward.
            prevFirstIdx.element < 0 -> 1
            firstVisible > prevFirstIdx.element -> 1
            firstVisible < prevFirstIdx.element -> -1
            else -> 1
        }
        prevFirstIdx.element = firstVisible
        // With first 10 and span 4, scrolling back gives 6..9; near the top, indices below zero
        // are dropped.
        val prefetchIdx = if (direction > 0) {
            (lastVisible + 1..lastVisible + prefetchSpan).toList()
        } else {
            (firstVisible - prefetchSpan until firstVisible).filter { it >= 0 }
        }
        val toLoad = (value + prefetchIdx).distinct()
        vm.requestVisibleThumbsForHandles(
            toLoad.mapNotNull { vm.libraryPhotos.getOrNull(it)?.handle }
        )
    }
}
