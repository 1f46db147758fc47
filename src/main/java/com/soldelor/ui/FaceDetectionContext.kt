package com.soldelor.ui

import android.content.Context

/** 供人脸检测使用的全局应用 Context。 */
internal object FaceDetectionContext { @Volatile var appContext: Context? = null }
