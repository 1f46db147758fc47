/*
 * Sums the vertical movement of each drag and, when a drag ends more than 40 pixels upward, sets
 * the shared active panel state to "filters".
 */
package com.soldelor.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FilterPanelDrag(
    private val activePanel: MutableState<String>
) {
    suspend fun PointerInputScope.detect() {
        // Reset at every drag start, so a drag totalling -50 opens the panel while one totalling
        // -30 does not.
        var dragY = 0f
        detectVerticalDragGestures(
            onDragStart = { dragY = 0f },
            onDragEnd = {
                if (dragY < -40f) activePanel.value = "filters"
            },
            onVerticalDrag = { _, dragAmount -> dragY += dragAmount }
        )
    }
}
