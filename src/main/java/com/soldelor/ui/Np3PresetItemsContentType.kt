/*
 * Adapts a per-preset content-type function to take a list index. Unlike a key, the result may be
 * null.
 */
package com.soldelor.ui

internal class Np3PresetItemsContentType(
                val contentType: (item: CameraViewModel.Np3Preset) -> Any?,
                val items: List<CameraViewModel.Np3Preset>,
            ) : Function1<Int, Any?> {
                override fun invoke(index: Int): Any? {
                    return contentType(items[index])
                }
            }
