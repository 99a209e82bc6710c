/*
 * Holds one series listing entry; lastModified is 0 unless the caller supplies it.
 */
package com.jalmeto.xtreamiptv.data

data class SeriesItem(
    val id: Int,
    val name: String,
    val cover: String?,
    val categoryId: String?,
    val rating: String?,
    val plot: String?,
    val lastModified: Long = 0,
)
