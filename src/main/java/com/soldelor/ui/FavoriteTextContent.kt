/*
 * Draws a full-width text label inside a button's RowScope, showing "取消收藏" when fav is true and
 * "加入收藏" when it is false; the composer and the bitmask i come from the caller.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function3

internal class FavoriteTextContent(
    private val fav: Boolean,
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(
        TextButton: RowScope,
        composer: Composer?,
        i: Int,
    ) {
        // When i masked with 17 equals 16 (bit 4 set, bit 0 clear) and the composer is skipping,
        // the earlier output is kept and nothing below runs.
        if ((i and 17) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1496590166, i, -1, "com.soldelor.ui.Np3PresetMenuDialog.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:3925)")
        }
        // A null composer throws here through the non-null assertion.
        Text(if (fav) "取消收藏" else "加入收藏", Modifier.fillMaxWidth(), 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer!!, 48, 0, 131068)

        // The trace end is emitted only while tracing is in progress, which pairs it with the
        // start above.
        if (!isTraceInProgress()) {
            return
        }
        traceEventEnd()
    }
}
