/*
 * Orders presets with parameters first, then by their names ignoring case.
 */
package com.soldelor.ui

private val presetNameOrder = hasParametersFirst.thenBy { it.name.lowercase() }
