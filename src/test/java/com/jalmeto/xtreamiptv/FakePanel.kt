/*
 * A MockWebServer-backed fake panel for the UI tests. dispatch records each request path and Range
 * header and answers 404 for broken prefixes. Otherwise it routes by path and query to Xtream API
 * JSON, a two-entry M3U playlist, a fixed HLS playlist, update manifests, filler APK bytes or WAV
 * media. Volatile switches let a test slow media down, cut one download, change the accepted
 * password or delay one channel's programme list while the server thread answers. FreshApp resets
 * a cached view-model factory before each test, and waitFor drives Robolectric's main looper until
 * a condition holds.
 */
package com.jalmeto.xtreamiptv

import android.os.Looper
import android.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/** Test data: a panel on MockWebServer answering in the Xtream, M3U and HLS formats. */
class FakePanel(private val port: Int = 0) : Dispatcher() {
    /**
     * The dispatcher is set before start, so every request goes through dispatch. Port 0 lets the
     * system pick a free port.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start(port) }
    /**
     * Base URL without its trailing slash, so callers append paths that begin with one.
     */
    val url: String get() = server.url("/").toString().trimEnd('/')
    /**
     * Paths and ranges are filled on the server thread while holding the lock on paths.
     */
    val paths = mutableListOf<String>()
    val ranges = mutableListOf<String>()
    /** Path prefixes answered with 404. */
    val broken = mutableSetOf<String>()
    /** Media bodies trickle out (about 64 KB a second). */
    @Volatile var slow = false
    /** The next full media body drops its connection halfway. */
    @Volatile var cutNext = false
    /** The password that the panel accepts. */
    @Volatile var password = "pw"
    /** The programme list of this stream id comes a second late, and empty. */
    @Volatile var lateEpg: String? = null
    /** Update manifests per channel: versionCode. */
    val updates = mutableMapOf("stable" to 1, "beta" to 2)
    /**
     * Panel clock in epoch seconds, fixed when the panel is created, so every guide listing within
     * one test uses the same slots.
     */
    val now = System.currentTimeMillis() / 1000

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        synchronized(paths) { paths.add(path); request.getHeader("Range")?.let { ranges.add(it) } }
        // Checked before any routing, so a broken prefix also overrides the late guide and the API
        // answers.
        if (broken.any { path.startsWith(it) }) return MockResponse().setResponseCode(404)
        // Query parameters as a name-to-value map; a name given twice keeps only its first value.
        val q = request.requestUrl!!.let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) } }
        return when {
            // Placed ahead of the general API branch so that it wins for the chosen stream id.
            q["action"] == "get_simple_data_table" && q["stream_id"] == lateEpg ->
                json("""{"epg_listings":[]}""").setBodyDelay(1, TimeUnit.SECONDS)
            path.startsWith("/player_api.php") -> json(api(q))
            path == "/list.m3u" -> MockResponse().setBody(
                "#EXTM3U\n#EXTINF:-1 tvg-logo=\"$url/l.png\" group-title=\"Music\",Radio One\n$url/m3u/1.wav\n" +
                    "#EXTINF:-1 group-title=\"News\",Talk Two\n$url/m3u/2.wav\n")
            path.endsWith(".m3u8") -> MockResponse().setBody(
                "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:0.5,\nseg0.wav\n#EXTINF:0.5,\nseg1.wav\n#EXT-X-ENDLIST\n")
            // The update channel is the file name between /update/ and .json; an unknown channel
            // gets 404.
            path.startsWith("/update/") && path.endsWith(".json") -> updates[path.removePrefix("/update/").removeSuffix(".json")]
                ?.let { json("""{"versionCode":$it,"versionName":"1.$it","apkUrl":"$url/app-$it.apk","notes":"Notes $it"}""") }
                ?: MockResponse().setResponseCode(404)
            // 300,000 bytes of filler served for any APK download.
            path.endsWith(".apk") -> MockResponse().setBody(Buffer().write(ByteArray(300_000) { 7 }))
            path.endsWith(".wav") || path.endsWith(".mp4") -> media(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun media(request: RecordedRequest): MockResponse {
        // Series episodes are 0.5 s long (8,044 bytes with the header) and everything else 12 s
        // (192,044 bytes).
        val body = wav(if (request.path!!.startsWith("/series")) 0.5 else 12.0)
        // Only the open-ended form bytes=N- is understood: bytes=1000- gives 1000, and no header
        // gives 0.
        val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        // The cut applies only to a request from the start. The flag is cleared first, so the
        // resume that follows is served normally.
        if (cutNext && from == 0) {
            cutNext = false
            return MockResponse().setBody(Buffer().write(body))
                .setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        }
        // A resume gets 206 and the rest of the body: from byte 1000 of a 192,044-byte film,
        // Content-Range reads bytes 1000-192043/192044.
        val response = if (from > 0) MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            .setBody(Buffer().write(body.copyOfRange(from, body.size)))
        else MockResponse().setBody(Buffer().write(body))
        // 8,192 bytes every 125 ms is eight chunks a second, 65,536 bytes, which is the 64 KB a
        // second noted above.
        return if (slow) response.throttleBody(8_192, 125, TimeUnit.MILLISECONDS) else response
    }

    private fun json(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    private fun api(q: Map<String, String?>): String {
        // Every API call, login included, fails with auth 0 unless the password matches.
        if (q["password"] != password) return """{"user_info":{"auth":0}}"""
        val slot = 1800L
        // Rounds the clock down to a 30-minute boundary: at now = 1,000,000 s, the current slot
        // starts at 999,000.
        val current = now / slot * slot
        // With no action the call is a login that echoes the username. Any action not listed, such
        // as the programme list requests, gets five Base64-encoded programmes; slot i starts at
        // current + (i - 2) * 1800, so the third title covers the current slot.
        return when (q["action"]) {
            null -> """{"user_info":{"auth":1,"status":"Active","username":"${q["username"]}","exp_date":"1924992000"}}"""
            "get_live_categories" -> """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Kids"}]"""
            "get_vod_categories" -> """[{"category_id":"10","category_name":"Drama"},{"category_id":"11","category_name":"Comedy"}]"""
            "get_series_categories" -> """[{"category_id":"20","category_name":"Mystery"}]"""
            "get_live_streams" -> """[{"stream_id":101,"name":"Harbour News","category_id":"1","stream_icon":"","tv_archive":1},
                {"stream_id":102,"name":"Toy Box","category_id":"2","tv_archive":0}]"""
            "get_vod_streams" -> """[{"stream_id":201,"name":"Quiet River","category_id":"10","container_extension":"wav","rating":"7","added":"1700000000"},
                {"stream_id":202,"name":"Apple Pie","category_id":"11","container_extension":"wav","added":"1710000000"}]"""
            "get_series" -> """[{"series_id":301,"name":"Lighthouse","category_id":"20","last_modified":"1705000000"}]"""
            "get_series_info" -> """{"episodes":{"2":[{"id":"3021","title":"Return","container_extension":"wav"}],
                "1":[{"id":"3012","title":"Fog","container_extension":"wav"},{"id":"3011","title":"Dawn","container_extension":"wav"}]}}"""
            else -> {
                // Listed out of order; the third is on now, archive channel 101 has the past ones.
                val titles = listOf("Early", "Past Show", "Current Show", "Next Show", "Later")
                """{"epg_listings":[${titles.indices.reversed().joinToString(",") { i ->
                    val start = current + (i - 2) * slot
                    """{"title":"${b64(titles[i])}","description":"${b64("About " + titles[i])}","start_timestamp":"$start","stop_timestamp":"${start + slot}"}"""
                }}]}"""
            }
        }
    }

    /**
     * Shuts the mock server down.
     */
    fun close() = server.shutdown()

    companion object {
        /** Mono 16-bit 8 kHz silence. */
        fun wav(seconds: Double): ByteArray {
            // Each sample takes 2 bytes: 0.5 s gives 8,000 bytes of silence and 12 s gives
            // 192,000.
            val pcm = (8000 * seconds).toInt() * 2
            // A 44-byte RIFF header followed by zeroed samples; WAV fields are little-endian.
            val b = java.nio.ByteBuffer.allocate(44 + pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // Header fields in order: the RIFF size (36 plus the data size), a 16-byte fmt chunk,
            // PCM format, one channel, 8000 Hz, 16000 bytes a second, block align 2, 16 bits, then
            // the data size.
            b.put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(pcm)
            return b.array()
        }

        /** Runs the main looper until [done] holds, for at most [seconds]. */
        fun waitFor(seconds: Int = 10, done: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!done()) {
                // Throws IllegalStateException once the deadline has passed and the condition
                // still does not hold.
                check(System.currentTimeMillis() < end) { "condition not met in ${seconds}s" }
                // Advances the paused main looper by 10 ms so that posted work runs, then sleeps
                // so that background threads can progress too.
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
    }
}

/**
 * Starts each test with empty preferences and files, and with lifecycle's cached view-model
 * factory dropped: it keeps the first test's Application, which Robolectric replaces per test.
 */
class FreshApp : org.junit.rules.ExternalResource() {
    /**
     * Clears the private static field _instance by reflection, so the next AndroidViewModelFactory
     * lookup builds a new one for this test's Application.
     */
    public override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
