/*
 * Draws one tile of a watch history strip: a cropped thumbnail with a remove button in its corner,
 * the title, and a progress bar for unfinished entries. Tapping the tile calls playFromHistory,
 * and the corner button calls removeHistory for the same entry.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalmeto.xtreamiptv.data.WatchEntry

internal class HistoryStripItem(
    private val items: List<WatchEntry>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // The fixed 132 dp width gives every tile the same width whatever the title length. The
        // click covers the whole column.
        Column(Modifier.width(132.dp).clickable { vm.playFromHistory(entry) }) {
            Box(contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = entry.image, contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(76.dp),
                )
                // Aligned to the top end of the image box. The half-transparent black circle gives
                // the icon its own backdrop over any thumbnail.
                IconButton(
                    onClick = { vm.removeHistory(entry) },
                    modifier = Modifier
                        .align(Alignment.TopEnd).padding(2.dp)
                        .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                        .size(28.dp),
                ) {
                    historyRemoveIcon()
                }
            }
            Text(entry.title, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            // Checking that the duration is positive keeps the division below from dividing by
            // zero or a negative duration.
            if (entry.inProgress && entry.durationMs > 0) {
                // The fraction is clamped to 0..1. For example, position 90000 of duration 60000
                // gives 1.5, which is drawn as a full bar.
                LinearProgressIndicator(
                    progress = { (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
