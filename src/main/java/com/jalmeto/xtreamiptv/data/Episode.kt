/*
 * Plain immutable record of one episode: id, title, container extension and season.
 */
package com.jalmeto.xtreamiptv.data

data class Episode(val id: String, val title: String, val containerExt: String, val season: Int)
