/*
 * Describes one item to play; every field except url and title has a default.
 */
package com.jalmeto.xtreamiptv.ui

data class PlayRequest(
    val url: String,
    val title: String,
    val kind: String = "",
    val itemId: Int = 0,
    val seriesId: Int = 0,
    val image: String? = null,
    val ext: String = "",
    val directUrl: String = "",
    val resumeStartMs: Long = 0L,
)
