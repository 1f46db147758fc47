/*
 * Reads every pointer event while a drag-selection is active. On each press it records the
 * marquee's current point, decides whether the pointer sits in an edge zone for auto-scroll, and
 * recomputes the selection from the anchor. On release it clears the edge state, anchor, hits and
 * base selection and turns selection off. All of this state lives in the mutable holders passed
 * in.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class MarqueeDragHandler(
    private val gridState: LazyGridState,
    private val edgeNormalZonePx: Float,
    private val edgeFastZonePx: Float,
    private val marqueeHits: MutableSet<Int>,
    private val dragSelecting: MutableState<Boolean>,
    private val marqueeCur: MutableState<Offset>,
    private val edgeDir: MutableState<Int>,
    private val edgeFast: MutableState<Boolean>,
    private val marqueeLastIdxRef: IntArray,
    private val vm: CameraViewModel,
    private val marqueeAnchor: MutableState<Offset?>,
    private val marqueeAnchorIdx: MutableState<Int>,
    private val handleIndex: HashMap<Int, Int>,
    private val dragBase: MutableState<Set<Int>>
) {
    suspend fun AwaitPointerEventScope.trackMarqueeDrag() {
        while (true) {
            // The Initial pass sees each event before child items handle it.
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            // Events that arrive while no selection drag is active are skipped, but the loop keeps
            // listening.
            if (!dragSelecting.value) continue
            val change = ev.changes.firstOrNull() ?: continue
            if (change.pressed) {
                val p = change.position
                marqueeCur.value = p
                val h = gridState.layoutInfo.viewportSize.height.toFloat()
                // The top zone gives -1 and the bottom zone gives 1. With height 1000 and a normal
                // zone of 80, y=950 gives 1. The h>0 test skips the bottom check while the
                // viewport is unmeasured.
                edgeDir.value = when {
                    p.y < edgeNormalZonePx -> -1
                    h > 0 && p.y > h - edgeNormalZonePx -> 1
                    else -> 0
                }
                // Fast mode applies only downward. A fast zone of 30 at height 1000 needs y above
                // 970.
                edgeFast.value = edgeDir.value == 1 &&
                    h > 0 &&
                    p.y > h - edgeFastZonePx
                recomputeMarquee(
                    marqueeLastIdxRef,
                    vm,
                    marqueeAnchor,
                    marqueeAnchorIdx,
                    marqueeCur,
                    gridState,
                    handleIndex,
                    dragBase
                )
            } else {
                // The first unpressed event ends the drag and resets every shared holder.
                edgeDir.value = 0
                edgeFast.value = false
                dragSelecting.value = false
                marqueeAnchor.value = null
                marqueeHits.clear()
                dragBase.value = emptySet()
            }
        }
    }
}
