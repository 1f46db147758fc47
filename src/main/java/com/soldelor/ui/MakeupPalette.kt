package com.soldelor.ui

/** 妆容预设颜色。 */
object MakeupPalette {
    /** 唇色候选。 */
    val LIP = intArrayOf(
        0xFFB9645F.toInt(),
        0xFFD2706A.toInt(),
        0xFFE08A78.toInt(),
        0xFFA93A47.toInt(),
        0xFF8C3C55.toInt(),
    )
    /** 腮红候选。 */
    val BLUSH = intArrayOf(
        0xFFF0948C.toInt(),
        0xFFEE7F92.toInt(),
        0xFFF2A277.toInt(),
    )
    /** 眉粉候选。 */
    val BROW = intArrayOf(
        0xFF5C4636.toInt(),
        0xFF3D2E26.toInt(),
        0xFF241E1B.toInt(),
    )
    /** 眼影候选。 */
    val SHADOW = intArrayOf(
        0xFF9C7F6C.toInt(),
        0xFFB98E8B.toInt(),
        0xFF8F7280.toInt(),
        0xFF7E828A.toInt(),
    )
}
