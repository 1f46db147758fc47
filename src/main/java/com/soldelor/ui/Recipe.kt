/*
 * Groups colour and tone settings into one immutable value. Most defaults are identity values:
 * gains, gammas and saturation are 1, and offsets are 0. A caller can therefore use copy to change
 * a few fields and leave the rest as they are.
 */
package com.soldelor.ui

/**
 * The generated equals and hashCode compare the hsl FloatArray by reference, so two instances
 * whose arrays hold equal contents are not equal.
 */
data class Recipe(
    val sCurve: Float = 0f,
    val blackLift: Float = 0f,
    val highlightRoll: Float = 0f,
    val gainR: Float = 1f, val gainG: Float = 1f, val gainB: Float = 1f,
    val gammaR: Float = 1f, val gammaG: Float = 1f, val gammaB: Float = 1f,
    val shadowTint: Triple<Float, Float, Float> = Triple(0f, 0f, 0f),
    val highlightTint: Triple<Float, Float, Float> = Triple(0f, 0f, 0f),
    val saturation: Float = 1f,
    val vibrance: Float = 0f,
    val mono: Boolean = false,
    val monoW: Triple<Float, Float, Float> = Triple(0.299f, 0.587f, 0.114f),
    val skinProtect: Float = 0.4f,
    val skinLift: Float = 0f,
    val curveBlack: Float = 0f,
    val curveMid: Float = 0f,
    val curveWhite: Float = 0f,
    val hsl: FloatArray? = null,
    val clarity: Float = 0f,
    val balance: Float = 0.5f,
    val toneMap: Int = 0,
)
