package com.soldelor.ui

import android.app.Application
import android.net.Uri

/** Read the picked photo's bytes off the IO context. */
internal fun CameraViewModel.readFilterBytes(uri: Uri): ByteArray? =
    getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
