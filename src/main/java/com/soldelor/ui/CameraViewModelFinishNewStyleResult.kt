/*
 * Adds the new style, stably re-sorts so favourites come first, and selects it. It then clears the
 * busy flag and shows black/mid/white brightness and chroma as whole numbers, also copied into the
 * status text.
 */
package com.soldelor.ui

/** 新风格生成好：加入列表（收藏的排前面）、选中它，并报告亮度与彩度。 */
internal suspend fun CameraViewModel.finishNewStyleResult(built: CustomStyle, prof: StyleFromPhoto.Profile) {
    customStyles = (customStyles + built).sortedWith(compareByDescending(CustomStyle::favorite))
    chooseCustomStyle(built.id)
    styleBusy = false
    styleNote = "已生成「${built.name}」· 亮度 ${prof.black.toInt()}/${prof.mid.toInt()}/${prof.white.toInt()} · 彩度 ${prof.chroma.toInt()}"
    statusText = styleNote
}
