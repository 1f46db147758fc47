package com.soldelor.ui

import com.soldelor.transfer.PhotoExif
import com.soldelor.transfer.PhotoExifReader

/** Helper: read EXIF off an already-fetched bytes blob. */
suspend fun readPhotoExif(src: ByteArray): PhotoExif? = PhotoExifReader.read(src)
