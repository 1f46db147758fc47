/*
 * Fixed set of filter categories, each with a display label.
 */
package com.soldelor.ui

/**
 * 滤镜分类及其显示标签。
 */
enum class FilterCat(val label: String) {
    ALL("全部"),
    MY("我的"),
    DAILY("日常"),
    PORTRAIT("人像"),
    LANDSCAPE("风景"),
    FILM("胶片"),
    FOOD("美食"),
}
