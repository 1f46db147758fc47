/*
 * Handles uncaught errors from loading the bundled presets: it logs the stack trace, overwrites
 * crash.txt in the app files directory, and shows the error message as status text.
 */
package com.soldelor.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class BundledPresetExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: CameraViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model.log("内置预设加载异常：${exception.stackTraceToString()}")
        // runCatching swallows any failure to write the file, so that write never throws out of
        // the handler.
        runCatching {
            File(model.getApplication<Application>().filesDir, "crash.txt").writeText(
                "内置预设加载异常 v2.60.4 (569)\n${exception.stackTraceToString()}"
            )
        }
        // The status is set inside a new viewModelScope coroutine, not directly in the handler.
        model.viewModelScope.launch {
            model.statusText = "内置预设加载出错：${exception.message ?: exception.javaClass.simpleName}"
        }
    }
}
