package com.jalmeto.xtreamiptv.ui

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so no item supplies its own key.
 */
object DownloadsItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
