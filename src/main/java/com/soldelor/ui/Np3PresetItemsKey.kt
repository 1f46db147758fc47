/*
 * Turns a per-preset key function into an index-based one by applying key to items[index].
 */
package com.soldelor.ui

internal class Np3PresetItemsKey(val key: (item: CameraViewModel.Np3Preset) -> Any, val items: List<CameraViewModel.Np3Preset>) :
                Function1<Int, Any> {
                override fun invoke(index: Int): Any {
                    return key(items[index])
                }
            }
