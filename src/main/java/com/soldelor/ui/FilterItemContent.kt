/*
 * Draws one square tile of the filter photo picker grid, showing the photo's thumbnail or a
 * neighbour's. It shows a ↻ glyph when no image can be drawn and adds a tinted overlay when the
 * photo matches vm.filterPhoto. Tapping runs FilterPhotoClick, which opens the filter for that
 * photo and sets pickerOpen to false.
 */
package com.soldelor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

internal class FilterItemContent(
    private val items: List<PhotoCard>,
    private val vm: CameraViewModel,
    private val pickerOpen: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, i: Int) {
        val p = items[i]
        // Example: handle 10 with no entry of its own and not in noThumbHandles uses handle 9's
        // thumbnail, or else handle 11's; if 10 is in noThumbHandles, bmp is null.
        val noThumb = p.handle in vm.noThumbHandles
        // Borrow a neighbouring handle's thumbnail unless this one is known to have none
        val bmp = vm.thumbnailByHandle[p.handle]
            ?: (if (!noThumb) vm.thumbnailByHandle[p.handle - 1] ?: vm.thumbnailByHandle[p.handle + 1] else null)
        val photo = vm.filterPhoto
        // True only when a filter photo is set and it has this card's handle.
        val sel = photo != null && photo.handle == p.handle
        val onClick = remember(vm, p) { FilterPhotoClick(vm, p, pickerOpen) }
        Box(
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // When this returns null, the ↻ text is drawn in place of the image.
            rememberThumbBitmap(
                p.handle,
                bmp,
                THUMB_EDGE,
                "grid"
            )?.let {
                Image(
                    bitmap = it,
                    contentDescription = p.filename,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } ?: Text("↻", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Drawn after the image, so the translucent primary overlay sits on top of it.
            if (sel) Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f))
            )
        }
    }
}
