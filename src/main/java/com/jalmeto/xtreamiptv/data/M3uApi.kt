package com.jalmeto.xtreamiptv.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** One channel of an M3U playlist. */
data class M3uEntry(val name: String, val logo: String?, val group: String?, val url: String)

/** Downloads and parses M3U playlists (#EXTINF lines, each followed by its stream URL). */
class M3uApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
) {
    suspend fun fetch(url: String?): List<M3uEntry> = withContext(Dispatchers.IO) {
        if (url.isNullOrBlank()) throw IllegalStateException("This profile has no playlist URL")
        val body = try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Playlist server returned HTTP ${response.code} - check the playlist URL")
                }
                response.body?.string().orEmpty()
            }
        } catch (e: java.io.IOException) {
            throw IllegalStateException("Couldn't download the playlist - check the URL and your connection")
        }
        if (body.isBlank()) throw IllegalStateException("The playlist is empty")
        parse(body).ifEmpty { throw IllegalStateException("The playlist holds no channels") }
    }

    private fun parse(text: String): List<M3uEntry> {
        val out = mutableListOf<M3uEntry>()
        var info: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.isEmpty() || line.startsWith("#") -> {}
                info != null -> {
                    val name = info.substringAfterLast(',', "").trim()
                    out.add(M3uEntry(name.ifEmpty { line }, attr(info, "tvg-logo"), attr(info, "group-title"), line))
                    info = null
                }
            }
        }
        return out
    }

    private fun attr(info: String, key: String): String? =
        Regex("$key=\"([^\"]*)\"").find(info)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
}
