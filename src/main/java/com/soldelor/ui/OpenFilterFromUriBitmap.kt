package com.soldelor.ui

import android.graphics.Bitmap

/**
 * Decodes [bytes] picked from a content URI for the Filter panel, bounded at a 2048 px edge.
 */
internal fun CameraViewModel.openFilterFromUriBitmap(bytes: ByteArray): Bitmap? =
    decodeSampled(bytes, 2048)
