/*
 * Draws a TV-guide grid. It collects channels, categories, programme data, reminders and a notice
 * from the view model, filters the channels, and lays out a fixed label column beside a timeline
 * that scrolls sideways, with each programme block placed by xOf. The label list and the programme
 * list each have their own lazy list state, and two snapshotFlow collectors keep them at the same
 * scroll position. Tapping a block stores a channel/event pair in selected, which opens a dialog
 * whose action depends on where the event sits relative to now. Reminders go through
 * rememberReminderSetter, which on Android 13+ asks for notification permission before calling
 * vm.setReminder. rememberNow supplies a clock that ticks once a minute.
 */
package com.jalmeto.xtreamiptv.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalmeto.xtreamiptv.data.EpgEvent
import com.jalmeto.xtreamiptv.data.LiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** TV-guide grid: channels down the side, programmes laid along a shared time axis. */
@Composable
fun GridScreen(vm: AppViewModel) {
    // Each collected flow is read as Compose state, so every new emission recomposes the grid with
    // the latest value.
    val channels by vm.channels.collectAsState()
    val categories by vm.categories.collectAsState()
    val epg by vm.epgByChannel.collectAsState()
    val reminders by vm.reminders.collectAsState()
    val notice by vm.notice.collectAsState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Held with plain remember, so the search text and the chosen category are lost whenever
    // GridScreen leaves composition.
    var query by remember { mutableStateOf("") }
    // Selected category (null = All).
    var categoryId by remember { mutableStateOf<String?>(null) }

    // Name search + category pill are AND'ed.
    val filtered = remember(channels, query, categoryId) {
        // Matching is a case-insensitive substring test, done by lowercasing both sides, so "bbc"
        // matches "BBC One"; a blank query lets every channel through. The list is recomputed only
        // when channels, query or categoryId change.
        channels.filter { ch ->
            (categoryId == null || ch.categoryId == categoryId) &&
                (query.isBlank() || ch.name.lowercase().contains(query.lowercase()))
        }
    }

    // Time axis: 3dp/min over a 12h window starting one half-hour slot before the current one.
    val rowHeight = 22.dp
    val channelWidth = 118.dp
    val pxPerMin = 3f
    val windowMs = 12L * 3600_000L
    val halfHourMs = 1_800_000L
    // Steps back half an hour, then floors to a multiple of 30 minutes on the epoch clock: 10:47
    // becomes 10:17 and then 10:00, and 10:05 becomes 9:35 and then 9:30. With no remember keys
    // the value is fixed for as long as the screen stays composed, so programme positions never
    // shift under the user.
    val startMs = remember { (System.currentTimeMillis() - halfHourMs) / halfHourMs * halfHourMs }
    val endMs = startMs + windowMs
    // 12 h is 720 minutes, and at 3 dp a minute that gives 2160 dp, the width shared by the axis,
    // the divider and every programme row.
    val totalW = (windowMs / 60_000f * pxPerMin).dp
    // Unlike startMs, it follows the clock: the now line, the current-programme tint and the
    // dialog's Watch now / Remind me choice move on while this screen stays open.
    val now = rememberNow()
    // Converts a timestamp to a horizontal offset from startMs. An event 30 minutes after startMs
    // lands at 90 dp. Times before startMs give negative offsets, so blocks that started earlier
    // are drawn partly left of the axis origin.
    fun xOf(t: Long): Dp = (((t - startMs) / 60_000f) * pxPerMin).dp
    // Recomputed on every clock tick, so the red line and any scroll to now use the latest minute.
    val nowX = xOf(now)

    val hScroll = rememberScrollState()
    // Scroll the timeline so "now" sits 40px from the left edge on first composition.
    LaunchedEffect(Unit) {
        // scrollTo takes pixels, so nowX is converted with the screen density, and the 40 is
        // pixels, not dp. When the screen opens, now is 30 to 60 minutes after startMs, so nowX is
        // 90 to 180 dp and the target is normally positive. The check skips a scroll to a negative
        // position.
        val target = (with(density) { nowX.toPx() }).toInt() - 40
        if (target > 0) hScroll.scrollTo(target)
    }

    // Vertical sync: channel labels and programme rows have separate lazy list
    // states, linked both ways. Whichever list the user scrolls, the other follows.
    val labelListState = rememberLazyListState()
    val dataListState = rememberLazyListState()
    // Before scrolling, it compares the other list's position with the emitted pair. When one list
    // follows the other, the follower's own flow emits the same index and offset, the first list
    // is already there, and no further scroll starts, so the two collectors do not drive each
    // other in a loop. This only lines rows up because both lists hold the same items at the same
    // row height.
    LaunchedEffect(labelListState) {
        snapshotFlow {
                labelListState.firstVisibleItemIndex to
                    labelListState.firstVisibleItemScrollOffset
            }
            .distinctUntilChanged()
            .collect {
                if (dataListState.firstVisibleItemIndex != it.first ||
                    dataListState.firstVisibleItemScrollOffset != it.second
                ) dataListState.scrollToItem(it.first, it.second)
            }
    }
    // Keyed on the state object, which remember keeps stable, so this collector starts once and
    // runs until the screen leaves composition.
    LaunchedEffect(dataListState) {
        snapshotFlow {
                dataListState.firstVisibleItemIndex to
                    dataListState.firstVisibleItemScrollOffset
            }
            .distinctUntilChanged()
            .collect {
                if (labelListState.firstVisibleItemIndex != it.first ||
                    labelListState.firstVisibleItemScrollOffset != it.second
                ) labelListState.scrollToItem(it.first, it.second)
            }
    }

    // Tapped program -> detail/actions dialog.
    var selected by remember { mutableStateOf<Pair<LiveChannel, EpgEvent>?>(null) }
    // Controls the reminders-list dialog that the clock icon in the header opens.
    var showReminders by remember { mutableStateOf(false) }
    // Returns a function that either sets the reminder directly or first asks for the notification
    // permission. Callers just pass the channel and the event.
    val setReminder = rememberReminderSetter(vm)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Guide Grid", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.Top) {
                // Repeats the first-composition scroll, using the nowX of the latest
                // recomposition, so after some minutes it lands further right than the initial
                // jump did.
                TextButton(onClick = {
                    scope.launch {
                        val target =
                            (with(density) { nowX.toPx() }).toInt() - 40
                        if (target > 0) hScroll.scrollTo(target)
                    }
                }) { Text("Now") }
                // Reminders-list icon + count badge.
                TextButton(onClick = { showReminders = true }) {
                    // The badge is composed only when at least one reminder exists, so an empty
                    // list shows just the icon.
                    BadgedBox(
                        badge = {
                            if (reminders.isNotEmpty()) {
                                Badge { Text(reminders.size.toString()) }
                            }
                        },
                    ) { Icon(Icons.Outlined.AccessTime, contentDescription = "Reminders") }
                }
                // Closing only writes false to vm.showGrid; this function holds no visibility
                // state of its own.
                TextButton(onClick = { vm.showGrid.value = false }) { Text("Close") }
            }
        }

        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text("Search channels…") }, singleLine = true,
        )

        // Category chips — "All" plus one per live category.
        if (categories.isNotEmpty()) {
            // The row is omitted entirely when there are no categories. The chip ids are used as
            // lazy keys, and Compose rejects duplicate keys, so category ids must be unique.
            LazyRow(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The "All" chip is a separate leading item, so it keeps its place ahead of the
                // category chips and clears the filter by resetting categoryId to null.
                item {
                    FilterChip(
                        selected = categoryId == null,
                        onClick = { categoryId = null },
                        label = { Text("All") },
                    )
                }
                items(categories, key = { it.id }) { category ->
                    FilterChip(
                        selected = categoryId == category.id,
                        onClick = { categoryId = category.id },
                        label = { Text(category.name) },
                    )
                }
            }
        }

        // The banner shows while vm.notice holds text. OK writes null back, which removes the row
        // on the next recomposition.
        notice?.let {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { vm.notice.value = null }) { Text("OK") }
            }
        }

        // With an empty filter result, the grid, its list states' contents and the per-row loading
        // effects are not composed at all.
        if (filtered.isNotEmpty()) {
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // Channel label column, kept row-aligned with the programme rows
                // through the synced list states.
                Column(Modifier.width(channelWidth).fillMaxHeight()) {
                    // Takes the same height as the time-axis row so that the first label lines up
                    // with the first programme row.
                    Box(Modifier.height(rowHeight).fillMaxWidth()) // corner spacer aligns w/ axis
                    LazyColumn(Modifier.fillMaxHeight(), state = labelListState) {
                        // Channel ids are the lazy keys here and in the programme list, so both
                        // lists give the same item the same index.
                        items(filtered, key = { it.id }) { ch ->
                            Text(
                                ch.name,
                                Modifier.fillMaxWidth().height(rowHeight).padding(horizontal = 4.dp),
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // Shared horizontal scroller (axis + all rows together)
                Column(Modifier.weight(1f).fillMaxHeight().horizontalScroll(hScroll)) {
                    // Time axis
                    Box(Modifier.width(totalW).height(rowHeight)) {
                        // Draws hourly ticks from startMs through endMs inclusive, which is 13
                        // ticks. Because startMs may fall on a half hour, ticks can sit at :30: a
                        // start of 9:30 gives labels 9:30, 10:30 and so on up to 21:30.
                        var t = startMs
                        while (t <= endMs) {
                            Box(
                                Modifier.offset(xOf(t), 0.dp).width(1.dp).fillMaxHeight()
                                    .background(MaterialTheme.colorScheme.outlineVariant),
                            )
                            Text(
                                fmtTime(t),
                                Modifier.offset(xOf(t) + 4.dp, 4.dp),
                                style = MaterialTheme.typography.labelSmall,
                            )
                            t += 3_600_000L
                        }
                        // Drawn after the ticks so the now marker paints over any tick at the same
                        // spot.
                        Box(
                            Modifier.offset(nowX, 0.dp).width(2.dp).fillMaxHeight()
                                .background(Color.Red),
                        )
                    }
                    HorizontalDivider(Modifier.width(totalW))

                    // Programme rows, vertically synced with the label column (see above).
                    LazyColumn(Modifier.width(totalW).fillMaxHeight(), state = dataListState) {
                        // The loading effect runs when a channel's row enters composition.
                        // Channels are requested as they scroll into view, and again if a row
                        // leaves and comes back.
                        items(filtered, key = { it.id }) { ch ->
                            LaunchedEffect(ch.id) { vm.ensureGridEpg(ch) }
                            // One row per channel.
                            Box(Modifier.width(totalW).height(rowHeight)) {
                                // A channel with no entry in the map gets an empty row of the same
                                // height, which keeps the two lists aligned.
                                for (ev in epg[ch.id].orEmpty()) {
                                    val x = xOf(ev.start)
                                    // Width comes from duration at the same 3 dp a minute, so a
                                    // 30-minute show is 90 dp wide. One dp is then taken off so
                                    // that neighbouring blocks show a gap.
                                    val w = (((ev.end - ev.start) / 60_000f) * pxPerMin).dp
                                    // Tint: current programme strongest, then reminded,
                                    // then archive-eligible, then plain.
                                    val rem = ev.start > now &&
                                        reminders.any { r ->
                                            r.channelId == ch.id && r.startMs == ev.start
                                        }
                                    // A reminder tint needs ev.start > now, so a reminded show
                                    // that has already begun drops the reminder colour and takes
                                    // the current or plain tint.
                                    val isCurrent = ev.isOnAt(now)
                                    // Priority order: a current show that also has a reminder or
                                    // an archive still gets primaryContainer. A past show on a
                                    // channel with tvArchive == 1 gets secondaryContainer. Past
                                    // shows on other channels fall to the plain surface colour.
                                    val bg = when {
                                        isCurrent -> MaterialTheme.colorScheme.primaryContainer
                                        else -> when {
                                            rem -> Color(0xFFFFE082).copy(alpha = 0.55f)
                                            ev.end <= now && ch.tvArchive == 1 ->
                                                MaterialTheme.colorScheme.secondaryContainer
                                            else -> MaterialTheme.colorScheme.surfaceContainerHigh
                                        }
                                    }
                                    // The border ignores reminders: current shows and past archive
                                    // shows share the primary outline, and everything else gets
                                    // outlineVariant.
                                    val bdr = when {
                                        isCurrent -> MaterialTheme.colorScheme.primary
                                        ev.end <= now && ch.tvArchive == 1 ->
                                            MaterialTheme.colorScheme.primary
                                        else -> MaterialTheme.colorScheme.outlineVariant
                                    }
                                    // The offset moves the block without affecting layout, so each
                                    // block is placed purely by its start time. The click stores
                                    // the channel with the event, which opens the dialog below.
                                    Box(
                                        Modifier.offset(x, 0.dp).width(w - 1.dp).fillMaxHeight()
                                            .background(bg)
                                            .border(0.5.dp, bdr)
                                            .clickable { selected = ch to ev }
                                            .padding(horizontal = 3.dp),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        Text(
                                            "${fmtTime(ev.start)} ${ev.title}",
                                            style = MaterialTheme.typography.labelSmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            // Current programme is bold.
                                            fontWeight = if (isCurrent) FontWeight.Bold else null,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Also shown while channels are still empty, since an empty list and a list with no
            // matches look the same here.
            Text("No channels match.", Modifier.padding(12.dp))
        }
    }

    // Programme actions: current -> Watch now; future -> Remind me, or Cancel
    // reminder if already set; past on an archive channel -> Watch from archive.
    selected?.let { (ch, ev) ->
        val existing = reminders.firstOrNull { it.channelId == ch.id && it.startMs == ev.start }
        // existing matches on channel id and start time, the same key the grid's reminder tint
        // uses. A past show on a channel whose tvArchive is not 1 gets no confirm button, only
        // Close.
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                if (ev.isOnAt(now)) {
                    TextButton(onClick = { selected = null; vm.playLive(ch) }) { Text("Watch now") }
                } else if (ev.start > now) {
                    if (existing != null) {
                        TextButton(onClick = { vm.cancelReminder(existing); selected = null }) {
                            Text("Cancel reminder")
                        }
                    } else {
                        TextButton(onClick = { setReminder(ch, ev); selected = null }) { Text("Remind me") }
                    }
                } else if (ch.tvArchive == 1) {
                    // Archive viewing is handed off by setting vm.guideChannel rather than
                    // starting playback here.
                    TextButton(onClick = { selected = null; vm.guideChannel.value = ch }) {
                        Text("Watch from archive")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("Close") }
            },
            title = { Text(ev.title) },
            text = {
                val desc = ev.description?.let { "\n\n$it" } ?: ""
                Text("${ch.name}\n${fmtTime(ev.start)} - ${fmtTime(ev.end)}$desc")
            },
        )
    }

    // Reminders list, sorted soonest-first; tap the bell to cancel one.
    if (showReminders) {
        // Cancelling from this list leaves the dialog open, and the row disappears once
        // vm.reminders emits the shorter list.
        AlertDialog(
            onDismissRequest = { showReminders = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showReminders = false }) { Text("Close") }
            },
            title = { Text("Program Reminders") },
            text = {
                Column(Modifier) {
                    if (reminders.isEmpty()) {
                        Text(
                            "No reminders set. Tap a future program in the grid to set one.",
                        )
                    }
                    // Sorting makes a fresh copy on each recomposition; the view model's list
                    // keeps its own order.
                    for (r in reminders.sortedBy { it.startMs }) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Single line + ellipsis.
                                Text(r.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    "${r.channelName} - ${fmtTime(r.startMs)}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The icon has a null content description, so the button carries no
                            // label for accessibility services.
                            TextButton(onClick = { vm.cancelReminder(r) }) {
                                Icon(Icons.Outlined.NotificationsActive, null)
                            }
                        }
                    }
                }
            },
        )
    }
}

/** The current time, moved on a minute at a time while the caller stays composed. */
@Composable
internal fun rememberNow(): Long {
    // The first update comes 60 seconds after first composition, not at a minute boundary, so the
    // value can trail the wall clock by up to a minute. The loop is cancelled when the caller
    // leaves composition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(60_000); now = System.currentTimeMillis() } }
    return now
}

/**
 * Sets a programme reminder. Reminders post notifications: on Android 13+ POST_NOTIFICATIONS is
 * asked for first.
 */
@Composable
internal fun rememberReminderSetter(vm: AppViewModel): (LiveChannel, EpgEvent) -> Unit {
    // The context is read here so that the returned lambda can check the permission when it is
    // called.
    val context = LocalContext.current
    // A reminder waiting on the notification-permission request; set once the
    // permission result comes back.
    var pendingReminder by remember { mutableStateOf<Pair<LiveChannel, EpgEvent>?>(null) }
    // The callback ignores the grant result: a pending reminder is set whether the user allowed or
    // denied notifications. It is then cleared.
    val notifPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            pendingReminder?.let { (ch, ev) -> vm.setReminder(ch, ev) }
            pendingReminder = null
        }
    // The returned lambda is not remembered, so each recomposition hands out a new function
    // instance.
    return { ch, ev ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Stored before launching so that the result callback can find it. Only one slot
            // exists, so a second tap before the result arrives replaces the first pending
            // reminder. Below Android 13, or with the permission already granted, the reminder is
            // set at once.
            pendingReminder = ch to ev
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else vm.setReminder(ch, ev)
    }
}
