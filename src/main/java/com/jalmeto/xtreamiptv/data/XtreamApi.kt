package com.jalmeto.xtreamiptv.data

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Client for the Xtream Codes `player_api.php` endpoints. */
class XtreamApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
) {

    /** Runs a player_api.php action and returns the parsed JSON body. */
    private suspend fun getJson(
        credentials: XtreamCredentials,
        action: Map<String, String> = emptyMap()
    ): JsonElement = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(requestUrl(credentials, action))
            .header("User-Agent", "ELabsIPTVPlayer/1.3")
            .build()
        // use closes the response, and with it the connection, even when an exception is thrown
        // inside.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Server returned HTTP ${response.code} - check the server URL")
            }
            // The whole body is held in memory as one string. That is why the large listing calls
            // go through fetchRows instead.
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) {
                throw IllegalStateException("The server returned an empty response - check the server URL")
            }
            runCatching { JsonParser.parseString(body) }.getOrNull()
                ?: throw IllegalStateException("The server didn't respond properly - check the server URL")
        }
    }

    private fun requestUrl(credentials: XtreamCredentials, action: Map<String, String>): String {
        val builder = StringBuilder()
        builder.append(credentials.base())
        builder.append("/player_api.php?username=")
        builder.append(URLEncoder.encode(credentials.username, "UTF-8"))
        builder.append("&password=")
        builder.append(URLEncoder.encode(credentials.password, "UTF-8"))
        // Parameters follow the map's iteration order. mutableMapOf and mapOf keep insertion
        // order, so action always comes first.
        for ((k, v) in action) {
            builder.append("&")
            builder.append(k)
            builder.append("=")
            builder.append(v)
        }
        return builder.toString()
    }

    /**
     * Runs a player_api.php action and returns its top-level JSON array as a list of flat
     * string-keyed rows, streaming and parsing it one element at a time ([fetchRows]). If the
     * streamed read fails for any reason other than an HTTP status error, the buffered
     * (getJson) path is used instead.
     *
     * @param onProgress called with the running byte count while the body is downloaded (optional).
     */
    private suspend fun rows(
        credentials: XtreamCredentials,
        action: Map<String, String>,
        onProgress: ((Long) -> Unit)? = null
    ): List<Map<String, String?>> {
        // A failed streamed read (malformed JSON, an empty body, a dropped connection) costs a
        // second full request through getJson. Any rows already parsed are discarded.
        return try {
            withContext(Dispatchers.IO) { fetchRows(credentials, action, onProgress) }
        } catch (e: Exception) {
            // HTTP status errors propagate to the caller.
            if (e.message?.startsWith("Server returned HTTP") == true) throw e
            // Anything else falls back to the buffered parser.
            val arr = arr(getJson(credentials, action)) ?: return emptyList()
            // Each element becomes one row. A non-object element becomes an empty map here,
            // whereas fetchRows skips it.
            arr.map { toRow(it) }
        }
    }

    /**
     * Core of [rows]: fetches the response and maps it off a [JsonReader] as a series of flat
     * string-keyed rows.
     *  - a JSON string stays as-is, a number becomes the text it was written as (`"4.0"` stays
     *    `"4.0"`), `true`/`false` become `"true"`/`"false"`, and `null` becomes null;
     *  - nested objects/arrays are skipped whole;
     *  - only the outer array is streamed; anything other than an array maps to zero rows.
     */
    private fun fetchRows(
        credentials: XtreamCredentials,
        action: Map<String, String>,
        onProgress: ((Long) -> Unit)?
    ): List<Map<String, String?>> {
        val request = Request.Builder()
            .url(requestUrl(credentials, action))
            .header("User-Agent", "ELabsIPTVPlayer/1.3")
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Server returned HTTP ${response.code} - check the server URL")
            }
            val source = response.body?.byteStream()
                ?: throw IllegalStateException("The server returned an empty response - check the server URL")
            // Count bytes read so a progress UI can show downloaded size.
            val byteStream = if (onProgress != null) CountingStream(source, onProgress) else source

            val reader = JsonReader(InputStreamReader(byteStream, Charsets.UTF_8))
            reader.isLenient = true // accept non-strict JSON
            val out = mutableListOf<Map<String, String?>>()
            // On an empty body, peek() throws an end-of-input error, so rows falls back to
            // getJson, which reports the empty response.
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Keep only object elements.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                    val row = HashMap<String, String?>()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val key = reader.nextName()
                        when (reader.peek()) {
                            // nextString on a NUMBER returns the literal text, not a reparsed
                            // double. So 4.0 stays "4.0" and 1e3 stays "1e3".
                            JsonToken.STRING, JsonToken.NUMBER -> row[key] = reader.nextString()
                            JsonToken.BOOLEAN -> row[key] = reader.nextBoolean().toString()
                            JsonToken.NULL -> { reader.nextNull(); row[key] = null }
                            else -> reader.skipValue() // nested object/array
                        }
                    }
                    // The object's closing brace must be consumed before hasNext() can see the
                    // next array element.
                    reader.endObject()
                    out.add(row)
                }
                reader.endArray()
            }
            // Anything other than an array (e.g. an error object) maps to zero items.
            out
        }
    }

    private fun toRow(element: JsonElement): Map<String, String?> {
        val obj = obj(element) ?: return emptyMap()
        val row = HashMap<String, String?>()
        for ((k, v) in obj.entrySet()) {
            // A value that cannot be read as a single string becomes null instead of failing the
            // whole row.
            row[k] = if (v.isJsonNull) null else runCatching { v.asString }.getOrNull()
        }
        return row
    }

    // ---- Row accessors ----

    /** The value for [key], or null if it is missing or blank. */
    private fun Map<String, String?>.mapString(key: String): String? =
        this[key]?.takeIf { it.isNotBlank() }

    /** The integer value for [key], or 0 if it is missing or not numeric. */
    private fun Map<String, String?>.mapInt(key: String): Int = this[key]?.toIntOrNull() ?: 0

    // ---- Element accessors used when reading JSON objects (classic buffered shape) ----

    private fun obj(element: JsonElement?): JsonObject? = element?.takeIf { it.isJsonObject }?.asJsonObject
    private fun arr(element: JsonElement?): JsonArray? = element?.takeIf { it.isJsonArray }?.asJsonArray
    private fun JsonElement?.str(key: String): String? = obj(this)?.get(key)?.let {
        if (it.isJsonNull) null else runCatching { it.asString }.getOrNull()
    }
    private fun JsonElement?.int(key: String): Int = obj(this)?.get(key)?.let {
        // Accepts both 5 and "5". Anything unreadable, or a missing key, yields 0.
        runCatching { it.asInt }.getOrNull() ?: runCatching { it.asString.toInt() }.getOrNull() ?: 0
    } ?: 0

    // ---- Account ----

    /** Returns account details on login, or throws with a readable message on failure. */
    suspend fun authenticate(c: XtreamCredentials): AuthInfo {
        val json = getJson(c)
        val info = obj(json)?.get("user_info")
            ?: throw IllegalStateException("Login failed - the server didn't accept those details. Check the server URL, username and password.")
        // Where the server supplies a message, it replaces the default text in both failure
        // exceptions below.
        val serverMessage = info.str("message")?.takeIf { it.isNotBlank() }
        // Compared as text, so only "1" or the number 1 passes. "true" or 1.0 would fail.
        if (info.str("auth") != "1") {
            throw IllegalStateException(
                serverMessage ?: "Login failed - wrong username or password. Check your details and try again."
            )
        }
        val status = info.str("status")
        // A missing status is accepted. Any present status other than "Active", in any letter
        // case, is rejected.
        if (status != null && !status.equals("Active", true)) {
            throw IllegalStateException(
                serverMessage ?: "Login failed - this account's status is \"$status\"."
            )
        }
        return AuthInfo(
            username = info.str("username") ?: c.username,
            status = status ?: "Unknown",
            expDate = info.str("exp_date"),
            maxConnections = info.str("max_connections"),
            message = info.str("message")
        )
    }

    // ---- Categories / streams ----

    private fun Map<String, String?>.toCategory(): Category? =
        mapString("category_id")?.let { Category(it, mapString("category_name") ?: "Untitled") }

    /**
     * A row without a non-blank category_id is dropped.
     */
    private fun List<Map<String, String?>>.categories() = mapNotNull { it.toCategory() }

    suspend fun liveCategories(c: XtreamCredentials) = rows(c, mapOf("action" to "get_live_categories")).categories()
    suspend fun vodCategories(c: XtreamCredentials) = rows(c, mapOf("action" to "get_vod_categories")).categories()
    suspend fun seriesCategories(c: XtreamCredentials) = rows(c, mapOf("action" to "get_series_categories")).categories()

    /** @param onProgress called with running downloaded bytes while fetching the body. */
    suspend fun liveStreams(c: XtreamCredentials, categoryId: String? = null, onProgress: ((Long) -> Unit)? = null): List<LiveChannel> {
        val action = mutableMapOf("action" to "get_live_streams")
        // With no category, the server is asked for every stream in one response.
        if (categoryId != null) action["category_id"] = categoryId
        return rows(c, action, onProgress).map { m ->
            LiveChannel(
                id = m.mapInt("stream_id"),
                name = m.mapString("name") ?: "Untitled",
                icon = m.mapString("stream_icon"),
                categoryId = m.mapString("category_id"),
                epgChannelId = m.mapString("epg_channel_id"),
                tvArchive = m.mapInt("tv_archive"),
                tvArchiveDuration = m.mapInt("tv_archive_duration")
            )
        }
    }

    /** @param onProgress called with running downloaded bytes while fetching the body. */
    suspend fun movies(c: XtreamCredentials, categoryId: String? = null, onProgress: ((Long) -> Unit)? = null): List<Movie> {
        val action = mutableMapOf("action" to "get_vod_streams")
        if (categoryId != null) action["category_id"] = categoryId
        return rows(c, action, onProgress).map { m ->
            Movie(
                id = m.mapInt("stream_id"),
                name = m.mapString("name") ?: "Untitled",
                icon = m.mapString("stream_icon"),
                categoryId = m.mapString("category_id"),
                containerExt = m.mapString("container_extension") ?: "mp4",
                rating = m.mapString("rating"),
                added = parsePanelTime(m.mapString("added"))
            )
        }
    }

    /** @param onProgress called with running downloaded bytes while fetching the body. */
    suspend fun series(c: XtreamCredentials, categoryId: String? = null, onProgress: ((Long) -> Unit)? = null): List<SeriesItem> {
        val action = mutableMapOf("action" to "get_series")
        if (categoryId != null) action["category_id"] = categoryId
        return rows(c, action, onProgress).map { m ->
            SeriesItem(
                id = m.mapInt("series_id"),
                name = m.mapString("name") ?: "Untitled",
                cover = m.mapString("cover"),
                categoryId = m.mapString("category_id"),
                rating = m.mapString("rating"),
                plot = m.mapString("plot"),
                lastModified = parsePanelTime(m.mapString("last_modified"))
            )
        }
    }

    /** Upcoming/now programmes for a live channel, soonest first. */
    suspend fun shortEpg(c: XtreamCredentials, streamId: Int, limit: Int = 6): List<EpgEvent> =
        epgListings(getJson(c, mapOf("action" to "get_short_epg", "stream_id" to streamId.toString(), "limit" to limit.toString())))

    /** Full programme list for a live channel. */
    suspend fun channelEpg(c: XtreamCredentials, streamId: Int): List<EpgEvent> =
        epgListings(getJson(c, mapOf("action" to "get_simple_data_table", "stream_id" to streamId.toString())))

    /** Parses an {"epg_listings":[…]} payload into decoded, time-sorted events. */
    private fun epgListings(root: JsonElement): List<EpgEvent> {
        val listings = obj(root)?.get("epg_listings")?.let { arr(it) } ?: return emptyList()
        return listings.mapNotNull { item ->
            val start = epochMs(item, "start_timestamp", "start")
            val end = epochMs(item, "stop_timestamp", "end")
            // Events with no usable start, or with an end at or before the start, are dropped
            // rather than shown with zero length.
            if (start == 0L || end <= start) return@mapNotNull null
            EpgEvent(
                title = decodeText(item.str("title")) ?: "Untitled",
                start = start,
                end = end,
                description = decodeText(item.str("description"))
            )
        }.sortedBy { it.start }
    }

    /** Unix timestamp from the given key, falling back to a "UTC" date string. */
    private fun epochMs(item: JsonElement, tsKey: String, strKey: String): Long {
        // Timestamps are Unix seconds, e.g. 1700000000 becomes 1700000000000 ms. The string key is
        // only consulted when this is missing or not an integer.
        item.str(tsKey)?.toLongOrNull()?.let { return it * 1000 }
        val s = item.str(strKey) ?: return 0L
        return runCatching {
            // A fresh formatter is built per call, so no SimpleDateFormat instance is shared
            // between threads. The string is read as UTC regardless of device zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(s)?.time ?: 0L
        }.getOrDefault(0L)
    }

    /** Decodes base64-encoded UTF-8 EPG text; falls back to the raw string. */
    private fun decodeText(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val decoded = runCatching { String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()
        // If the decoded bytes are not valid UTF-8, they become U+FFFD. That, or a blank result,
        // means the field was not base64 text, so the raw value is kept. Input that is not valid
        // base64 makes decode throw, which also keeps the raw value.
        return if (decoded.isNullOrBlank() || decoded.contains('\uFFFD')) raw else decoded
    }

    suspend fun episodes(c: XtreamCredentials, seriesId: Int): List<Episode> {
        val json = getJson(c, mapOf("action" to "get_series_info", "series_id" to seriesId.toString()))
        val episodes = obj(json)?.get("episodes")?.let { obj(it) } ?: return emptyList()
        val all = mutableListOf<Episode>()
        for ((seasonKey, list) in episodes.entrySet()) {
            val items = arr(list) ?: continue
            for (element in items) {
                val id = element.str("id") ?: continue
                // The season comes from the map key (e.g. "2"). If that key is not numeric, it
                // comes from the episode's own "season" field, then 0. Episodes without an id are
                // skipped.
                all.add(
                    Episode(
                        id = id,
                        title = element.str("title") ?: "Episode",
                        containerExt = element.str("container_extension") ?: "mp4",
                        season = seasonKey.toIntOrNull() ?: element.int("season")
                    )
                )
            }
        }
        // Titles compare as plain strings, so within a season "Ep 10" sorts before "Ep 2".
        return all.sortedWith(compareBy({ it.season }, { it.title }))
    }
}

/**
 * Wraps the response stream and reports the running byte count after each read, so a
 * progress UI can show downloaded size while the array is fetched.
 */
private class CountingStream(base: InputStream, private val onBytes: (Long) -> Unit) : FilterInputStream(base) {
    /**
     * This is a running total for the whole response and is never reset.
     */
    private var bytes = 0L

    override fun read(): Int {
        val b = super.read()
        // read() returns -1 at end of stream, which is not counted. onBytes runs on the reading
        // thread, Dispatchers.IO when called via rows, so UI callers must switch threads
        // themselves.
        if (b >= 0) { bytes++; onBytes(bytes) }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        // n may be -1 at end of stream or 0, and neither changes the total. The callback fires
        // once per chunk read, not once per byte.
        if (n > 0) { bytes += n; onBytes(bytes) }
        return n
    }
}
