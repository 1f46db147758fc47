/*
 * Turns an item-based span function into the index-based form a lazy grid asks for, passing the
 * span scope through unchanged and handing items[index] to it as Any.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FilterItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<PhotoCard>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(
        scope,
        items[index]
    )
}
