/*
 * Plays a stream URL full screen by hosting a Media3 PlayerView inside Compose, with the gesture
 * HUD, error panel, top bar and dialogs layered over it. PlayerScreen builds one ExoPlayer per
 * url. Effects keyed on that player report progress, react to errors and to the end of playback,
 * and release the player on dispose. An effect keyed on the activity hides the system bars and
 * forces landscape, then restores orientation and brightness on exit. A GestureDetector created
 * once in the AndroidView factory reads the current view and player through a remembered holder
 * that the update block refreshes, and changes volume, window brightness, seek position and HUD
 * state. AudioTrackDialog applies a track override to the same player, openExternal hands the url
 * to another app, and currentBrightness gives brightness drags their starting value.
 */
package com.jalmeto.xtreamiptv.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Fullscreen playback of [url] with ExoPlayer. Position and duration are reported through
 * [onProgress] every 5 seconds so callers can resume later from [startPositionMs].
 */
@Composable
fun PlayerScreen(
    url: String,
    title: String,
    onBack: () -> Unit,
    startPositionMs: Long = 0L,
    onProgress: (positionMs: Long, durationMs: Long) -> Unit = { _, _ -> },
    // called when playback reaches the end
    onPlaybackEnded: () -> Unit = {},
) {
    // The context builds the player and supplies the preferences and the AudioManager.
    val context = LocalContext.current
    // This is null when the context is not an Activity. In that case the fullscreen effect, the
    // brightness drag and the rotate button have no effect, because every use goes through a safe
    // call.
    val activity = remember(context) { context as? Activity }
    // Only the player listener sets this. A non-null value draws the error panel over the video.
    var error by remember { mutableStateOf<String?>(null) }
    // The PlayerView controller-visibility listener keeps this in step, and it shows or hides the
    // Compose top bar. It starts true so the bar is visible on entry.
    var controlsVisible by remember { mutableStateOf(true) }

    // A new player is built whenever the url changes.
    val player = remember(url) {
        // startPositionMs is not a remember key, so a new start position with the same url does
        // not rebuild the player or seek again. The seek follows prepare(), and playWhenReady is
        // already true, so playback begins at the resume point.
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
            // Zero or negative values start from the beginning.
            if (startPositionMs > 0L) seekTo(startPositionMs) // resume
        }
    }

    // Periodic progress reporter (every 5s).
    LaunchedEffect(player) {
        // The loop runs until the effect is cancelled, which happens when the player changes or
        // the screen leaves composition. The first report arrives 5 seconds after start, not
        // immediately.
        while (true) {
            delay(5_000)
            // Media3 reports an unknown duration, as with live streams, as a negative
            // C.TIME_UNSET. Coercing to zero means callers receive 0 rather than a negative value.
            onProgress(
                player.currentPosition.coerceAtLeast(0L),
                player.duration.coerceAtLeast(0L)
            )
        }
    }

    // Keying on player means a url change runs onDispose for the old player first: it gets its
    // last progress report, loses the listener and is released. The listener is then attached to
    // the new player.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) {
                // Falls back to the error code name when the exception has no message, so the
                // panel always has text to show.
                error = e.message ?: e.errorCodeName
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the transition into STATE_ENDED is forwarded; buffering, ready and idle
                // states are ignored.
                if (playbackState == Player.STATE_ENDED) onPlaybackEnded()
            }
        }
        player.addListener(listener)
        // The position is read before release() so the final report comes from the still-live
        // player.
        onDispose {
            // final progress report on exit
            onProgress(
                player.currentPosition.coerceAtLeast(0L),
                player.duration.coerceAtLeast(0L)
            )
            player.removeListener(listener)
            player.release()
        }
    }

    // Captions on/off, remembered across sessions.
    val prefs = remember(context) { context.getSharedPreferences("player", Context.MODE_PRIVATE) }
    // The State object itself is kept so it can be passed to CaptionsIcon. The delegate below
    // reads and writes the same value. Captions default to on when no preference is stored.
    val captionsState = remember { mutableStateOf(prefs.getBoolean("captions_on", true)) }
    var captionsOn by captionsState
    // Re-runs when the toggle flips or the player is rebuilt. Disabling the text track type turns
    // captions off. When enabled, the device locale's language is preferred, and tracks with no
    // language tag may still be chosen. buildUpon starts from the current parameters, so an audio
    // override set in the dialog is kept.
    LaunchedEffect(player, captionsOn) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsOn)
            .setPreferredTextLanguage(java.util.Locale.getDefault().language)
            .setSelectUndeterminedTextLanguage(true)
            .build()
    }

    // Fullscreen: hide the system bars and switch to landscape; restore on exit.
    DisposableEffect(activity) {
        // Each step uses a safe call, so without an activity nothing here changes and onDispose
        // restores nothing.
        val window = activity?.window
        val controller = window?.let { WindowInsetsControllerCompat(it, it.decorView) }
        controller?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // Saved before landscape is forced so onDispose can return the activity to what it had,
        // including a portrait choice. Without an activity the fallback is UNSPECIFIED.
        val priorOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // A negative override value (BRIGHTNESS_OVERRIDE_NONE) means follow the system setting.
        // Saving it lets onDispose undo any brightness drags.
        val priorBrightness = window?.attributes?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        onDispose {
            controller?.show(WindowInsetsCompat.Type.systemBars())
            activity?.requestedOrientation = priorOrientation
            // The attributes are assigned back to the window, not just mutated, because the window
            // only applies layout parameters when they are set.
            window?.attributes = window.attributes.also {
                it.screenBrightness = priorBrightness
            }
        }
    }

    // Audio-track picker and sleep-timer state.
    var showAudio by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    // Holds the chosen preset in minutes. A null sleepLeftSec hides the countdown label in the top
    // bar.
    var sleepMinutes by remember { mutableStateOf(0) }  // 0 = off
    var sleepLeftSec by remember { mutableStateOf<Int?>(null) }

    // Sleep timer: when minutes > 0, count down and call onBack() at zero.
    LaunchedEffect(sleepMinutes) {
        // Picking Off cancels a running countdown, because the effect restarts on the new key, and
        // it clears the label.
        if (sleepMinutes <= 0) {
            sleepLeftSec = null
            return@LaunchedEffect
        }
        // For example, 15 minutes gives 900 seconds, shown as 15:00 and then as 14:59 after one
        // second.
        var left = sleepMinutes * 60
        sleepLeftSec = left
        while (left > 0) {
            delay(1000)
            left--
            sleepLeftSec = left
        }
        // Reached only if the countdown finishes without being cancelled. Picking the value that
        // is already set does not restart the countdown, because the key does not change.
        onBack()
    }

    // Volume + brightness gesture state. Drag the right half of the player to adjust volume,
    // the left half for screen brightness.
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Holds the HUD text, such as "46%" or "+10s". Null hides the pill.
    var gestureHud by remember { mutableStateOf<String?>(null) }
    // Written together with gestureHud so the HUD icon matches the text.
    var gestureKind by remember { mutableStateOf(0) } // 0 vol 1 bright 2 fwd 3 back
    // Latest PlayerView and player, read by the gesture listener.
    val playerSurface = remember {
        // The gesture listener is built once inside the factory, so it cannot see later values
        // directly. It reads this holder instead, and the holder is refreshed on every update
        // pass.
        object {
            var view: PlayerView? = null
            var player: ExoPlayer? = null
        }
    }
    // A new HUD text changes the key and restarts the 900 ms timer, so a steady drag keeps the
    // pill showing. Repeating the same text, for example volume held at 46%, does not restart the
    // timer, and the pill clears 900 ms after that text first appeared.
    LaunchedEffect(gestureHud) {
        if (gestureHud != null) {
            delay(900)
            gestureHud = null
        }
    }

    // Read from the current configuration so the rotate button follows the actual rotation.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Later children draw on top: video, then gesture HUD, error panel, top bar and dialogs.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The factory runs once per view. A player built later for a new url is
                    // attached by the update block.
                    this.player = player
                    playerSurface.view = this
                    playerSurface.player = player
                    useController = true
                    // Surface captions/CC in the controller bar.
                    setShowSubtitleButton(true)
                    // Keep our top bar in sync with the PlayerView controller.
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { vis -> controlsVisible = vis == View.VISIBLE }
                    )
                    // Fills the AndroidView, which itself fills the Box.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Taps, double taps and drags on the player surface are all interpreted here.
                    val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
                        // Fractional volume steps carried between scroll events.
                        private var volumeAcc = 0f

                        // Returning true is required for the detector to deliver the later tap,
                        // double-tap and scroll callbacks. Clearing volumeAcc stops a fraction
                        // left from the last drag from carrying into this one.
                        override fun onDown(e: MotionEvent): Boolean {
                            volumeAcc = 0f
                            return true
                        }

                        // Using the confirmed single tap means a double tap seeks without also
                        // toggling the controller.
                        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                            val view = playerSurface.view ?: return false
                            if (view.isControllerFullyVisible) view.hideController() else view.showController()
                            return true
                        }

                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            val view = playerSurface.view ?: return false
                            val p = playerSurface.player ?: return false
                            // The side of the view decides the direction. On a 1200-pixel-wide
                            // view, x = 700 seeks forward and x = 400 seeks back.
                            val forward = e.x > view.width / 2f
                            // Backward seeks are clamped at 0, so at 4 s a back seek lands at 0.
                            // Forward seeks are not clamped here.
                            p.seekTo((p.currentPosition + if (forward) 10_000L else -10_000L).coerceAtLeast(0L))
                            gestureKind = if (forward) 2 else 3
                            gestureHud = if (forward) "+10s" else "-10s"
                            return true
                        }

                        override fun onScroll(
                            e1: MotionEvent?,
                            e2: MotionEvent,
                            distanceX: Float,
                            distanceY: Float
                        ): Boolean {
                            val view = playerSurface.view ?: return false
                            if (view.width <= 0 || view.height <= 0) return false
                            // e1 can be null, so the current point stands in. The side is taken
                            // from where the drag began, so crossing the middle mid-drag does not
                            // switch between volume and brightness.
                            val startX = e1?.x ?: e2.x
                            if (startX > view.width / 2f) {
                                // coerceAtLeast(1) keeps the percentage division below from
                                // dividing by zero.
                                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                                // distanceY is positive when the finger moves up, so dragging up
                                // raises the volume, and a drag the full view height spans the
                                // whole range. With max 15 and a height of 1000, a 40 px drag adds
                                // 0.6 and applies no step; another 40 px gives 1.2, applies 1 step
                                // and carries 0.2.
                                volumeAcc += distanceY / view.height * max
                                // toInt truncates toward zero, so downward fractions accumulate
                                // the same way until they reach -1.
                                val steps = volumeAcc.toInt()
                                if (steps != 0) {
                                    volumeAcc -= steps
                                    val volume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + steps)
                                        .coerceIn(0, max)
                                    // Flag 0 suppresses the system volume UI; the HUD shows the
                                    // level instead.
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                                }
                                gestureKind = 0
                                // Reads the volume back after setting it, using integer math. For
                                // example, 7 of 15 shows 46%.
                                gestureHud = "${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max}%"
                            } else {
                                // A drag the full view height changes brightness by the whole 0 to
                                // 1 range. Starting at 0.5, a 100 px upward drag on a 1000 px view
                                // gives 0.6 and shows 60%. The lower bound is 0.01, not 0.
                                val window = activity?.window ?: return false
                                val brightness = (currentBrightness(activity, context) + distanceY / view.height)
                                    .coerceIn(0.01f, 1f)
                                window.attributes = window.attributes.also { it.screenBrightness = brightness }
                                gestureKind = 1
                                gestureHud = "${(brightness * 100).toInt()}%"
                            }
                            return true
                        }
                    })
                    // Consume every touch; the gesture listener handles taps, seeking, volume and brightness.
                    setOnTouchListener { _, ev -> gd.onTouchEvent(ev); true }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { pv ->
                if (pv.player != player) { pv.player = player }
                playerSurface.view = pv
                playerSurface.player = player
            },
        )

        // Gesture feedback HUD (volume / brightness / seek). Centered pill, cleared after 900ms.
        if (gestureHud != null) {
            // A centred pill drawn over the video while gestureHud is set.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(24.dp)).padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Icon(
                    imageVector = when (gestureKind) {
                        0 -> Icons.Filled.VolumeUp
                        1 -> Icons.Filled.WbSunny
                        2 -> Icons.Filled.FastForward
                        else -> Icons.Filled.FastRewind
                    },
                    contentDescription = null,
                    tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                // The non-null assertion relies on the enclosing gestureHud != null check in the
                // same composition pass.
                Text(
                    gestureHud!!,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // The panel overlays the video. The player is not stopped or rebuilt here.
        if (error != null) {
            Column(
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            ) {
                Text(
                    "Couldn't play this stream",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    error!!,
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Offers the same url to other apps. The player in this screen keeps its state.
                TextButton(onClick = { openExternal(url, context) }) { Text("Open externally") }
                TextButton(onClick = onBack) { Text("Back") }
            }
        }

        // Top bar: title, CC toggle, audio-track picker, sleep, external, rotate and back.
        AnimatedVisibility(
            visible = controlsVisible,
            enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter),
        ) {
            // SpaceBetween together with the weighted title pushes the buttons to the right edge.
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            ) {
                // weight(1f) gives the title whatever width the buttons leave, and it ellipsizes
                // within that width.
                Text(
                    title,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // 1) CC toggle + persist the choice in SharedPreferences.
                IconButton(onClick = {
                    captionsOn = !captionsOn
                    prefs.edit().putBoolean("captions_on", captionsOn).apply()
                }) { CaptionsIcon(captionsState) }
                // 2) Audio track picker.
                IconButton(onClick = { showAudio = true }) { Icon(Icons.Filled.Audiotrack, "Audio", tint = Color.White) }
                // 3) Sleep timer + minutes:seconds countdown label.
                IconButton(onClick = { showSleep = true }) { Icon(Icons.Filled.Bedtime, "Sleep", tint = Color.White) }
                // Formatted as m:ss. For example, 905 seconds shows 15:05 and 65 shows 1:05.
                sleepLeftSec?.let { s ->
                    Text(
                        "${s / 60}:${(s % 60).toString().padStart(2, '0')}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // 4) External player button.
                IconButton(onClick = { openExternal(url, context) }) { Icon(Icons.AutoMirrored.Filled.OpenInNew, "External", tint = Color.White) }
                // 5) Screen orientation toggle.
                IconButton(onClick = {
                    activity?.requestedOrientation = if (isLandscape)
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }) { LockOrientationIcon(isLandscape) }
                // 6) Back.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            }
        }

        // The dialog reads tracks from the same player instance this screen built.
        if (showAudio) {
            AudioTrackDialog(player, onDismiss = { showAudio = false })
        }
        // The sleep dialog writes sleepMinutes, which restarts the countdown effect.
        if (showSleep) {
            AlertDialog(
                onDismissRequest = { showSleep = false },
                title = { Text("Sleep timer") },
                confirmButton = { TextButton(onClick = { showSleep = false }) { Text("Close") } },
                text = {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // 0 means Off. The other values are minutes.
                        listOf(0, 15, 30, 60, 90).forEach { m ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Choosing an option closes the dialog. A new value restarts
                                    // the countdown from the full length.
                                    sleepMinutes = m; showSleep = false
                                }.padding(vertical = 10.dp),
                            ) {
                                // onClick is null so the whole Row's clickable handles selection
                                // and the radio button only shows state.
                                RadioButton(selected = sleepMinutes == m, onClick = null)
                                Text(if (m == 0) "Off" else "$m minutes")
                            }
                        }
                    }
                },
            )
        }
    }
}

