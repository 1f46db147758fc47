/*
 * Builds one photo cell of the library grid. A photo that covers a burst group goes to
 * BurstCoverCell; every other photo gathers its thumbnail, badge, rotation, selection and duration
 * from CameraViewModel and passes them, with its callbacks, to PhotoCell. The drag callbacks work
 * on MutableState held by the caller and on the one-slot marqueeLastIdxRef array. A drag calls
 * onDragStart, then onDragMove any number of times, then onDragEnd. Start and move both rerun
 * recomputeMarquee, and end resets every shared field.
 */
package com.soldelor.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// LibraryScreen 库网格中单张照片的 item：连拍组封面走 BurstCoverCell，其余走 PhotoCell
// （点击 / 长按 / 拖拽框选回调都在这里组装）。
class LibraryPhotoItem(
    private val coverToGroup: Map<Int, CameraViewModel.BurstGroup>,
    private val photo: PhotoCard,
    private val vm: CameraViewModel,
    private val marqueeHits: MutableSet<Int>,
    private val gridState: LazyGridState,
    private val handleIndex: HashMap<Int, Int>,
    private val marqueeLastIdxRef: IntArray,
    private val edgeNormalZonePx: Float,
    private val edgeFastZonePx: Float,
    private val gridOrigin: MutableState<Offset>,
    private val dragBase: MutableState<Set<Int>>,
    private val marqueeAnchor: MutableState<Offset?>,
    private val marqueeCur: MutableState<Offset>,
    private val marqueeAnchorIdx: MutableState<Int>,
    private val edgeDir: MutableState<Int>,
    private val edgeFast: MutableState<Boolean>,
    private val dragSelecting: MutableState<Boolean>,
) {
    /**
     * The scope parameter is never read; the cell is built only from the constructor fields and
     * vm.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // A hit in coverToGroup means this photo is the cover of a burst group. The return below
        // then skips everything after it, so a cover gets none of these click, drag or queue
        // callbacks.
        val burst = coverToGroup[photo.handle]
        if (burst != null) {
            // 连拍组封面格
            BurstCoverCell(photo, burst, vm)
            return
        }
        val thumb = vm.thumbnailByHandle[photo.handle]
        val badge = vm.photoBadge(photo.handle)
        val rot = vm.thumbRotation[photo.handle] ?: 0
        val noThumb = photo.handle in vm.noThumbHandles
        // For example, badge 排队中 becomes ⏸ 排队中, 已暂停 becomes ▶ 已暂停, and any other badge passes
        // through unchanged.
        val availLabel = if (badge == "排队中") {
            "⏸ 排队中"
        } else {
            if (badge == "已暂停") "▶ 已暂停"
            else badge
        }
        // 仅排队中 / 已暂停的格子提供移出传输队列的回调
        val onRemoveFromQueue: (() -> Unit)? = if (badge == "排队中" || badge == "已暂停") {
            { vm.removeFromTransferQueue(photo.handle) }
        } else null
        // This is null when the map holds no duration for this handle; PhotoCell gets it as is.
        val photoDur = vm.videoDurationMs[photo.handle]
        // isSelected and selMode are read once during composition, but onToggle reads
        // vm.selectionMode again at tap time.
        val isSelected = vm.selectedHandles.contains(photo.handle)
        val selMode = vm.selectionMode
        // onToggle：选择模式下切换选中，否则进入大图
        val onToggle: () -> Unit = {
            if (vm.selectionMode) vm.toggleSelect(photo.handle) else vm.openZoom(photo)
        }
        // onClick(Offset)：视频播放 / 已下载图直接回传 / 未下载先飞入动画再回传
        val onClick: (Offset) -> Unit = { pos: Offset ->
            if (photo.isVideo) {
                // A video only plays from this tap; it is never transferred.
                vm.playVideo(photo.handle)
            } else if (vm.isDownloadedPhoto(photo.handle)) {
                vm.transferOne(photo.handle)
            } else {
                // Only a photo that is not yet downloaded starts the fly animation, from the tap
                // point, before transferOne. A downloaded photo goes straight to transferOne.
                vm.triggerFlyAt(pos.x, pos.y)
                vm.transferOne(photo.handle)
            }
        }
        val onInvalidateThumb: (Int, String) -> Unit = { value: Int, head: String ->
            vm.invalidateThumb(photo.handle, value, head)
        }
        // onLongPress：selectFromLongPress(handle)
        val onLongPress: () -> Unit = {
            vm.selectFromLongPress(photo.handle)
        }
        // onDragStart(pos)：快照当前选中作为 base，起锚并重算框选
        val onDragStart: (Offset) -> Unit = { pos: Offset ->
            val p = pos - gridOrigin.value
            dragBase.value = vm.selectedHandles
            marqueeHits.clear()
            marqueeAnchor.value = p
            marqueeCur.value = p
            marqueeAnchorIdx.value = indexAtOffset(vm, gridState, handleIndex, marqueeAnchor, p)
            marqueeLastIdxRef[0] = marqueeAnchorIdx.value
            edgeDir.value = 0
            edgeFast.value = false
            recomputeMarquee(marqueeLastIdxRef, vm, marqueeAnchor, marqueeAnchorIdx, marqueeCur, gridState, handleIndex, dragBase)
        }
        // onDragMove(pos)：更新框选终点、边缘自动滚动方向，并重算框选
        val onDragMove: (Offset) -> Unit = { pos0: Offset ->
            val pos = pos0 - gridOrigin.value
            if (!dragSelecting.value) dragSelecting.value = true
            // 尚未起锚时以当前位置兜底起锚
            if (marqueeAnchor.value == null) {
                // Positions are relative to gridOrigin, as in onDragStart. Further down, with
                // edgeNormalZonePx 80, edgeFastZonePx 30 and a viewport 1000 high, y 50 gives
                // edgeDir -1, y 950 gives 1, and y 980 gives 1 with edgeFast.
                marqueeAnchor.value = pos
            }
            marqueeCur.value = pos
            // 边缘自动滚动：靠近视口上 / 下边缘时设置滚动方向，更靠近底边时加速
            val viewport = gridState.layoutInfo.viewportSize.height.toFloat()
            edgeDir.value = if (pos.y < edgeNormalZonePx) -1 else if (viewport > 0f && pos.y > viewport - edgeNormalZonePx) 1 else 0
            edgeFast.value = edgeDir.value == 1 && viewport > 0f && pos.y > viewport - edgeFastZonePx
            recomputeMarquee(marqueeLastIdxRef, vm, marqueeAnchor, marqueeAnchorIdx, marqueeCur, gridState, handleIndex, dragBase)
        }
        // onDragEnd()：结束框选，复位全部拖拽状态
        val onDragEnd: () -> Unit = {
            edgeDir.value = 0
            edgeFast.value = false
            dragSelecting.value = false
            marqueeAnchor.value = null
            marqueeAnchorIdx.value = -1
            marqueeLastIdxRef[0] = -1
            marqueeHits.clear()
            dragBase.value = emptySet()
        }
        // onPauseBadgeClick：toggleBadgePause(handle)，已下载的不再暂停
        val onPauseBadgeClick: () -> Unit = {
            if (badge != "已下载") vm.toggleBadgePause(photo.handle)
        }
        // Arguments are positional, and several callbacks share the type () -> Unit. The order
        // must match PhotoCell's parameter list, or the wrong callback is wired without a compile
        // error.
        PhotoCell(
            photo,
            thumb,
            rot,
            onToggle,
            onClick,
            noThumb,
            onInvalidateThumb,
            isSelected,
            selMode,
            onLongPress,
            onDragStart,
            onDragMove,
            onDragEnd,
            availLabel,
            onPauseBadgeClick,
            onRemoveFromQueue,
            photoDur
        )
    }
}
