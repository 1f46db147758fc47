/*
 * Stand-in for MediaPipe's landmark container (com.google.mediapipe:tasks-vision): a point in
 * coordinates normalised to the image size.
 */
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x(): Float = x
    fun y(): Float = y
}
