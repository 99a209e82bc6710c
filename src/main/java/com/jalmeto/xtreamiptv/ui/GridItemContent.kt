/*
 * Draws one channel's row of a time-window program guide inside a lazy list. It reads the
 * channel's events from a shared EPG map and starts a load when they are absent. Each event that
 * overlaps the window is placed horizontally with xOf and pxPerMin. Reminders add a border to
 * matching events, and tapping a cell passes the channel and event to tapEvent along with the
 * shared tappedState.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalmeto.xtreamiptv.data.EpgEvent
import com.jalmeto.xtreamiptv.data.LiveChannel
import com.jalmeto.xtreamiptv.data.Reminder

// One guide row: the channel's EPG events inside the visible time window, laid out on the
// timeline, with a red marker at the current time and a divider below.
@Composable
internal fun LazyItemScope.GridItemContent(items: List<LiveChannel>, idx: Int, vm: AppViewModel, epgState: State<Map<Int, List<EpgEvent>>>, totalW: Dp, nowX: Dp, windowStart: Long, windowMin: Int, nowMs: Long, remindersState: State<List<Reminder>>, pxPerMin: Float, tappedState: MutableState<Pair<LiveChannel, EpgEvent>?>) {
    val ch = items[idx]
    val evs = epgState.value[ch.id]
    // The effect is keyed on the channel id and on whether events are missing, so it restarts when
    // that flag flips, not on every change to other channels' map entries.
    LaunchedEffect(ch.id, evs == null) { loadChannelEpg(evs, vm, ch) }
    Column {
        Box(Modifier.width(totalW).height(54.dp)) {
            // A missing map entry means no events are known yet, so a placeholder stands in for
            // the cells.
            if (evs == null) {
                Text("Loading guide...", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp))
            } else {
                // The window length is converted from minutes to milliseconds; for example, 180
                // minutes adds 10,800,000 ms.
                val windowEnd = windowStart + windowMin * 60_000L
                // The comparisons are strict, so an event ending exactly at windowStart or
                // starting exactly at windowEnd is left out.
                for (ev in evs.filter { it.end > windowStart && it.start < windowEnd }) {
                    val onAir = ev.isOnAt(nowMs)
                    // A reminder matches only on the same channel id and the exact start time.
                    val hasRem = remindersState.value.any { it.channelId == ch.id && it.startMs == ev.start }
                    val x = xOf(windowStart, pxPerMin, ev.start)
                    // The cell width is the distance between the positions of start and end, and
                    // is raised to at least 3dp so very short events stay visible and tappable.
                    val cellW = xOf(windowStart, pxPerMin, ev.end) - x
                    Box(
                        modifier = Modifier.offset(x).width(if (cellW > 3.dp) cellW else 3.dp).fillMaxHeight().padding(1.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (onAir) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                            .then(if (hasRem) Modifier.border(1.5.dp, MaterialTheme.colorScheme.tertiary, RoundedCornerShape(4.dp)) else Modifier)
                            .clickable { tapEvent(ch, ev, tappedState) }.padding(horizontal = 5.dp, vertical = 3.dp),
                    ) {
                        Column {
                            Text(ev.title, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(fmtTime(ev.start), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                        }
                    }
                }
            }
            // The now marker is declared after the event cells, so it draws on top of them.
            Box(Modifier.offset(nowX).width(2.dp).fillMaxHeight().background(Color.Red))
        }
        HorizontalDivider(Modifier.width(totalW))
    }
}
