package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.DownloadItem
import kotlin.jvm.internal.Lambda

class DownloadsItemsKey(private val key: Function1<Any, Any?>, private val items: List<DownloadItem>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Keys the item at index, which must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