/** Audio-track picker: lists the stream's audio track groups and lets the user select one. */
@Composable
fun AudioTrackDialog(player: ExoPlayer, onDismiss: () -> Unit) {
    // A snapshot of currentTracks at composition; nothing here observes track changes while the
    // dialog is open.
    val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Audio track") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This message appears whenever the player reports no audio group.
                if (groups.isEmpty()) {
                    Text("This stream carries a single audio track.")
                }
                groups.forEach { group ->
                    for (i in 0 until group.length) {
                        val format = group.getTrackFormat(i)
                        // Blank parts are dropped. A label "English" with language "en" gives
                        // "English - en". When both are missing, the first track is labelled
                        // "Track 1".
                        val label = listOfNotNull(format.label, format.language).filter { it.isNotBlank() }.joinToString(" - ")
                            .ifBlank { "Track ${i + 1}" }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // setOverrideForType replaces any earlier audio override with
                                // track i of this group. Other settings, including the caption
                                // choices, carry over through buildUpon.
                                player.trackSelectionParameters = player.trackSelectionParameters
                                    .buildUpon()
                                    .setOverrideForType(
                                        TrackSelectionOverride(group.mediaTrackGroup, i)
                                    )
                                    .build()
                                onDismiss()
                            }.padding(vertical = 10.dp),
                        ) {
                            // Selection state comes from the player's current tracks, not from
                            // what was last tapped in this dialog.
                            RadioButton(selected = group.isTrackSelected(i), onClick = null)
                            Text(label)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Hands the stream url to another app. If no app can open it, a Toast is shown instead of a crash.
 */
private fun openExternal(url: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
    try {
        // The chooser makes the system show an app picker rather than opening a default app
        // directly.
        context.startActivity(Intent.createChooser(intent, "Open in external player"))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No external player found - install VLC or MX Player", Toast.LENGTH_LONG).show()
    }
}

// Window brightness override if set, otherwise the system brightness scaled to 0..1.
internal fun currentBrightness(activity: Activity?, context: Context): Float {
    // Returns a brightness between 0 and 1 that brightness drags add their offset to.
    val win = activity?.window?.attributes
    val override = win?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    // Any non-negative window override is already on the 0 to 1 scale and is returned as is.
    if (override >= 0f) return override
    // The system setting is read on a 0 to 255 scale. If the read fails, 125 is used, giving about
    // 0.49.
    val sys = runCatching {
        android.provider.Settings.System.getInt(context.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS)
    }.getOrNull() ?: 125
    return sys / 255f
}
