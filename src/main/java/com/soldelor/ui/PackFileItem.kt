/*
 * Renders one row of a lazy list of BuiltInPresetFile entries, choosing among three cases per
 * file. An NCP file becomes a PresetFileRow with true as its fourth argument, an export lambda and
 * no menu. A file carrying an embedded Np3Preset becomes an ordinary preset row with open and menu
 * lambdas. A file with neither draws nothing. While searching, each row is also labelled with its
 * folder path. The shared exportTarget and menuTarget states go to the lambdas that use them.
 */
package com.soldelor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * searching is fixed per call; the two MutableState targets are shared by every row of the list.
 */
@Composable
internal fun PackFileItem(
                items: List<CameraViewModel.BuiltInPresetFile>,
                searching: Boolean,
                vm: CameraViewModel,
                onBack: () -> Unit,
                exportTarget: MutableState<CameraViewModel.BuiltInPresetFile?>,
                menuTarget: MutableState<CameraViewModel.Np3Preset?>,
                index: Int,
            ) {
                        val file: CameraViewModel.BuiltInPresetFile = items[index]
                        // Example: relPath "Film/Warm/a.ncp" becomes "Film/Warm" and then "Film ›
                        // Warm". A relPath with no slash gives an empty string, not null, so
                        // searching rows always get a non-null label.
                        val folder: String? =
                            if (searching) {
                                    file.relPath
                                        .substringBeforeLast('/', "")
                                        .replace("/", " › ")
                                } else {
                                    null
                                }
                        // embed is only consulted when the file is not NCP, so an NCP file never
                        // reaches the embedded-preset branch, even if embed is set.
                        val embed: CameraViewModel.Np3Preset? = file.preset
                        if (file.isNcp) {
                                // Example: "Warm.ncp" shows as "Warm", and "a.b.ncp" shows as
                                // "a.b" because only the last extension is dropped. A name with no
                                // dot is shown whole.
                                val ncpName = file.fileName.substringBeforeLast('.')
                                // The NCP size comes from the file entry, whereas the embedded
                                // branch uses the size of the preset's record.
                                val byteCount = file.sizeBytes
                                // The export lambda is rebuilt only when file changes identity;
                                // exportTarget is fixed for the list.
                                val onOpen: () -> Unit = remember(file) { ExportTargetSetAction(file, exportTarget) }
                                // NCP rows pass false for the favorite flag and null for the menu
                                // callback, so no favorite lookup happens for them.
                                PresetFileRow(
                                    vm,
                                    ncpName,
                                    byteCount,
                                    true,
                                    folder,
                                    false,
                                    onOpen,
                                    null,
                                )
                            } else {
                                // Follows the same pattern as the plain preset list, but labels
                                // the row with the folder path instead of a fixed label.
                                if (embed != null) {
                                        val name = embed.name
                                        val byteCount = embed.record.size
                                        val isFavorite = vm.isNp3Favorite(embed.name)
                                        // vm and embed are compared by identity and onBack by
                                        // equality with the stored values; any mismatch rebuilds
                                        // the open lambda.
                                        val onOpen: () -> Unit = remember(vm, embed, onBack) { SelectPresetAndBack(vm, embed, onBack) }
                                        // The menu lambda depends only on embed, since menuTarget
                                        // is shared by the list.
                                        val onMenu: () -> Unit = remember(embed) { MenuTargetSetAction(embed, menuTarget) }
                                        PresetFileRow(
                                            vm,
                                            name,
                                            byteCount,
                                            false,
                                            folder,
                                            isFavorite,
                                            onOpen,
                                            onMenu,
                                        )
                                    }
                            }
            }
