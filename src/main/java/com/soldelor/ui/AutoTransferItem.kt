/*
 * Places the automatic transfer card, bound to the view model, as one item of a lazy grid.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class AutoTransferItem(
    private val vm: CameraViewModel
) {
    @Composable
    fun LazyGridItemScope.Content() {
        AutoTransferCard(vm)
    }
}
