/*
 * Ordered steps of the camera connection wizard, each with its displayed title.
 */
package com.soldelor.ui

/* ───────── 连接向导 ─────── */

internal enum class ConnectStep(val title: String) {
    PERMISSION("第 1 步 · 授予权限"),
    CAMERA_WIFI("第 2 步 · 相机开启无线连接"),
    PHONE_WIFI("第 3 步 · 建立网络连接"),
    DISCOVER("第 4 步 · 自动查找相机"),
    DONE("已连接"),
}
