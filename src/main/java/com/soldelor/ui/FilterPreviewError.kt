/*
 * Shows a preview failure in statusText, using the exception's class name when it has no message.
 */
package com.soldelor.ui

/** 胶片调色异常：告诉用户预览失败 */
internal class FilterPreviewError(
    private val viewModel: CameraViewModel,
    private val t: Throwable,
) : () -> Unit {
    override fun invoke() {
        viewModel.statusText = "预览失败：" + (t.message ?: t.javaClass.simpleName)
    }
}
