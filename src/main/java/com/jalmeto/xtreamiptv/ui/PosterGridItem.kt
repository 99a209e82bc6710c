/*
 * Draws one poster cell for a lazy grid from a single PosterEntry that holds all of its data and
 * callbacks. The cell shows an image with a round favorite toggle over its top-right corner, then
 * the title, an optional rating line and an optional download button. Tapping the column calls
 * entry.onClick, while the two buttons call their own callbacks.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The body uses no member of LazyGridItemScope, but the receiver limits calls to grid item
 * content.
 */
@Composable
fun LazyGridItemScope.PosterGridItem(
    entry: PosterEntry
) {
    Column(
        modifier = Modifier.clickable { entry.onClick() }
    ) {
        Box {
            // Crop scales the image to fill the full width at 170dp high and cuts off whatever
            // overflows.
            AsyncImage(
                model = entry.image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(170.dp),
                contentScale = ContentScale.Crop
            )
            // Padding comes before background, so the translucent 36dp circle sits 4dp in from the
            // image's corner.
            IconButton(
                onClick = entry.onToggleFav,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                    .size(36.dp)
            ) {
                PosterFavoriteButtonContent(entry)
            }
        }
        Text(
            text = entry.title,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
        if (entry.rating != null) {
            Text(
                text = "Rating: ${entry.rating}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The button depends on downloadLabel, not onDownload, so with a null onDownload the click
        // does nothing.
        if (entry.downloadLabel != null) {
            TextButton(
                onClick = { entry.onDownload?.invoke() },
                contentPadding = PaddingValues(0.dp)
            ) {
                DownloadButtonContent(entry)
            }
        }
    }
}
