/*
 * Adds handle to noThumbHandles by reassigning the field with the plus result.
 */
package com.soldelor.ui

fun CameraViewModel.addNoThumbHandle(handle: Int) { noThumbHandles = noThumbHandles + handle }
