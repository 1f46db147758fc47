/*
 * Immutable holder for seven Float values, visible within the module (FaceWarp.kt builds them).
 */
package com.soldelor.ui

internal class Op(val cx: Float, val cy: Float, val rx: Float, val ry: Float, val scale: Float, val ax: Float, val ay: Float)
