/*
 * Private immutable holder for seven Float values, visible only within this file.
 */
package com.soldelor.ui

private class Op(val cx: Float, val cy: Float, val rx: Float, val ry: Float, val scale: Float, val ax: Float, val ay: Float)
