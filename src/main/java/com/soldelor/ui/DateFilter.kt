/*
 * Enum of date-range filter choices, each carrying a display label.
 */
package com.soldelor.ui

/** 按拍摄日期分组的筛选条。 */
enum class DateFilter(val label: String) {
    ALL("全部日期"),
    TODAY("今天"),
    LAST7("近 7 天"),
    EARLIER("更早")
}
