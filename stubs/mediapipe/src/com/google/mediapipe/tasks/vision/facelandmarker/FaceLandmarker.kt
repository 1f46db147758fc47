/*
 * Stand-in for MediaPipe's Face Landmarker (com.google.mediapipe:tasks-vision, which no registry
 * here serves, nor its face_landmarker.task model). It takes the same options and finds no face:
 * every detect gives an empty landmark list, so the app's face tools take their no-face path.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceLandmarker private constructor(val options: FaceLandmarkerOptions) {
    fun detect(image: MPImage): FaceLandmarkerResult = FaceLandmarkerResult(emptyList())

    class FaceLandmarkerResult(private val faces: List<List<NormalizedLandmark>>) {
        fun faceLandmarks(): List<List<NormalizedLandmark>> = faces
    }

    class FaceLandmarkerOptions private constructor(val baseOptions: BaseOptions?, val runningMode: RunningMode, val numFaces: Int) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var mode = RunningMode.IMAGE
            private var faces = 1
            fun setBaseOptions(options: BaseOptions) = apply { base = options }
            fun setRunningMode(mode: RunningMode) = apply { this.mode = mode }
            fun setNumFaces(n: Int) = apply { faces = n }
            fun setMinFaceDetectionConfidence(v: Float) = this
            fun setMinFacePresenceConfidence(v: Float) = this
            fun setMinTrackingConfidence(v: Float) = this
            fun setOutputFaceBlendshapes(v: Boolean) = this
            fun setOutputFacialTransformationMatrixes(v: Boolean) = this
            fun build() = FaceLandmarkerOptions(base, mode, faces)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
