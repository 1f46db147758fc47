/*
 * Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision): it keeps the model
 * path and delegate it is given and nothing more.
 */
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path: String? = null
        private var delegate = Delegate.CPU
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        fun builder() = Builder()
    }
}
