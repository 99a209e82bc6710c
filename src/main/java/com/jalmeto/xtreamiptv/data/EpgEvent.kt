package com.jalmeto.xtreamiptv.data

/** A single guide programme. [start]/[end] are epoch milliseconds. */
data class EpgEvent(
    val title: String,
    val start: Long,
    val end: Long,
    val description: String? = null,
) {
    /**
     * End is exclusive, so an event ending at t is not on and back-to-back events never both
     * match.
     */
    fun isOnAt(t: Long) = t in start until end
}
