/*
 * Renders one burst-group grid cell as a square, rounded tile that shows the cached thumbnail for
 * the photo's handle and runs a BurstGroupPhotoClick for that photo when tapped. The grid calls
 * invoke with an index into items, and the image comes from vm.thumbnailByHandle passed through
 * rememberThumbBitmap.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

internal class BurstGroupItemContent(
    private val items: List<PhotoCard>,
    private val vm: CameraViewModel
) {

    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, i: Int) {
        val p = items[i]
        val bmp = vm.thumbnailByHandle[p.handle]
        // Keyed on vm and p, so the same click object survives recomposition and is rebuilt only
        // when the photo or view model changes.
        val onClick = remember(vm, p) { BurstGroupPhotoClick(vm, p) }
        Box(
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(5.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            // With no cached thumbnail, or a null result from rememberThumbBitmap, the tile stays
            // an empty surface-coloured square with no placeholder.
            bmp?.let { bs ->
                rememberThumbBitmap(
                    p.handle,
                    bs,
                    THUMB_EDGE,
                    "burstg"
                )?.let {
                    Image(
                        bitmap = it,
                        contentDescription = p.filename,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
