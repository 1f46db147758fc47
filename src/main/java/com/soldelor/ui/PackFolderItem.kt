/*
 * Renders one folder row of a lazy list whose items are folder names at the current level. For the
 * item at index, it counts how many of vm.np3PackFiles lie beneath that folder, using
 * path.value as the current level. It then passes the name, the count and a remembered
 * open lambda to FolderRow. The path state is shared with the rest of the screen and is handed to
 * the open lambda together with the folder name.
 */
package com.soldelor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Takes the folder names for one level, vm and the path state. The index must lie within items.
 */
@Composable
internal fun PackFolderItem(
                items: List<String>,
                vm: CameraViewModel,
                path: MutableState<List<String>>,
                index: Int,
            ) {
                        val folderName: String = items[index]
                        // The count is recomputed on every composition of the row; nothing caches
                        // it.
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
                                    it.segments.size > path.value.size &&
                                        it.segments.take(path.value.size + 1) ==
                                        path.value +
                                        folderName
                                }
                        // Only folderName is compared, so a row that keeps its name keeps the same
                        // open lambda across recompositions.
                        val onOpen: () -> Unit = remember(folderName) { AppendPathAction(folderName, path) }
                        FolderRow(
                            folderName,
                            cnt,
                            onOpen,
                        )
            }
