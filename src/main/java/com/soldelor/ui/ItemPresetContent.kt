/*
 * Composes one entry of a lazy preset list: it casts the element of items at index to an Np3Preset
 * and hands its name and record size to PresetFileRow. First, the changed bitmask gains bits
 * telling whether item and index differ from the last composition, and the entry is skipped when
 * neither did. Two click handlers, select-and-go-back and open-menu, are kept in remembered slots,
 * each in its own replace group, so the row gets the same instances until a value they are checked
 * against changes.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

private class ItemPresetContent(
    private val items: List<Any?>,
    private val vm: CameraViewModel,
    private val onBack: Function0<Unit>,
    private val menuTargetState: MutableState<CameraViewModel.Np3Preset?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // When bits 1–2 (mask 6) are still zero, item is compared with its previous value: 4 is
        // added if it differs, 2 if equal; bits 4–5 (mask 48) do the same for index with 32 and
        // 16.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(item)) {
                4
            } else {
                2
            }
        }
        if ((changed and 48) == 0) {
            changed = changed or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Mask 147 equal to 146 means item and index were both reported unchanged with bit 7 set,
        // e.g. 146 skips while 148 (item changed) composes.
        if ((changed and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The cast throws if the element is not an Np3Preset, and index must be within items.
        val p = items[index] as CameraViewModel.Np3Preset
        composer.startReplaceGroup(239332832)
        val name = p.name
        val length = p.record.size

        // Click handlers are rebuilt only when the values they capture change.
        composer.startReplaceGroup(1254657001)
        // The non-short-circuit or runs all three change checks on every pass, so the composer's
        // comparison slots are consulted in the same order each time.
        val invalid = composer.changedInstance(vm) or composer.changedInstance(p) or composer.changed(onBack)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = SelectPresetAndBack(vm, p, onBack)
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1254662926)
        // The menu handler is compared only on p; a different menuTargetState object alone does
        // not rebuild it.
        val presetChanged = composer.changedInstance(p)
        var onMenu = composer.rememberedValue()
        if (presetChanged || onMenu === Composer.Empty) {
            onMenu = MenuTargetSetAction(p, menuTargetState)
            composer.updateRememberedValue(onMenu)
        }
        composer.endReplaceGroup()

        @Suppress("UNCHECKED_CAST")
        PresetFileRow(vm, name, length, false, null, true, onClick as Function0<Unit>, onMenu as Function0<Unit>, composer, 224256)
        composer.endReplaceGroup()

        if (!isTraceInProgress()) {
            return
        }
        traceEventEnd()
    }
}
