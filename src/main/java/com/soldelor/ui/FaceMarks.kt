package com.soldelor.ui

import android.graphics.PointF
import android.graphics.Rect

/**
 * MediaPipe FaceLandmarker 478 点子集（检测帧坐标，用于渲染五官/轮廓）。
 */
class FaceMarks(
    val oval: List<PointF> = emptyList(),          // 面部轮廓（环）
    val lip: List<PointF> = emptyList(),           // 嘴唇轮廓（环）
    val brows: List<List<PointF>> = emptyList(),   // 两侧眉毛（折线）
    val eyes: List<EyeMark> = emptyList(),         // 两侧虹膜圈
    val eyeLines: List<List<PointF>> = emptyList(),// 眼部连线
    val cheeks: List<PointF> = emptyList(),        // 两侧脸颊采样点
    val nose: PointF? = null,                      // 鼻底
    val mouthCorners: List<PointF> = emptyList(),  // 嘴角
    val chin: PointF? = null,                      // 下巴尖
    val forehead: PointF? = null,                  // 额头
    val box: Rect = Rect(),
)
