package com.soldelor.ui

/**
 * 图库的类型筛选。
 */
enum class LibraryFilter { ALL, PHOTO, VIDEO, BURST }
