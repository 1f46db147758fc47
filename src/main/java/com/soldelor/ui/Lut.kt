package com.soldelor.ui

/**
 * 滤镜查找表：r/g/b 各通道映射表，加饱和度、自然饱和度、黑白及其亮度权重、
 * 肤色保护/提亮、清晰度和可选的 HSL 数据。
 */
class Lut(
    val r: IntArray,
    val g: IntArray,
    val b: IntArray,
    val saturation: Float,
    val vibrance: Float,
    val mono: Boolean,          // 黑白
    val monoW: Triple<Float, Float, Float>,  // 黑白亮度的 RGB 权重
    val skinProtect: Float,
    val skinLift: Float,
    val clarity: Float,
    val hsl: FloatArray?,
)
