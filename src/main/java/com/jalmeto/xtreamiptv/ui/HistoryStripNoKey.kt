package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.WatchEntry

/**
 * Every entry maps to null, so all entries get the same result.
 */
internal object HistoryStripNoKey : (WatchEntry) -> Any? {
    override fun invoke(entry: WatchEntry): Any? = null
}
