package com.soldelor.ui

import android.graphics.PointF

/** 单只眼睛的虹膜圈。 */
class EyeMark(
    val center: PointF,          // 虹膜中心
    val radius: Float,           // 虹膜半径
)
