/*
 * Checks the data layer without any UI. The API classes read canned bodies queued on a
 * MockWebServer, which serves them in queue order, so each answer() must come before the call that
 * consumes it. failure() turns a thrown exception into its message so that the user-facing texts
 * can be compared exactly. The later tests call the URL, guide-time and resume helpers directly,
 * and load the stores over SharedPreferences filled with broken JSON.
 */
package com.jalmeto.xtreamiptv

import android.util.Base64
import com.jalmeto.xtreamiptv.data.AccountsStore
import com.jalmeto.xtreamiptv.data.CredentialsStore
import com.jalmeto.xtreamiptv.data.DownloadsStore
import com.jalmeto.xtreamiptv.data.EpgEvent
import com.jalmeto.xtreamiptv.data.FavoritesStore
import com.jalmeto.xtreamiptv.data.HistoryStore
import com.jalmeto.xtreamiptv.data.M3uApi
import com.jalmeto.xtreamiptv.data.ReminderStore
import com.jalmeto.xtreamiptv.data.StreamUrls
import com.jalmeto.xtreamiptv.data.WatchEntry
import com.jalmeto.xtreamiptv.data.XtreamApi
import com.jalmeto.xtreamiptv.data.XtreamCredentials
import com.jalmeto.xtreamiptv.data.nowAndNext
import com.jalmeto.xtreamiptv.data.parsePanelTime
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: parsing, URLs, guide times and the stores' fallbacks. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit creates a new RulesTest for every test, so each test gets its own server, and stop()
     * shuts it down afterwards.
     */
    private val server = MockWebServer()
    /**
     * The base ends in /x/, yet the asserted request paths start at /player_api.php, so the API
     * replaces the base's path instead of appending to it.
     */
    private val creds get() = XtreamCredentials(server.url("/x/").toString(), "u", "p")
    private val api = XtreamApi()

    @After fun stop() = server.shutdown()

    /**
     * Queues one response per body, and each is used by exactly one request.
     */
    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    /**
     * Runs the suspend block to completion and returns the message of whatever it threw, or null
     * when it succeeded.
     */
    private fun failure(block: suspend () -> Unit): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun listingsStreamRowsAndFallBackToTheBufferedParser() {
        // Row 5 is not an object, stream_id "8" is a string, name is null and "x" is an unknown
        // nested field. The result keeps ids 7 and 8, so non-object rows are skipped, string ids
        // are parsed, and a null name becomes "Untitled".
        answer("""[{"stream_id":7,"name":"A","category_id":"1","tv_archive":"1","tv_archive_duration":3,"x":{"n":1}}, 5,
            {"stream_id":"8","name":null}]""")
        val live = runBlocking { api.liveStreams(creds) }
        assertEquals(listOf(7, 8), live.map { it.id })
        assertEquals(listOf("A", "Untitled"), live.map { it.name })
        // tv_archive arrives as the string "1" and is read as the number 1.
        assertEquals(1, live[0].tvArchive)
        assertEquals("/player_api.php?username=u&password=p&action=get_live_streams", server.takeRequest().path)
        // A truncated stream falls back to a second, buffered read of the same action.
        answer("""[{"stream_id":9,"name":"B","added":"2024-01-02 03:04:05","container_extension":"mkv"}""",
            """[{"stream_id":9,"name":"B","added":"2024-01-02 03:04:05","container_extension":"mkv"}]""")
        val movies = runBlocking { api.movies(creds, "4") }
        assertEquals("mkv", movies.single().containerExt)
        // 2024-01-02 03:04:05 read as UTC: 1704067200 for 1 January, plus 86400 for a day, plus
        // 11045 for 03:04:05, gives 1704164645.
        assertEquals(1704164645L, movies.single().added)
        // The live listing made one request, so the remaining 2 are both for the movie action: one
        // streamed read and one buffered read.
        assertEquals(2, server.requestCount - 1)
        // Categories without an id are dropped; a name falls back.
        answer("""[{"category_id":"","category_name":"X"},{"category_id":"3"}]""")
        // The empty category_id drops "X". The category that has an id but no name keeps its id
        // "3" and gets "Untitled".
        assertEquals(listOf("3" to "Untitled"), runBlocking { api.vodCategories(creds) }.map { it.id to it.name })
    }

    @Test fun httpErrorsAndEmptyAnswersReadAsMessages() {
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("Server returned HTTP 500 - check the server URL", failure { api.series(creds) })
        // Two empty bodies are queued because a listing that fails its first read asks a second
        // time.
        answer("", "")
        assertEquals("The server returned an empty response - check the server URL", failure { api.series(creds) })
        // A body cut off mid-object gives the "didn't respond properly" message rather than the
        // empty-response one.
        answer("{\"user_info\":")
        assertEquals("The server didn't respond properly - check the server URL", failure { api.authenticate(creds) })
    }

    @Test fun authenticationChecksAuthStatusAndServerMessages() {
        // exp_date and max_connections come as strings here and still parse.
        answer("""{"user_info":{"auth":1,"status":"active","username":"u","exp_date":"1","max_connections":"2"}}""")
        assertEquals("active", runBlocking { api.authenticate(creds) }.status)
        // auth 0 means the credentials were rejected, whatever else the reply says.
        answer("""{"user_info":{"auth":0}}""")
        assertEquals("Login failed - wrong username or password. Check your details and try again.", failure { api.authenticate(creds) })
        // Auth passed, but a status other than active fails, and the message quotes the status.
        answer("""{"user_info":{"auth":1,"status":"Banned"}}""")
        assertEquals("Login failed - this account's status is \"Banned\".", failure { api.authenticate(creds) })
        // When the reply carries a message, that text replaces the status-based one.
        answer("""{"user_info":{"auth":1,"status":"Expired","message":"Renew at the desk"}}""")
        assertEquals("Renew at the desk", failure { api.authenticate(creds) })
        // A reply without user_info falls to the generic "didn't accept" message.
        answer("""{"nothing":1}""")
        assertTrue(failure { api.authenticate(creds) }!!.startsWith("Login failed - the server didn't accept"))
    }

    @Test fun guideListingsAreDecodedOrderedAndCleaned() {
        // NO_WRAP keeps line breaks out of the base64, so it fits inside a JSON string.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
        // The events are a base64 title with timestamps 200–300 s, a plain title with text times
        // 100–200 s, a base64 event whose start equals its stop, and an empty title. Only the
        // first two survive. They come back ordered by start, with seconds turned into
        // milliseconds. "Plain!" is kept as written.
        answer("""{"epg_listings":[
            {"title":"${b64("Später")}","start_timestamp":"200","stop_timestamp":"300","description":"${b64("Zwei")}"},
            {"title":"Plain!","start":"1970-01-01 00:01:40","end":"1970-01-01 00:03:20"},
            {"title":"${b64("Broken")}","start_timestamp":"300","stop_timestamp":"300"},
            {"title":"","start_timestamp":"0","stop_timestamp":"50"}]}""")
        val events = runBlocking { api.channelEpg(creds, 5) }
        assertEquals(listOf("Plain!" to 100_000L, "Später" to 200_000L), events.map { it.title to it.start })
        assertEquals("Zwei", events[1].description)
        assertEquals("/player_api.php?username=u&password=p&action=get_simple_data_table&stream_id=5", server.takeRequest().path)
    }

    @Test fun episodesComeInSeasonOrderFromTheSeasonKeys() {
        // Keys "10" and "2" order numerically, not as text. Key "x" is no number, so its episode's
        // own season field of 1 applies. The entry without an id is dropped, and within season 2
        // the result puts a before b, the reverse of the listed order.
        answer("""{"episodes":{"10":[{"id":"c","title":"A"}],"2":[{"id":"b","title":"Ep 2"},{"id":"a","title":"Ep 10"},{"title":"no id"}],
            "x":[{"id":"d","title":"Z","season":1,"container_extension":"mkv"}]}}""")
        val eps = runBlocking { api.episodes(creds, 3) }
        assertEquals(listOf("d", "a", "b", "c"), eps.map { it.id })
        assertEquals(listOf(1, 2, 2, 10), eps.map { it.season })
        assertEquals("mkv", eps[0].containerExt)
    }

    @Test fun m3uPlaylistsParseAndFailReadably() {
        answer("#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://l/1.png\" group-title=\"News\",One, Two\n#EXTVLCOPT:x\nhttp://s/1\n" +
            "#EXTINF:-1 tvg-logo=\"\",\nhttp://s/2\nhttp://stray\n")
        val entries = runBlocking { M3uApi().fetch(server.url("/l.m3u").toString()) }
        assertEquals(listOf("Two" to "http://s/1", "http://s/2" to "http://s/2"), entries.map { it.name to it.url })
        assertEquals("http://l/1.png" to "News", entries[0].logo to entries[0].group)
        assertNull(entries[1].logo)
        val url = server.url("/l.m3u").toString()
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("Playlist server returned HTTP 404 - check the playlist URL", failure { M3uApi().fetch(url) })
        answer("")
        assertEquals("The playlist is empty", failure { M3uApi().fetch(url) })
        answer("#EXTM3U\n")
        assertEquals("The playlist holds no channels", failure { M3uApi().fetch(url) })
        // With the server down the connection itself fails, which gives the download message
        // rather than an HTTP one.
        server.shutdown()
        assertEquals("Couldn't download the playlist - check the URL and your connection", failure { M3uApi().fetch(url) })
    }

    @Test fun streamUrlsJoinTheServerBaseAndFallBackToMp4() {
        // Surrounding spaces and the /some/path/ suffix are tolerated. The URLs below use only the
        // scheme, host and port, and a base without a scheme is invalid.
        val c = XtreamCredentials(" http://panel.example:8080/some/path/ ", "u", "p")
        assertTrue(c.isValid())
        assertFalse(XtreamCredentials("panel.example", "u", "p").isValid())
        assertEquals("http://panel.example:8080/live/u/p/3.m3u8", StreamUrls.live(c, 3))
        // An empty container extension falls back to mp4.
        assertEquals("http://panel.example:8080/movie/u/p/4.mp4", StreamUrls.movie(c, 4, ""))
        assertEquals("http://panel.example:8080/series/u/p/e5.mkv", StreamUrls.episode(c, "e5", "mkv"))
        val zone = TimeZone.getDefault()
        try {
            // The timeshift start is formatted in the default zone. Forcing UTC makes Date(3 600
            // 000) read 1970-01-01:01-00, with the 90 placed before it, and the finally restores
            // the zone for other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("http://panel.example:8080/timeshift/u/p/90/1970-01-01:01-00/6.m3u8",
                StreamUrls.timeshift(c, 6, Date(3_600_000), 90))
        } finally { TimeZone.setDefault(zone) }
    }

    @Test fun nowAndNextAndPanelTimes() {
        val a = EpgEvent("A", 0, 100)
        val b = EpgEvent("B", 100, 200)
        val c = EpgEvent("C", 300, 400)
        // At 99, A (0–100) is still running; at 100 it has ended and B is current, so an end time
        // is exclusive.
        assertEquals(a to b, nowAndNext(listOf(a, b, c), 99))
        assertEquals(b to c, nowAndNext(listOf(a, b, c), 100))
        // At 250 nothing is airing, yet C is still reported as next.
        assertEquals(null to c, nowAndNext(listOf(a, b, c), 250))
        assertEquals(null to null, nowAndNext(emptyList(), 0))
        // Numeric text is trimmed and taken as epoch seconds; date text is read as UTC, so one day
        // gives 86400; text that cannot be parsed gives 0.
        assertEquals(1700000000L, parsePanelTime(" 1700000000 "))
        assertEquals(86400L, parsePanelTime("1970-01-02 00:00:00"))
        assertEquals(0L, parsePanelTime("yesterday"))
    }

    @Test fun resumeStartsOnlyBetweenTheFirstSecondsAndTheEnd() {
        // Only the position and the duration vary. The cases show that 3 s in is too early and 99
        // of 100 s is too near the end, while 50 of 100 s and an unknown duration of 0 both count
        // as in progress.
        fun at(pos: Long, dur: Long) = WatchEntry("a", "movie", 1, 0, "t", null, "", "", pos, dur, 0).inProgress
        assertFalse(at(3_000, 100_000))
        assertTrue(at(50_000, 100_000))
        assertFalse(at(99_000, 100_000))
        assertTrue(at(60_000, 0))
    }

    @Test fun storesFallBackToEmptyOnCorruptData() {
        val app = RuntimeEnvironment.getApplication()
        // The same broken values go under every key each store might read, in each store's prefs
        // file.
        for (name in listOf("accounts", "favorites", "watch_history", "reminders", "downloads")) {
            app.getSharedPreferences(name, 0).edit().putString("items", "{oops").putString("entries", "[1,").putString("lists", "nope").commit()
        }
        app.getSharedPreferences("credentials", 0).edit().putString("creds", "][").commit()
        assertTrue(AccountsStore(app).load().first.isEmpty())
        assertTrue(FavoritesStore(app).load().isEmpty())
        // With no readable lists, the favourites still report a single default list.
        assertEquals(listOf("Favorites"), FavoritesStore(app).loadLists())
        assertTrue(HistoryStore(app).all().isEmpty())
        assertTrue(ReminderStore(app).all().isEmpty())
        assertTrue(DownloadsStore(app).all().isEmpty())
        assertNull(CredentialsStore(app).load())
    }
}
