/*
 * Holds live grading adjustments as an immutable value where zero in every field is the identity,
 * and any, anyGlobal and anyRegion report whether anything is set.
 */
package com.soldelor.ui

/**
 * 实时调色参数（恒等 = 全 0）。region 选择分区，regionBright/regionTemp/regionSat 为该分区的调整量。
 */
data class GradeParams(
    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val vibrance: Float = 0f,
    val temp: Float = 0f,
    val tint: Float = 0f,
    val skinTemp: Float = 0f,
    val region: Int = 0,
    val regionBright: Float = 0f,
    val regionTemp: Float = 0f,
    val regionSat: Float = 0f,
) {
    /** 全图项（不含分区）是否有任一非 0。 */
    val anyGlobal get() = exposure != 0f || contrast != 0f || saturation != 0f || vibrance != 0f
            || temp != 0f || tint != 0f || skinTemp != 0f
    /**
     * region itself is not checked, so a chosen region with all three amounts at zero counts as no
     * regional change.
     */
    val anyRegion get() = regionBright != 0f || regionTemp != 0f || regionSat != 0f
    val any get() = anyGlobal || anyRegion
}
