/*
 * Holds one programme reminder; startMs is when its alarm fires.
 */
package com.jalmeto.xtreamiptv.data

data class Reminder(
    val id: String,
    val accountId: String,
    val channelId: Int,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val endMs: Long,
)
