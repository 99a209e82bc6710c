package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.WatchEntry

/**
 * Every entry maps to null, so all entries share one content type.
 */
internal object HistoryStripDefaultContentType : (WatchEntry) -> Any? {
    override fun invoke(entry: WatchEntry): Any? = null
}
