/*
 * Renders one row of the downloads list from an item and the shared progress map. The row finds
 * its progress entry under the key vm.dlKey builds from the item's kind and id. A present entry
 * means a download is running, and that decides both the status text and the buttons before the
 * item's done flag and byte counts are checked.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalmeto.xtreamiptv.data.DownloadItem

/**
 * items is indexed directly, so invoke needs an index within its bounds; reading progress.value
 * inside the composable makes the row recompose when the map changes.
 */
class DownloadsItemContent(private val items: List<DownloadItem>, private val vm: AppViewModel, private val progress: State<Map<String, Int>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Progress in percent while a download runs; negative when the size is unknown
        val p = progress.value.get(vm.dlKey(item.kind, item.id))
        ListItem(
            headlineContent = {
                DownloadHeadline(item)
            },
            supportingContent = {
                val text = when {
                    // Branches run top to bottom, so a progress entry outranks done: a finished
                    // item that is being fetched again shows progress.
                    p != null && p >= 0 -> "Downloading - $p%"
                    p != null -> "Downloading..."
                    // Integer division by 1000000 truncates; for example 2500000 shows as 2 MB.
                    item.done -> "Offline - ${item.downloaded / 1000000} MB"
                    item.total > 0 -> "Partial - ${item.downloaded / 1000000} MB of ${item.total / 1000000} MB"
                    item.downloaded > 0 -> "Partial - ${item.downloaded / 1000000} MB"
                    else -> "Not downloaded"
                }
                Text(text)
            },
            leadingContent = {
                val img = item.image
                if (img != null) AsyncImage(img, null, Modifier.size(48.dp))
            },
            trailingContent = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Same split as the status text: while a download runs, only cancel is
                    // offered.
                    if (p != null) {
                        TextButton(onClick = { vm.cancelDownload(item) }) {
                            cancelLabel()
                        }
                    } else if (item.done) {
                        TextButton(onClick = { vm.playDownload(item) }) {
                            playLabel()
                        }
                        TextButton(onClick = { vm.deleteDownload(item) }) {
                            deleteLabel()
                        }
                    } else {
                        // Any item neither running nor done, even one with nothing downloaded,
                        // offers resume and delete.
                        TextButton(onClick = { vm.resumeDownload(item) }) {
                            resumeLabel()
                        }
                        TextButton(onClick = { vm.deleteDownload(item) }) {
                            deleteLabelNotDone()
                        }
                    }
                }
            },
        )
        HorizontalDivider()
    }
}
