/*
 * Small building blocks for channel, poster and download rows and for the guide grid. Formatting
 * helpers turn epoch milliseconds into clock text and horizontal offsets, and event helpers pass
 * taps and loads on to AppViewModel. Composables draw a row's icon, headline, now and next text
 * and favourite star. The star reads the current favourites from a State and, when clicked, hands
 * vm.favItemFor(channel) to vm.toggleFavorite, so the icon follows whatever list that state holds
 * afterwards.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalmeto.xtreamiptv.data.DownloadItem
import com.jalmeto.xtreamiptv.data.EpgEvent
import com.jalmeto.xtreamiptv.data.LiveChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock time (HH:mm, device zone) of an epoch-millisecond instant. */
fun fmtTime(t: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))

/** Horizontal position of [t] on a guide row whose window starts at [windowStart]. */
fun xOf(windowStart: Long, pxPerMin: Float, t: Long): Dp = (((t - windowStart) / 60_000f) * pxPerMin).dp

/**
 * Stores the tapped channel and its programme as one pair in the shared state, so observers of
 * tappedState get both in a single change rather than two separate writes.
 */
fun tapEvent(ch: LiveChannel, ev: EpgEvent, tappedState: MutableState<Pair<LiveChannel, EpgEvent>?>) {
    tappedState.value = ch to ev
}

/** A guide row without events asks for the channel's full-day guide. */
fun loadChannelEpg(evs: List<EpgEvent>?, vm: AppViewModel, ch: LiveChannel) {
    // Only a null list triggers the load; an empty list counts as already loaded and asks for
    // nothing more.
    if (evs == null) vm.ensureGridEpg(ch)
}

/**
 * Asks vm for this channel's guide and returns whatever ensureEpg returns.
 */
fun ChannelLaunchEffect(vm: AppViewModel, channel: LiveChannel) = vm.ensureEpg(channel)

/**
 * A row tap starts live playback of the channel through vm.playLive.
 */
fun ChannelClick(vm: AppViewModel, channel: LiveChannel) = vm.playLive(channel)

@Composable
fun ChannelLeading(channel: LiveChannel) {
    // Loads the channel logo from channel.icon at 40 dp square, with no content description.
    AsyncImage(channel.icon, null, Modifier.size(40.dp))
}

@Composable
fun ChannelHeadline(channel: LiveChannel) {
    Text(channel.name)
}

@Composable
fun ChannelSupporting(nowEvent: EpgEvent?, now: Long, nextEvent: EpgEvent?) {
    Column {
        // Shown only when neither programme is known; if just one is known, only that one's line
        // appears.
        if (nowEvent == null && nextEvent == null) Text("No guide information")
        nowEvent?.let {
            // Whole minutes left, truncated by integer division: with end at 10:30:00 and now at
            // 10:05:30 the gap is 1,470,000 ms, which gives 24.
            val left = (it.end - now) / 60_000
            Text("Now: ${it.title} (${fmtTime(it.start)} - ${fmtTime(it.end)}, $left min left)")
        }
        // The next programme shows only its start time and title, in the smaller body style.
        nextEvent?.let { Text("Next: ${fmtTime(it.start)} ${it.title}", style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun ChannelTrailing(vm: AppViewModel, channel: LiveChannel, favs: State<List<LiveChannel>>) {
    // Favourite status is matched by channel id rather than by object, so a different LiveChannel
    // instance with the same id still counts.
    val isFav = favs.value.any { it.id == channel.id }
    // The click toggles the item that vm.favItemFor builds; the star changes only once favs holds
    // the new list.
    IconButton(onClick = { vm.toggleFavorite(vm.favItemFor(channel)) }) {
        // The content description flips with the state, and the tests find these buttons by these
        // exact descriptions.
        Icon(if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = if (isFav) "Remove from favorites" else "Add to favorites")
    }
}

@Composable
fun historyRemoveIcon() {
    // White close icon with its own description, so the history remove button can be found by
    // accessibility services and by tests.
    Icon(Icons.Filled.Close, contentDescription = "Remove from history", tint = Color.White)
}

@Composable
fun PosterFavoriteButtonContent(entry: PosterEntry) {
    // Same star and descriptions as ChannelTrailing, but the state comes from entry.isFav and the
    // icon has a fixed tint.
    Icon(if (entry.isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
        contentDescription = if (entry.isFav) "Remove from favorites" else "Add to favorites",
        tint = Color(0xFFFFD54F))
}

@Composable
fun DownloadButtonContent(entry: PosterEntry) {
    // A null download label shows as empty text rather than the word null.
    Text(entry.downloadLabel.orEmpty())
}

@Composable
fun DownloadHeadline(item: DownloadItem) {
    Text(item.title)
}

/**
 * Fixed button labels for download rows; deleteLabelNotDone shows Discard instead of Delete.
 */
@Composable fun cancelLabel() = Text("Cancel")
@Composable fun playLabel() = Text("Play")
@Composable fun deleteLabel() = Text("Delete")
@Composable fun resumeLabel() = Text("Resume")
@Composable fun deleteLabelNotDone() = Text("Discard")
