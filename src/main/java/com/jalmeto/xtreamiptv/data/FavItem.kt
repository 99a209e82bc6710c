/*
 * Describes a saved favorite for a live channel, movie or series, and converts between it and
 * those catalog types. The companion factories set the type tag, and the to methods rebuild a
 * catalog object with unstored fields left null.
 */
package com.jalmeto.xtreamiptv.data

data class FavItem(
    val type: String,          // LIVE | MOVIE | SERIES
    val id: Int,
    val name: String,
    val icon: String?,
    val containerExt: String?,
    val url: String? = null,   // direct stream URL for playlist-type (M3U) channels
    val list: String? = null,  // which named list this belongs to; null ⇒ default "Favorites"
) {
    /**
     * Type and id together form the identity, so a live channel and a movie sharing id 5 get the
     * distinct keys live:5 and movie:5.
     */
    fun key(): String = "$type:$id"
    /**
     * A null, empty or whitespace-only name falls back to the default list.
     */
    fun listName(): String = list?.takeIf { it.isNotBlank() } ?: DEFAULT_LIST

    fun toLiveChannel() = LiveChannel(id, name, icon, null, null)
    /**
     * A missing extension defaults to mp4.
     */
    fun toMovie() = Movie(id, name, icon, null, containerExt ?: "mp4", null)
    fun toSeriesItem() = SeriesItem(id, name, icon, null, null, null)

    companion object {
        const val LIVE = "live"
        const val MOVIE = "movie"
        const val SERIES = "series"
        const val DEFAULT_LIST = "Favorites"

        fun of(ch: LiveChannel) = FavItem(LIVE, ch.id, ch.name, ch.icon, null)
        fun ofM3u(ch: LiveChannel, url: String?) = FavItem(LIVE, ch.id, ch.name, ch.icon, null, url)
        fun of(m: Movie) = FavItem(MOVIE, m.id, m.name, m.icon, m.containerExt)
        fun of(s: SeriesItem) = FavItem(SERIES, s.id, s.name, s.cover, null)
    }
}
