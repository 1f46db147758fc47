/*
 * Expression-bodied alias that calls refreshLibrary and returns its result.
 */
package com.soldelor.ui

internal fun CameraViewModel.refreshLibraryOnMain() = refreshLibrary()
