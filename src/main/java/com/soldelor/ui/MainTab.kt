/*
 * Each tab pairs an enum constant with its on-screen label.
 */
package com.soldelor.ui

/** 主界面的 4 个标签：连接 / 图库 / 拍照 / 滤镜。 */
enum class MainTab(val label: String) {
    CONNECT("连接"), LIBRARY("图库"), CAPTURE("拍照"), FILTER("滤镜")
}
