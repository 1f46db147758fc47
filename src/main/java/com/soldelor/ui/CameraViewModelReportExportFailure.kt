/*
 * Ends an export by clearing the busy flag and showing why it failed.
 */
package com.soldelor.ui

/** 导出 .cube 失败：关掉忙碌状态，提示失败原因。 */
internal suspend fun CameraViewModel.reportExportFailure(problem: Throwable) {
    styleBusy = false
    styleNote = "导出失败：" + (problem.message ?: problem.javaClass.simpleName)
}
