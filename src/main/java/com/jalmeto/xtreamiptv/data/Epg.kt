package com.jalmeto.xtreamiptv.data

/** Finds the now-playing and next-playing events at [now] (default: current time). */
fun nowAndNext(
    events: List<EpgEvent>,
    now: Long = System.currentTimeMillis(),
): Pair<EpgEvent?, EpgEvent?> {
    if (events.isEmpty()) return null to null
    val i = events.indexOfFirst { it.isOnAt(now) }
    // Next is the following list entry, so events must be sorted by start.
    return if (i >= 0) events[i] to events.getOrNull(i + 1)
    else null to events.firstOrNull { it.start > now }
}
