/*
 * Reads a user-picked file into the view model's np3 fields from viewModelScope. Bytes are read on
 * IO; ZIP archives go to importZipIntoApp, and anything else goes through Np3Record.build and
 * Np3.parse on Default. np3Busy is set first and cleared in finally on every exit, including early
 * returns and exceptions.
 */
package com.soldelor.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.soldelor.color.Np3
import com.soldelor.color.Np3Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CameraViewModel.loadNp3FromUri(uri: Uri) {
    viewModelScope.launch {
        np3Busy = true
        np3Status = "正在读取 NP3…"
        try {
            val bytes = withContext(Dispatchers.IO) {
                getApplication<android.app.Application>()
                    .contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            // A null stream from the resolver ends the load here, and finally still clears
            // np3Busy.
            if (bytes == null) { np3Status = "读不到这个文件"; return@launch }

            // ZIP 包：整包导入应用
            if (isZip(bytes)) { importZipIntoApp(bytes); return@launch }

            // 解码放到 Default
            val built = withContext(Dispatchers.Default) { Np3Record.build(bytes) }
            // 控制参数：解析失败按 null 处理
            val parsed = withContext(Dispatchers.Default) {
                runCatching { Np3.parse(bytes) }.getOrNull()
            }
            // Only a build failure rejects the file; a parse failure still loads the record, with
            // np3Control left null.
            if (built == null) {                      // 非法文件：相关状态全部清空
                np3Record = null; np3Control = null; np3Name = null
                np3Status = "这不是合法的 NP3 文件（缺少 NCP 标识或名称）"; return@launch
            }

            np3Record = built.record
            np3Control = parsed
            np3Name = built.name
            np3HasParameters = built.hasParameters
            np3Status = when {
                parsed == null ->
                    "已载入「${built.name}」：精简款（无完整参数区）——可写相机，手机端不能套用"
                built.hasParameters ->
                    "已载入「${built.name}」：${built.record.size} 字节（含参数与 257 点曲线）"
                else ->
                    "已载入「${built.name}」：只有名称（没有曲线块）"
            }
            log("NP3 → 相机记录：${built.name}，${built.record.size} 字节，含参数=${built.hasParameters}")
        } catch (e: Throwable) {
            np3Status = "读取失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            np3Busy = false
        }
    }
}
