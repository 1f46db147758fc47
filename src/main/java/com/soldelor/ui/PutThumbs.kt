/*
 * Adds thumbnail pairs, null bytes included, by reassigning thumbnailByHandle to the combined
 * value.
 */
package com.soldelor.ui

internal fun CameraViewModel.putThumbs(pairs: Array<Pair<Int, ByteArray?>>) {
    thumbnailByHandle = thumbnailByHandle + pairs
}
