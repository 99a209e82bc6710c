/*
 * Turns a per-entry key function into an index-based key lookup over watch entries.
 */
package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.WatchEntry

internal class HistoryStripKey(
    private val key: (WatchEntry) -> Any, private val items: List<WatchEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
