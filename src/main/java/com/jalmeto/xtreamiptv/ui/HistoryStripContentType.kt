/*
 * Adapts a per-entry content type function into an index-based lookup over watch entries.
 */
package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.WatchEntry

internal class HistoryStripContentType(
    private val contentType: (WatchEntry) -> Any?, private val items: List<WatchEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
