package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.DownloadItem
import kotlin.jvm.internal.Lambda

class DownloadsItemsContentType(private val contentType: Function1<Any, Any?>, private val items: List<DownloadItem>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Content type of the item at index, which must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
