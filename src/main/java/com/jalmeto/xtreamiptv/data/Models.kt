package com.jalmeto.xtreamiptv.data

import java.util.UUID

/** Login details of one Xtream panel. */
data class XtreamCredentials(val server: String, val username: String, val password: String) {
    /** The server as scheme://host[:port], without path or trailing slash. */
    fun base(): String {
        val s = server.trim().trimEnd('/')
        val scheme = s.substringBefore("://", "http")
        val host = s.substringAfter("://").substringBefore('/')
        return "$scheme://$host"
    }

    fun isValid() = server.trim().startsWith("http") && username.isNotBlank() && password.isNotBlank()
}

data class AuthInfo(
    val username: String,
    val status: String,
    val expDate: String?,
    val maxConnections: String?,
    val message: String?,
)

data class Category(val id: String, val name: String)

data class LiveChannel(
    val id: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val epgChannelId: String?,
    val tvArchive: Int = 0,
    val tvArchiveDuration: Int = 0,
)

data class Movie(
    val id: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val containerExt: String,
    val rating: String?,
    val added: Long = 0,
)

/** A profile: an Xtream login ("xtream") or an M3U playlist ("m3u"). */
data class Account(
    val id: String,
    val name: String,
    val type: String,
    val server: String?,
    val username: String?,
    val password: String?,
    val m3uUrl: String? = null,
) {
    fun xtream() = XtreamCredentials(server.orEmpty(), username.orEmpty(), password.orEmpty())

    companion object {
        fun newId(): String = UUID.randomUUID().toString()
    }
}

/** One watched item with its resume point. */
data class WatchEntry(
    val accountId: String,
    val kind: String,
    val id: Int,
    val seriesId: Int,
    val title: String,
    val image: String?,
    val ext: String,
    val directUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
) {
    /** Some position saved (past 5 s) and not essentially finished (short of 95% of the duration). */
    val inProgress: Boolean
        get() = positionMs > 5_000 && (durationMs <= 0 || positionMs < durationMs * 95 / 100)
}

/** A movie or episode saved for offline play; [downloaded] and [total] are bytes. */
data class DownloadItem(
    val accountId: String,
    val kind: String,
    val id: Int,
    val seriesId: Int,
    val title: String,
    val image: String?,
    val fileName: String,
    val downloaded: Long = 0,
    val total: Long = 0,
    val done: Boolean = false,
)
