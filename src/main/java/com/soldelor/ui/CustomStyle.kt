package com.soldelor.ui

// 自定义风格：保存下来的 Lut3D。
internal data class CustomStyle(
    val id: String,
    val name: String,
    val lut: Lut3D,
    val size: Int,
    val favorite: Boolean = false,
)
