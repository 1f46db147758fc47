/*
 * Renders one row of a lazy list of Np3Preset items: invoke receives the item scope, the position
 * and the composer, looks up items[index], and shows it through MainScreenKt.PresetFileRow. Two
 * click lambdas are kept in the composer's remembered slots, so the same instances survive
 * recompositions until their inputs change. The open lambda gets vm and onBack, and the menu
 * lambda is handed the shared menuTarget state. All of this runs inside one replace group that
 * must be opened and closed in a fixed order.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Holds what a row needs besides its index. The captured list must still contain the index when
 * invoke runs, or items[index] throws IndexOutOfBoundsException.
 */
internal class PresetItemsContent12(
                val items: List<CameraViewModel.Np3Preset>,
                val vm: CameraViewModel,
                val searching: Boolean,
                val onBack: () -> Unit,
                val menuTarget: androidx.compose.runtime.MutableState<CameraViewModel.Np3Preset?>,
            ) : Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int, Unit> {
                override fun invoke(
                    scope: LazyItemScope,
                    index: Int,
                    composer: Composer,
                    changed: Int,
                ) {
                    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
                    // dirty starts from the caller's flags and only gains bits for parameters the
                    // caller left undecided.
                    var dirty: Int = changed
                    if ((changed and 0x6) == 0) {
                        dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
                    }
                    if ((changed and 0x30) == 0) {
                        // Worked case: with changed = 0x80 and the same scope and index, dirty =
                        // 0x80 or 0x2 or 0x10 = 0x92, which passes the skip test. A new index sets
                        // 0x20 instead, giving 0xA0, and 0xA0 and 0x93 = 0x80, so the row
                        // recomposes.
                        dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
                    }
                    // Skip when neither scope nor index changed and the composer allows it
                    if (dirty and 0x93 == 0x92 && composer.skipping) {
                        // Skipping jumps past this call's groups and keeps what was recorded last
                        // time, so no row is rebuilt and no remembered slot is read.
                        composer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                                traceEventStart(
                                    -632812321,
                                    dirty,
                                    -1,
                                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                                )
                            }
                        val preset: CameraViewModel.Np3Preset = items[index]
                        // Every startReplaceGroup here has a matching endReplaceGroup. The
                        // outermost one closes just before the trace end, and leaving early in
                        // between would unbalance the composer's group stack.
                        composer.startReplaceGroup(248401665)
                        val name = preset.name
                        val byteCount = preset.record.size
                        // The label is set only while searching; otherwise PresetFileRow receives
                        // null.
                        val extraLabel = if (searching) "我导入的" else null
                        // Favorite status is asked of vm on every composition of the row, not
                        // remembered.
                        val isFavorite = vm.isNp3Favorite(preset.name)
                        composer.startReplaceGroup(1254950141)
                        // vm and preset are compared by identity and onBack by equality against
                        // the values stored beside this slot. Any difference rebuilds the lambda.
                        val openChanged = composer.changedInstance(vm) or composer.changedInstance(preset) or
                            composer.changed(onBack)
                        var openValue = composer.rememberedValue()
                        // Composer.Empty marks a slot never written, so a row's first composition
                        // always creates and stores the lambda.
                        if (openChanged || openValue === Composer.Empty) {
                            openValue = { presetRowOpen(vm, preset, onBack) }
                            composer.updateRememberedValue(openValue)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val onOpen = openValue as () -> Unit
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(1254955566)
                        // Only preset is checked here, because the menu lambda does not use vm or
                        // onBack and menuTarget is fixed for the instance.
                        val menuChanged = composer.changedInstance(preset)
                        var menuValue = composer.rememberedValue()
                        if (menuChanged || menuValue === Composer.Empty) {
                            menuValue = { presetRowMenu(preset, menuTarget) }
                            composer.updateRememberedValue(menuValue)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val onMenu = menuValue as () -> Unit
                        composer.endReplaceGroup()
                        // The fourth argument is false for these rows. The remembered lambdas are
                        // passed so the row receives stable instances.
                        MainScreenKt.PresetFileRow(
                            vm,
                            name,
                            byteCount,
                            false,
                            extraLabel,
                            isFavorite,
                            onOpen,
                            onMenu,
                            composer,
                            3072,
                        )
                        composer.endReplaceGroup()
                        if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                    }
                }
            }
