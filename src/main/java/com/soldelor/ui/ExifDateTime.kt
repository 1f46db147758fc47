/*
 * EXIF date-time text ("yyyy:MM:dd HH:mm:ss", local time, no zone) to and from epoch milliseconds,
 * used by AndroidPhotoProcessor to keep a processed photo's capture time.
 */
package com.soldelor.ui

import java.text.SimpleDateFormat
import java.util.Locale

private fun exifDateFormat() = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).apply { isLenient = false }

fun formatExifDateTime(millis: Long): String = exifDateFormat().format(millis)

/** Null for a missing, blank or unparsable value (such as the all-zero "0000:00:00 00:00:00"). */
fun parseExifDateTimeMillis(raw: String?): Long? =
    raw?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { exifDateFormat().parse(it)?.time }.getOrNull() }
