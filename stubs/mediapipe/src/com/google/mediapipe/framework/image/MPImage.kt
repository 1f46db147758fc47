/*
 * Stand-in for MediaPipe's image wrapper (com.google.mediapipe:tasks-vision, which no registry
 * here serves). It only holds the bitmap it was built from; see stubs/mediapipe in README.md.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap) {
    fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
