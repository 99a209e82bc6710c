/*
 * Renders one row of a lazy list of live channels. It takes the channel at the given index and
 * splits that channel's guide events into the current and next event at the fixed time now. It
 * shows both under the channel in a clickable list item, followed by a divider.
 */
package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jalmeto.xtreamiptv.data.EpgEvent
import com.jalmeto.xtreamiptv.data.LiveChannel
import com.jalmeto.xtreamiptv.data.nowAndNext

internal class GuideChannelItem(
    private val items: List<LiveChannel>,
    private val vm: AppViewModel,
    private val now: Long,
    private val epg: State<Map<Int, List<EpgEvent>>>,
    private val favs: State<List<LiveChannel>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Keyed on the channel id, so the effect restarts only when this row starts showing a
        // different channel.
        LaunchedEffect(channel.id) { ChannelLaunchEffect(vm, channel) }
        // A channel missing from the guide map gets an empty list instead of null. Reading epg
        // through State recomposes the row when the guide changes.
        val (nowEvent, nextEvent) = nowAndNext(epg.value[channel.id].orEmpty(), now)
        ListItem(
            leadingContent = {
                ChannelLeading(channel)
            },
            headlineContent = {
                ChannelHeadline(channel)
            },
            supportingContent = {
                ChannelSupporting(nowEvent, now, nextEvent)
            },
            trailingContent = {
                ChannelTrailing(vm, channel, favs)
            },
            modifier = Modifier.clickable {
                ChannelClick(vm, channel)
            },
        )
        HorizontalDivider()
    }
}
