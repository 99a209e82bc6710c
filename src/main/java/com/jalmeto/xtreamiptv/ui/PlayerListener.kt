/*
 * Passes player events to the UI: errors become a readable message in shared state, and reaching
 * the end calls onEnded.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(
    private val playerError: MutableState<String?>,
    private val onEnded: () -> Unit,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // A null message falls back to "no details".
        playerError.value = "Playback error (${error.errorCodeName}): ${error.message ?: "no details"}"
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Only STATE_ENDED acts; idle, buffering and ready transitions are ignored.
        if (state == Player.STATE_ENDED) onEnded()
    }
}
