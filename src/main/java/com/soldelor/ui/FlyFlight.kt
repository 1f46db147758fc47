package com.soldelor.ui

/** 一次漂浮动画：条目 id 与起点坐标。 */
internal data class FlyFlight(val id: Int, val originX: Float, val originY: Float)
