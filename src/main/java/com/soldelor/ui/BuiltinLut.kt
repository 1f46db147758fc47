package com.soldelor.ui

/** 内置 LUT：.cube 文件位于 assets/luts/{id}.cube。 */
data class BuiltinLut(
    val id: String,     // 文件名（不含 .cube）
    val name: String,   // 显示名
    val hint: String,   // 一句话说明
    val group: String,  // 分组：电影感 / 复古褪色 / 风光通透 / 氛围 / 黑白
)
