/*
 * Compose effect cleanup that reports the final position and duration, then detaches the listener
 * and releases the player.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposer(
    private val onProgress: (Long, Long) -> Unit,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Values are read before release, and negatives, such as an unknown duration, are reported
        // as 0.
        onProgress(player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))
        player.removeListener(listener)
        player.release()
    }
}
