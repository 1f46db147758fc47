/*
 * Drops handle from thumbRotation by reassigning the field with the minus result.
 */
package com.soldelor.ui

fun CameraViewModel.removeThumbRotation(handle: Int) { thumbRotation = thumbRotation - handle }
