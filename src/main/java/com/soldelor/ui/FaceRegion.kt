/*
 * Holds one face-detection result: a low-resolution row-major probability mask plus face boxes,
 * skin colour, luma and per-face landmark marks. Callers query the mask in preview coordinates,
 * through at for smooth bilinear values or atNearest for a single cell, both scaling by the ratio
 * of mask size to the given width and height.
 */
package com.soldelor.ui

import android.graphics.PointF
import android.graphics.Rect
import kotlin.math.floor

/**
 * 人脸检测结果：低分辨率掩膜 + 人脸框与五官信息。
 *
 * @param maskW 掩膜列数
 * @param maskH 掩膜行数
 * @param mask 行主序像素概率
 * @param boxes 检测到的人脸框
 * @param faceLuma 本帧人脸亮度
 * @param eyes 最大人脸的双眼（检测帧像素坐标 + 半径）
 * @param mouthCenter 最大人脸的嘴（检测帧像素坐标）
 * @param mouthRadius 嘴部半径（检测帧像素单位）
 */
internal class FaceRegion(
    val maskW: Int,
    val maskH: Int,
    private val mask: FloatArray,
    val boxes: List<Rect>,
    val faceLuma: Float,
    val skinR: Int, val skinG: Int, val skinB: Int,   // 最大人脸肤色平均 RGB
    val sampleCount: Int,
    val eyes: List<EyeMark> = emptyList(),         // 最大人脸双眼（检测帧像素坐标）
    val mouthCenter: PointF? = null,               // 最大人脸嘴部中心（检测帧像素坐标）
    val mouthRadius: Float = 0f,                   // 嘴部半径（检测帧像素单位）
    val marks: List<FaceMarks> = emptyList(),      // 逐张人脸五官（478 点）
) {
    val faceCount get() = boxes.size
    val hasFace get() = boxes.isNotEmpty()

    /**
     * 预览坐标 → 双线性掩膜概率。掩膜为空时返回 0，越界坐标夹到掩膜边缘。
     */
    fun at(x: Int, y: Int, w: Int, h: Int): Float {
        if (maskW <= 0 || maskH <= 0) return 0f
        // 缩放到掩膜连续坐标，像素中心对齐
        val fx = (x + 0.5f) * maskW / w - 0.5f
        val fy = (y + 0.5f) * maskH / h - 0.5f
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        val tx = fx - x0
        val ty = fy - y0
        val x00 = x0.coerceIn(0, maskW - 1)
        val x11 = (x0 + 1).coerceIn(0, maskW - 1)
        val y00 = y0.coerceIn(0, maskH - 1)
        val y11 = (y0 + 1).coerceIn(0, maskH - 1)
        val v0 = mask[y00 * maskW + x00]
        val v1 = mask[y00 * maskW + x11]
        val v2 = mask[y11 * maskW + x00]
        val v3 = mask[y11 * maskW + x11]
        // Blend horizontally along both rows first, then vertically by ty.
        val top = v0 + (v1 - v0) * tx
        val bot = v2 + (v3 - v2) * tx
        return top + (bot - top) * ty
    }

    /** 最近邻采样掩膜概率。 */
    fun atNearest(x: Int, y: Int, w: Int, h: Int): Float {
        if (maskW <= 0 || maskH <= 0) return 0f
        // The Long multiplication keeps x*maskW from overflowing Int before the division.
        val xi = (x.toLong() * maskW / w).toInt().coerceIn(0, maskW - 1)
        val yi = (y.toLong() * maskH / h).toInt().coerceIn(0, maskH - 1)
        return mask[yi * maskW + xi]
    }
}
