/*
 * Turns a per-item key function into a key lookup by index over this list.
 */
package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.DownloadItem

class DownloadsItemsKey(private val key: (DownloadItem) -> Any, private val items: List<DownloadItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
