/*
 * Maps a list index to the content type of the BuiltInPresetFile at that position. An index
 * outside items throws IndexOutOfBoundsException.
 */
package com.soldelor.ui

internal class PresetFileItemsContentType(
                val contentType: (item: CameraViewModel.BuiltInPresetFile) -> Any?,
                val items: List<CameraViewModel.BuiltInPresetFile>,
            ) : Function1<Int, Any?> {
                override fun invoke(index: Int): Any? {
                    return contentType(items[index])
                }
            }
