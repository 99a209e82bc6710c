/*
 * Builds playback URLs by joining the server base, a path kind (live, movie, series or timeshift),
 * the username and password, and the stream id with an extension. movie and episode fall back to
 * mp4 for a blank extension, while live uses whatever extension it is given.
 */
package com.jalmeto.xtreamiptv.data

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Stream URL builders. */
object StreamUrls {

    /** Live stream, HLS (.m3u8) by default. */
    fun live(c: XtreamCredentials, streamId: Int, ext: String = "m3u8"): String =
        "${c.base()}/live/${Uri.encode(c.username)}/${Uri.encode(c.password)}/$streamId.$ext"

    /** VOD file (.mp4 when no extension is given). */
    fun movie(c: XtreamCredentials, streamId: Int, ext: String): String =
        "${c.base()}/movie/${Uri.encode(c.username)}/${Uri.encode(c.password)}/$streamId.${ext.ifBlank { "mp4" }}"

    /** Series episode file. */
    fun episode(c: XtreamCredentials, episodeId: String, ext: String): String =
        "${c.base()}/series/${Uri.encode(c.username)}/${Uri.encode(c.password)}/$episodeId.${ext.ifBlank { "mp4" }}"

    /**
     * Catch-up HLS:
     * /timeshift/user/pass/<durationMin>/<yyyy-MM-dd:HH-mm>/<streamId>.m3u8
     */
    fun timeshift(c: XtreamCredentials, streamId: Int, start: Date, durationMinutes: Int): String {
        // Formats in the default time zone; Locale.US keeps the digits ASCII whatever the device
        // language.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        return "${c.base()}/timeshift/${Uri.encode(c.username)}/${Uri.encode(c.password)}/$durationMinutes/${fmt.format(start)}/$streamId.m3u8"
    }
}
