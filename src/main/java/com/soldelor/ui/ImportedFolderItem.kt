/*
 * Emits one lazy-list item: a FolderRow labelled "我导入的" that shows the current count of
 * vm.np3DiskPresets. Clicking the row replaces the whole path in pathState with a one-element list
 * holding userKey. The click handler lives in the composer's remembered slot inside its own
 * replace group, so each composition reads the stored instance instead of building a new one.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3

internal class ImportedFolderItem(
    private val vm: CameraViewModel,
    private val userKey: String,
    private val pathState: MutableState<List<String>>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer?, i: Int) {
        // Skips the item when bits 0 and 4 of i give 16 and the composer reports skipping.
        if ((i and 17) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1829106403, i, -1, "com.soldelor.ui.PresetListOverlay.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:4387)")
        }

        // The size is read on every pass, so the count always matches the current list, e.g. 3
        // presets give 3.
        val size = vm.np3DiskPresets.size
        composer!!.startReplaceGroup(1254866358)
        // The click handler is created once and kept across recompositions.
        var onClick = composer.rememberedValue()
        // Only the Empty sentinel triggers creation, so the handler keeps the userKey and
        // pathState captured on the first composition.
        if (onClick === Composer.Empty) {
            // This replaces the path rather than appending, e.g. ["a","b"] becomes [userKey].
            onClick = { pathState.value = listOf(userKey) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        FolderRow("我导入的", size, onClick as Function0<Unit>, composer, 390)

        if (!isTraceInProgress()) {
            return
        }
        traceEventEnd()
    }
}
