/*
 * Decodes an image picked by Uri into a bitmap for a new style.
 */
package com.soldelor.ui

import android.net.Uri

/** 从相册/文件选的图片解码，生成新样式。 */
internal suspend fun CameraViewModel.createStyleFromUri(uri: Uri) {
    val bmp = StyleFromPhoto.decode(getApplication(), uri)
    finishNewStyle(bmp)
}
