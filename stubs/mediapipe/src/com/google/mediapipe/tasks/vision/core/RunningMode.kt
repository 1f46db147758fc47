/*
 * Stand-in for MediaPipe's running mode (com.google.mediapipe:tasks-vision).
 */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
