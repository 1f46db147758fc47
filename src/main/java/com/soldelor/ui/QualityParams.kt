/*
 * Six adjustment strengths, each clamped to 0–1 when applied.
 */
package com.soldelor.ui

data class QualityParams(
  val denoise: Float = 0f,
  val sharpen: Float = 0f,
  val clarity: Float = 0f,
  val vignette: Float = 0f,
  val highlight: Float = 0f,
  val shadow: Float = 0f,
)
