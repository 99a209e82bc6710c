package com.jalmeto.xtreamiptv.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Holds the current player and its view so gesture callbacks can reach them. */
class PlayerSurface {
    /**
     * While either is null, tap and double-tap gestures do nothing.
     */
    var player: ExoPlayer? = null
    var view: PlayerView? = null
}
