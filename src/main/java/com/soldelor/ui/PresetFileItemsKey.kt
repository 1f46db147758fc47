/*
 * Looks up items[index] and returns key applied to that BuiltInPresetFile, so each key comes from
 * the item itself.
 */
package com.soldelor.ui

internal class PresetFileItemsKey(val key: (item: CameraViewModel.BuiltInPresetFile) -> Any, val items: List<CameraViewModel.BuiltInPresetFile>) :
                Function1<Int, Any> {
                override fun invoke(index: Int): Any {
                    return key(items[index])
                }
            }
