package com.jalmeto.xtreamiptv.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object DownloadsItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
