/*
 * Renders one folder row of a lazy list whose items are folder names at the current level. For the
 * item at index, it counts how many of vm.np3PackFiles lie beneath that folder, using
 * presetListPath(path) as the current level. It then passes the name, the count and a remembered
 * open lambda to MainScreenKt.FolderRow. The path state is shared with the rest of the screen and
 * is handed to the open lambda together with the folder name.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Captures the folder names for one level, vm and the path state. The index given to invoke must
 * lie within items.
 */
internal class FolderItemsContent4(
                val items: List<String>,
                val vm: CameraViewModel,
                val path: androidx.compose.runtime.MutableState<List<String>>,
            ) : Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int, Unit> {
                override fun invoke(
                    scope: LazyItemScope,
                    index: Int,
                    composer: Composer,
                    changed: Int,
                ) {
                    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
                    var dirty: Int = changed
                    if ((changed and 0x6) == 0) {
                        // When the caller has not decided whether scope changed, the composer is
                        // asked and records 0x4 for changed or 0x2 for same. The index bits work
                        // the same way with 0x20 and 0x10.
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
                        val folderName: String = items[index]
                        // The count is recomputed on every composition of the row; nothing caches
                        // it.
                        composer.startReplaceGroup(246311397)
                        // Number of pack files below this folder
                        val cnt: Int =
                            vm
                                .np3PackFiles
                                .count {
                                    // A file counts when its segments begin with the current path
                                    // plus folderName, so files in deeper subfolders count as
                                    // well. Example: with path [Film] and folder Warm, segments
                                    // [Film, Warm, a.np3] match because take(2) gives [Film,
                                    // Warm]. [Film, Cool, b.np3] fails the comparison, and [Film]
                                    // fails the size check.
                                    it.segments.size > presetListPath(path).size &&
                                        it.segments.take(presetListPath(path).size + 1) ==
                                        presetListPath(
                                            path,
                                        ) +
                                        folderName
                                }
                        composer.startReplaceGroup(1254877873)
                        // Only folderName is compared, so a row that keeps its name keeps the same
                        // open lambda across recompositions.
                        val openChanged = composer.changed(folderName)
                        var openValue = composer.rememberedValue()
                        if (openChanged || openValue === Composer.Empty) {
                            openValue = { folderRowOpen(folderName, path) }
                            composer.updateRememberedValue(openValue)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val onOpen = openValue as () -> Unit
                        composer.endReplaceGroup()
                        MainScreenKt.FolderRow(
                            folderName,
                            cnt,
                            onOpen,
                            composer,
                            0,
                        )
                        // Closes the group opened before the count, which also encloses the open
                        // lambda's remembered group.
                        composer.endReplaceGroup()
                        if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                    }
                }
            }
