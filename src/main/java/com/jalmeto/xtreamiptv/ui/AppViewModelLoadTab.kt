/*
 * Loads one tab's categories and items into the view model's state, taking each from the cached
 * fields when present and otherwise fetching from api and storing the result there. On success,
 * loadStatus reports the item count and whether it came from cache or how many seconds the load
 * took. On failure, the exception message goes to error and the status is cleared.
 */
package com.jalmeto.xtreamiptv.ui

import com.jalmeto.xtreamiptv.data.XtreamCredentials

suspend fun AppViewModel.loadTabItems(tab: Tab, credentials: XtreamCredentials) {
    val label = when (tab) {
        Tab.LIVE -> "channels"
        Tab.MOVIES -> "movies"
        Tab.SERIES -> "series"
        // Favorites fetch nothing and never set a status, so no label is needed.
        Tab.FAVORITES -> ""
    }
    val started = System.currentTimeMillis()
    // Starting below zero makes the first callback post a status, even at 0 bytes.
    var lastMb = -1L
    // Updates the status only when another whole megabyte has been downloaded
    val onProgress: (Long) -> Unit = { bytes ->
        val mb = bytes / 1_000_000
        if (mb != lastMb) {
            lastMb = mb
            loadStatus.value = "Downloading $label - $mb MB so far"
        }
    }
    var count = 0
    var fromCache = false
    try {
        when (tab) {
            Tab.LIVE -> {
                val cats = cachedCats[Tab.LIVE] ?: api.liveCategories(credentials).also { cachedCats[Tab.LIVE] = it }
                categories.value = cats
                // Checked before the fetch, because the fetch below fills cachedChannels.
                fromCache = cachedChannels != null
                val items = cachedChannels ?: api.liveStreams(credentials, null, onProgress).also { cachedChannels = it }
                channels.value = items
                count = items.size
            }
            Tab.MOVIES -> {
                val cats = cachedCats[Tab.MOVIES] ?: api.vodCategories(credentials).also { cachedCats[Tab.MOVIES] = it }
                categories.value = cats
                fromCache = cachedMovies != null
                val items = cachedMovies ?: api.movies(credentials, null, onProgress).also { cachedMovies = it }
                movies.value = items
                count = items.size
            }
            Tab.SERIES -> {
                val cats = cachedCats[Tab.SERIES] ?: api.seriesCategories(credentials).also { cachedCats[Tab.SERIES] = it }
                categories.value = cats
                fromCache = cachedSeries != null
                val items = cachedSeries ?: api.series(credentials, null, onProgress).also { cachedSeries = it }
                series.value = items
                count = items.size
            }
            Tab.FAVORITES -> {}
        }
        if (tab != Tab.FAVORITES) {
            loadStatus.value = if (fromCache) {
                "$count $label - from cache (Refresh for fresh data)"
            } else {
                "$count $label - loaded in ${(System.currentTimeMillis() - started) / 1000}s"
            }
        }
    } catch (e: Exception) {
        error.value = e.message
        loadStatus.value = null
    } finally {
        // Runs after both success and failure, so the loading flag never stays set.
        loading.value = false
    }
}
