/*
 * Renders one row of a lazy list of Np3Preset items: it looks up items[index] and shows it through
 * PresetFileRow. Two click lambdas are remembered, so the same instances survive recompositions
 * until their inputs change. The open lambda gets vm and onBack, and the menu lambda is handed the
 * shared menuTarget state.
 */
package com.soldelor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Holds what a row needs besides its index. The captured list must still contain the index when
 * the row composes, or items[index] throws IndexOutOfBoundsException.
 */
@Composable
internal fun ImportedPresetItem(
                items: List<CameraViewModel.Np3Preset>,
                vm: CameraViewModel,
                searching: Boolean,
                onBack: () -> Unit,
                menuTarget: MutableState<CameraViewModel.Np3Preset?>,
                index: Int,
            ) {
                        val preset: CameraViewModel.Np3Preset = items[index]
                        val name = preset.name
                        val byteCount = preset.record.size
                        // The label is set only while searching; otherwise PresetFileRow receives
                        // null.
                        val extraLabel = if (searching) "我导入的" else null
                        // Favorite status is asked of vm on every composition of the row, not
                        // remembered.
                        val isFavorite = vm.isNp3Favorite(preset.name)
                        // vm and preset are compared by identity and onBack by equality against
                        // the values stored beside this slot. Any difference rebuilds the lambda.
                        val onOpen: () -> Unit = remember(vm, preset, onBack) { SelectPresetAndBack(vm, preset, onBack) }
                        // Only preset is checked here, because the menu lambda does not use vm or
                        // onBack and menuTarget is fixed for the instance.
                        val onMenu: () -> Unit = remember(preset) { MenuTargetSetAction(preset, menuTarget) }
                        // The fourth argument is false for these rows. The remembered lambdas are
                        // passed so the row receives stable instances.
                        PresetFileRow(
                            vm,
                            name,
                            byteCount,
                            false,
                            extraLabel,
                            isFavorite,
                            onOpen,
                            onMenu,
                        )
            }
