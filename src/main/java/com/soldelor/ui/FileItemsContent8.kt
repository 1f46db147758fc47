/*
 * Renders one row of a lazy list of BuiltInPresetFile entries, choosing among three cases per
 * file. An NCP file becomes a PresetFileRow with true as its fourth argument, an export lambda and
 * no menu. A file carrying an embedded Np3Preset becomes an ordinary preset row with open and menu
 * lambdas. A file with neither draws nothing. While searching, each row is also labelled with its
 * folder path. Each case lives in its own keyed replace group, and the shared exportTarget and
 * menuTarget states go to the lambdas that use them.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * searching is a val, so switching search mode takes a new instance; the two MutableState targets
 * are shared by every row built from this instance.
 */
internal class FileItemsContent8(
                val items: List<CameraViewModel.BuiltInPresetFile>,
                val searching: Boolean,
                val vm: CameraViewModel,
                val onBack: () -> Unit,
                val exportTarget: androidx.compose.runtime.MutableState<CameraViewModel.BuiltInPresetFile?>,
                val menuTarget: androidx.compose.runtime.MutableState<CameraViewModel.Np3Preset?>,
            ) : Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int, Unit> {
                override fun invoke(
                    scope: LazyItemScope,
                    index: Int,
                    composer: Composer,
                    changed: Int,
                ) {
                    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
                    var dirty: Int = changed
                    // A caller that already knows whether scope changed sets one of the 0x6 bits.
                    // Otherwise the composer is asked, and the answer is stored as 0x4 for changed
                    // or 0x2 for same.
                    if ((changed and 0x6) == 0) {
                        dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
                    }
                    if ((changed and 0x30) == 0) {
                        dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
                    }
                    // Skip when neither scope nor index changed and the composer allows it
                    if (dirty and 0x93 == 0x92 && composer.skipping) {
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
                        // The lookup runs before the per-item group opens, so an index outside
                        // items throws before any group is started.
                        val file: CameraViewModel.BuiltInPresetFile = items[index]
                        composer.startReplaceGroup(246740995)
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
                                // Each branch opens a group with its own key. When an item
                                // switches between NCP, embedded and empty, the composer replaces
                                // the old branch's slots instead of reusing them by position.
                                composer.startReplaceGroup(246997519)
                                // Example: "Warm.ncp" shows as "Warm", and "a.b.ncp" shows as
                                // "a.b" because only the last extension is dropped. A name with no
                                // dot is shown whole.
                                val ncpName = file.fileName.substringBeforeLast('.')
                                // The NCP size comes from the file entry, whereas the embedded
                                // branch uses the size of the preset's record.
                                val byteCount = file.sizeBytes
                                composer.startReplaceGroup(1254906128)
                                // The export lambda is rebuilt only when file changes identity;
                                // exportTarget is fixed for the instance.
                                val exportChanged = composer.changedInstance(file)
                                var exportValue = composer.rememberedValue()
                                if (exportChanged || exportValue === Composer.Empty) {
                                    exportValue = { ncpFileExport(file, exportTarget) }
                                    composer.updateRememberedValue(exportValue)
                                }
                                @Suppress("UNCHECKED_CAST")
                                val onOpen = exportValue as () -> Unit
                                composer.endReplaceGroup()
                                // NCP rows pass false for the favorite flag and null for the menu
                                // callback, so no favorite lookup happens for them.
                                MainScreenKt.PresetFileRow(
                                    vm,
                                    ncpName,
                                    byteCount,
                                    true,
                                    folder,
                                    false,
                                    onOpen,
                                    null,
                                    composer,
                                    0xC30C00,
                                )
                                composer.endReplaceGroup()
                            } else {
                                // Follows the same pattern as the plain preset list, but opens
                                // through presetRowOpenFile and presetRowMenuFile and labels the
                                // row with the folder path instead of a fixed label.
                                if (embed != null) {
                                        composer.startReplaceGroup(247553039)
                                        val name = embed.name
                                        val byteCount = embed.record.size
                                        val isFavorite = vm.isNp3Favorite(embed.name)
                                        composer.startReplaceGroup(1254923817)
                                        // vm and embed are compared by identity and onBack by
                                        // equality with the stored values; any mismatch rebuilds
                                        // the open lambda.
                                        val openChanged = composer.changedInstance(vm) or
                                            composer.changedInstance(embed) or composer.changed(onBack)
                                        var openValue = composer.rememberedValue()
                                        if (openChanged || openValue === Composer.Empty) {
                                            openValue = { presetRowOpenFile(vm, embed, onBack) }
                                            composer.updateRememberedValue(openValue)
                                        }
                                        @Suppress("UNCHECKED_CAST")
                                        val onOpen = openValue as () -> Unit
                                        composer.endReplaceGroup()
                                        composer.startReplaceGroup(1254929742)
                                        // The menu lambda depends only on embed, since menuTarget
                                        // is captured from the instance.
                                        val menuChanged = composer.changedInstance(embed)
                                        var menuValue = composer.rememberedValue()
                                        if (menuChanged || menuValue === Composer.Empty) {
                                            menuValue = { presetRowMenuFile(embed, menuTarget) }
                                            composer.updateRememberedValue(menuValue)
                                        }
                                        @Suppress("UNCHECKED_CAST")
                                        val onMenu = menuValue as () -> Unit
                                        composer.endReplaceGroup()
                                        MainScreenKt.PresetFileRow(
                                            vm,
                                            name,
                                            byteCount,
                                            false,
                                            folder,
                                            isFavorite,
                                            onOpen,
                                            onMenu,
                                            composer,
                                            3072,
                                        )
                                        composer.endReplaceGroup()
                                    } else {
                                        // The empty keyed group still marks this case, so moving
                                        // to or from it replaces the previous branch's group;
                                        // nothing is drawn for such a file.
                                        composer.startReplaceGroup(248190182)
                                        composer.endReplaceGroup()
                                    }
                            }
                        // Closes the per-item group on every branch, which is why it sits after
                        // the if/else.
                        composer.endReplaceGroup()
                        if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                    }
                }
            }
