/*
 * Turns a per-item content-type function into a lookup by index over this list.
 */
package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.DownloadItem

class DownloadsItemsContentType(private val contentType: (DownloadItem) -> Any?, private val items: List<DownloadItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
