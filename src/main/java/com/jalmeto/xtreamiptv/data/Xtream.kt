package com.jalmeto.xtreamiptv.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Parses a panel timestamp given either as epoch seconds or as "yyyy-MM-dd HH:mm:ss" in UTC.
 * Returns epoch seconds, or 0 when the value is blank or cannot be parsed.
 */
internal fun parsePanelTime(s: String?): Long {
    if (s.isNullOrBlank()) return 0L
    // Purely numeric values are taken as epoch seconds unchanged.
    s.trim().toLongOrNull()?.let { return it }
    return try {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // UTC keeps the result independent of the device time zone.
        f.timeZone = TimeZone.getTimeZone("UTC")
        (f.parse(s.trim())?.time ?: 0L) / 1000
    } catch (e: Exception) { 0L }
}
