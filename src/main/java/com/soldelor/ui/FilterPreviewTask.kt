/*
 * Suspending job that turns a base bitmap into a preview. It first picks one base look: a manual
 * recipe, an XMP recipe, a 3D LUT or a built-in filter. It then runs grade, smoothing, shaping,
 * spot healing, portrait retouch, makeup, quality and film texture, in that order. Each step
 * returns either its input or a new bitmap; when it returns a new bitmap, the previous
 * intermediate is recycled unless it is the base. The final bitmap and the face go to
 * FilterPreviewApply on Dispatchers.Main, and any non-cancellation error goes to
 * FilterPreviewError there.
 */
package com.soldelor.ui

import android.graphics.Bitmap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 滤镜预览管线：在基准图上依次套用滤镜、调色、磨皮、美型、去点、人像精修、美妆、
 * 画质与胶片质感，结果切回主线程更新预览；失败时在主线程更新状态文本。
 */
internal class FilterPreviewTask(
    private val base: Bitmap,
    private val viewModel: CameraViewModel,
    private val manual: Boolean,
    private val manualRecipe: Recipe?,
    private val strength: Float,
    private val byXmp: Boolean,
    private val xmpRecipe: Recipe?,
    private val byLut: Boolean,
    private val rawStrength: Float,
    private val lut: Lut3D?,
    private val kind: FilterKind,
    private val skinSmooth: Float,
    private val spots: List<FloatArray>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val srcId = System.identityHashCode(base)
            // The face region is found once, keyed by the base's identity hash, and passed to
            // every step. A null face does not stop the later steps from running.
            val face: FaceRegion? = viewModel.faceRegionOf(base, srcId)

            // 每级产生新 bitmap 时释放上一级中间结果（基准图不释放）
            var current: Bitmap = when {
                // Only the first true branch applies, so manual wins over XMP, XMP over LUT and
                // LUT over the built-in filter. The !! needs the matching recipe or LUT to be
                // present whenever its flag is set.
                manual -> applyRecipe(base, manualRecipe!!, strength, face)
                byXmp -> applyRecipe(base, xmpRecipe!!, strength, face)
                // The LUT and filter branches are gated on rawStrength but applied with strength. With no
                // recipe and rawStrength at 0, current stays the base and no copy is made.
                byLut && rawStrength > 0f -> applyLut3D(base, lut!!, strength, face)
                kind != FilterKind.NONE && !(rawStrength <= 0f) -> applyFilter(base, kind, strength, face)
                else -> base
            }

            // 塔尖：调色 → 磨皮 → 美型
            run {
                if (viewModel.hasGrade()) {
                    val p = viewModel.gradeParams()
                    val g = applyGrade(current, face, p)
                    if (g !== current) {
                        // Recycling the replaced intermediate keeps at most one extra bitmap
                        // alive. The base is never recycled because FilterPreviewApply still
                        // compares against it.
                        if (current !== base) current.recycle()
                        current = g
                    }
                }
                // A smoothing value of zero or less skips the call.
                if (skinSmooth > 0f) {
                    val s = smoothSkinBitmap(current, skinSmooth, face)
                    if (s !== current) {
                        if (current !== base) current.recycle()
                        current = s
                    }
                }
                if (viewModel.hasShape()) {
                    val s = warpPortrait(current, face, viewModel.shapeParams())
                    if (s !== current) {
                        if (current !== base) current.recycle()
                        current = s
                    }
                }
                // 去点痕：在美型后补最后的人像瑕疵
                if (spots.isNotEmpty()) {
                    val s = healSpots(current, spots)
                    if (s !== current) {
                        if (current !== base) current.recycle()
                        current = s
                    }
                }
            }
            // 人像精修（提亮/肤质/眼睛/牙齿/黑眼圈/油光）
            run {
                // Retouch and makeup run with no has-check, and the identity test keeps current
                // whenever they return it.
                val s = retouchPortrait(
                    current, face,
                    viewModel.portraitBrighten, viewModel.portraitSkin,
                    viewModel.portraitEyes, viewModel.portraitTeeth,
                    viewModel.portraitDarkCircle, viewModel.portraitOil,
                )
                if (s !== current) {
                    if (current !== base) current.recycle()
                    current = s
                }
            }
            // 美妆：在人像精修之上叠加
            run {
                val s = applyMakeup(
                    current, face,
                    viewModel.portraitLip, MakeupPalette.LIP[viewModel.portraitLipColor],
                    viewModel.portraitBlush, MakeupPalette.BLUSH[viewModel.portraitBlushColor],
                    viewModel.portraitBrow, MakeupPalette.BROW[viewModel.portraitBrowColor],
                    viewModel.portraitShadow, MakeupPalette.SHADOW[viewModel.portraitShadowColor],
                    viewModel.portraitContour, viewModel.portraitAegyo,
                    viewModel.portraitLash, viewModel.portraitEyeliner,
                )
                if (s !== current) {
                    if (current !== base) current.recycle()
                    current = s
                }
            }
            // 画质增强（去噪/锐化/清晰度/暗角/高光/阴影）
            run {
                // Skipped unless hasQuality() is true, so no QualityParams is built otherwise.
                if (viewModel.hasQuality()) {
                    val q = QualityParams(
                        viewModel.portraitDenoise, viewModel.portraitSharpen,
                        viewModel.portraitClarity, viewModel.portraitVignette,
                        viewModel.portraitHighlight, viewModel.portraitShadows,
                    )
                    val r = applyQuality(current, q)
                    if (r !== current) {
                        if (current !== base) current.recycle()
                        current = r
                    }
                }
            }
            // 胶片质感（颗粒/Halation 光晕/柔化）：末级套上。
            run {
                // Film texture runs last, so grain, halation and softening sit on top of every
                // earlier step.
                val f = applyFilmTexture(current, viewModel.filmGrain, viewModel.filmHalation, viewModel.filmSoft)
                if (f !== current) {
                    if (current !== base) current.recycle()
                    current = f
                }
            }

            // This is the one bitmap left unrecycled: either the base or the last step's output.
            val result = current
            val apply = FilterPreviewApply(viewModel, base, result, face)
            // Switching to Dispatchers.Main keeps the view-model writes on the main thread.
            withContext(Dispatchers.Main) { apply() }
        } catch (e: CancellationException) {
            // 协程取消是合法流程，重新抛出交协程自身管理
            throw e
        } catch (e: Throwable) {
            // Any other failure, such as a !! on a missing recipe or LUT, is reported through
            // FilterPreviewError on Main.
            val err = FilterPreviewError(viewModel, e)
            withContext(Dispatchers.Main) { err() }
        }
    }
}
