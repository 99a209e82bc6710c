/*
 * Turns touches on the player into volume, brightness, seek and controller-toggle actions, and
 * publishes a HUD kind code and label through two shared states. onDown records the starting level
 * and picks a mode by screen half. onScroll then adds up drag distance against that starting
 * level, so each gesture relies on onDown having run first. The player and the view are read
 * through the PlayerSurface on every call, so either may be null.
 */
package com.jalmeto.xtreamiptv.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Player gestures: drag the left half to adjust brightness, the right half to adjust
 * volume, double-tap the right side to seek +10s or the left side to seek -5s,
 * single-tap to show/hide the controller. Horizontal drags do nothing.
 */
class HudGestureDetector(
    private val surface: PlayerSurface,
    private val audioManager: AudioManager,
    private val activity: Activity?,
    private val context: Context,
    private val hudKind: MutableState<Int>,
    private val hudText: MutableState<String?>,
) : GestureDetector.SimpleOnGestureListener() {
    var mode = -1 // 0 = volume, 1 = brightness
    var startLevel = 0f
    /**
     * These are sums since onDown; scroll distances are previous minus current position, so an
     * upward drag adds positive Y and raises the level.
     */
    var cumX = 0f
    var cumY = 0f
    /**
     * engaged turns on once a vertical drag passes the threshold, while horizontal shuts out the
     * rest of the gesture.
     */
    var engaged = false
    var horizontal = false

    override fun onDown(e: MotionEvent): Boolean {
        cumX = 0f
        cumY = 0f
        engaged = false
        horizontal = false
        // With no view the width falls back to 1, which halves to 0 in integer maths, so almost
        // every touch then picks volume.
        mode = if (e.x < (surface.view?.width ?: 1) / 2) 1 else 0
        startLevel = if (mode == 0) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The level is normalised to 0..1, and a zero max skips the division.
            if (max > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
        } else {
            currentBrightness(activity, context)
        }
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val view = surface.view ?: return true
        if (view.isControllerFullyVisible) view.hideController() else view.showController()
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val player = surface.player ?: return true
        val isForward = e.x >= (surface.view?.width ?: 1) / 2
        val stepMs = 10_000L
        val current = player.currentPosition
        if (isForward) {
            val duration = player.duration
            // A forward seek is clamped only when the duration is known. For example, at 55s of
            // 60s the target becomes 60s, and an unknown, non-positive duration leaves it
            // unclamped.
            val target = if (duration > 0) (current + stepMs).coerceAtMost(duration) else current + stepMs
            player.seekTo(target)
            hudKind.value = 2 // seek forward
            hudText.value = "+10s"
        } else {
            // A back seek uses 5s rather than stepMs and stops at 0, so 3s becomes 0.
            player.seekTo((current - 5_000L).coerceAtLeast(0))
            hudKind.value = 3 // seek back
            hudText.value = "-5s"
        }
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (e1 == null || horizontal) return true
        cumX += distanceX
        cumY += distanceY
        if (!engaged) {
            // The axis is decided once the drag passes 24px. For example, cumY 30 with cumX 10
            // engages; if cumX passes 30 first, the drag is marked horizontal and ignored until
            // the next onDown.
            if (abs(cumY) > 24f && abs(cumY) > abs(cumX)) engaged = true
            else if (abs(cumX) > 24f) {
                horizontal = true
                return true
            } else return true
        }
        val height = surface.view?.height ?: 1
        // A drag of 80% of the view height covers the full range: height 1000, start 0.5 and cumY
        // 200 give 0.5 + 200/800 = 0.75.
        val next = (startLevel + cumY / (height * 0.8f)).coerceIn(0f, 1f)
        if (mode == 0) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (max * next).roundToInt().coerceIn(0, max),
                0,
            )
            hudKind.value = 0 // volume
        } else {
            activity?.window?.let { window ->
                val lp = window.attributes
                // Window brightness is floored at 0.01, while the HUD label uses the unfloored
                // value and can show 0%.
                lp.screenBrightness = next.coerceIn(0.01f, 1f)
                // Assigning the attributes back is what applies the change; editing lp alone does
                // not.
                window.attributes = lp
            }
            hudKind.value = 1 // brightness
        }
        hudText.value = "${(next * 100).roundToInt()}%"
        return true
    }
}
