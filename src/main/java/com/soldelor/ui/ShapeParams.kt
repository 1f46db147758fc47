/*
 * Carries shape amounts as one immutable value, with separate left and right amounts for eye and
 * slim.
 */
package com.soldelor.ui

/**
 * Every field defaults to 0, so ShapeParams() has every amount at zero.
 */
data class ShapeParams(
    val eye: Float = 0f,
    val smallEye: Float = 0f,
    val slim: Float = 0f,
    val jaw: Float = 0f,
    val nose: Float = 0f,
    val chin: Float = 0f,
    val mouth: Float = 0f,
    val forehead: Float = 0f,
    val eyeDist: Float = 0f,
    val eyeL: Float = 0f,
    val eyeR: Float = 0f,
    val slimL: Float = 0f,
    val slimR: Float = 0f,
)
