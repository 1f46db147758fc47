/*
 * Shows a small-typography text label inside a row, choosing one of two fixed strings by the ready
 * flag given at construction.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FilterButtonLabel(
    private val ready: Boolean
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (ready) "分享" else "先保存",
            style = MaterialTheme.typography.labelSmall
        )
    }
}
