/*
 * Loads a built-in LUT, then on the main thread makes it the only active 3D LUT, clearing any
 * custom style, recipe, basic filter and saved path, and previews it when a base photo exists.
 */
package com.soldelor.ui

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取并解析内置 LUT，再回主线程更新状态。
 */
internal suspend fun CameraViewModel.chooseBuiltinLut(app: Application, lut: BuiltinLut) {
    val parsed = BuiltinLuts.load(app, lut)
    withContext(Dispatchers.Main) {
        // On a null load nothing else changes, so the previous selection stays active.
        if (parsed == null) {
            statusText = "读不到内置 LUT：${lut.name}"
            return@withContext
        }
        builtinLutId = lut.id
        customStyleId = null
        customLut = parsed
        customRecipe = null
        customLutName = lutLabel(lut)
        customLutSize = parsed.size
        useLut3D = true
        filterKind = FilterKind.NONE
        filterSavedPath = null
        if (filterBaseBmp == null) {
            statusText = "已选「${lutLabel(lut)}」，先点右上角【选照片】再看效果"
        } else {
            statusText = "预览：${lutLabel(lut)}（未保存）"
            rebuildFilterPreview()
        }
    }
}
