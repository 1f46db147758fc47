/*
 * A composable label that shows the fixed delete text in the danger colour passed in, used inside
 * a button's row content.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Label of the delete buttons on the accounts settings page. */
class SettingsDeleteTextLabel(private val danger: Color) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "删除",
            color = danger,
        )
    }
}
