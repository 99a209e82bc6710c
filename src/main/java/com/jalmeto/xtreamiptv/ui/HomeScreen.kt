package com.jalmeto.xtreamiptv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab as TabItem
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jalmeto.xtreamiptv.data.FavItem
import com.jalmeto.xtreamiptv.data.ParentalStore

private val sortNames = listOf("Sort: as served", "Sort: name", "Sort: newest")

/** Search, then order: 0 as served, 1 by name, 2 newest first. */
private fun <T> List<T>.arrange(query: String, mode: Int, name: (T) -> String, added: (T) -> Long): List<T> {
    val hits = filter { query.isBlank() || name(it).contains(query.trim(), ignoreCase = true) }
    return when (mode) {
        1 -> hits.sortedBy { name(it).lowercase() }
        2 -> hits.sortedByDescending(added)
        else -> hits.sortedBy(ApplySortSelector)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Pill(text: String, selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    Text(text, Modifier.clip(RoundedCornerShape(16.dp))
        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
        .combinedClickable(onClick = onClick, onLongClick = onLongClick)
        .padding(horizontal = 12.dp, vertical = 6.dp))
}

@Composable
fun HomeScreen(vm: AppViewModel) {
    val account by vm.activeAccount.collectAsState()
    val tab by vm.tab.collectAsState()
    val query by vm.query.collectAsState()
    val sortMode by vm.sortMode.collectAsState()
    val loadStatus by vm.loadStatus.collectAsState()
    val categories by vm.categories.collectAsState()
    val selectedCategory by vm.selectedCategory.collectAsState()
    val channels by vm.channels.collectAsState()
    val movies by vm.movies.collectAsState()
    val series by vm.series.collectAsState()
    val favState = vm.favorites.collectAsState()
    val favorites by favState
    val favLists by vm.favLists.collectAsState()
    val selectedFavList by vm.selectedFavList.collectAsState()
    val history by vm.history.collectAsState()
    val showGuide by vm.showGuide.collectAsState()
    val epg = vm.epgByChannel.collectAsState()
    val lockedCats by vm.lockedCats.collectAsState()
    val unlocked by vm.parentalUnlocked.collectAsState()
    val hasPin by vm.parentalHasPin.collectAsState()
    val updateInfo by vm.updateInfo.collectAsState()
    val updateDismissed by vm.updateDismissed.collectAsState()
    val updateProgress by vm.updateProgress.collectAsState()
    val updateMessage by vm.updateMessage.collectAsState()
    var showSettings by remember { mutableStateOf(false) }
    var pinThen by remember { mutableStateOf<(() -> Unit)?>(null) }
    var newList by remember { mutableStateOf<String?>(null) }
    var moving by remember { mutableStateOf<FavItem?>(null) }
    val favLive = remember { derivedStateOf { favState.value.filter { it.type == FavItem.LIVE }.map { it.toLiveChannel() } } }
    val now = rememberNow()
    // Reading lockedCats and unlocked here (not only inside isLocked) makes the lists recompose with them.
    fun visible(categoryId: String?) = lockedCats.isEmpty() || unlocked || !vm.isLocked(tab, categoryId)
    fun isFav(item: FavItem) = favorites.any { it.key() == item.key() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(account?.name.orEmpty(), Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.titleMedium, maxLines = 1)
            IconButton(onClick = { vm.switchAccount() }) { Icon(Icons.Filled.Person, "Profiles") }
            IconButton(onClick = { vm.refreshCurrentTab() }) { Icon(Icons.Filled.Refresh, "Refresh") }
            IconButton(onClick = { vm.showGrid.value = true }) { Icon(Icons.Filled.GridView, "Guide grid") }
            IconButton(onClick = { vm.showDownloads.value = true }) { Icon(Icons.Filled.Download, "Downloads") }
            IconButton(onClick = { showSettings = true }) { Icon(Icons.Filled.Settings, "Settings") }
        }
        if (showSettings) SettingsPanel(vm) { showSettings = false }
        pinThen?.let { then ->
            var pin by remember { mutableStateOf("") }
            var wrong by remember { mutableStateOf(false) }
            InlinePanel("Enter PIN", { pinThen = null }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(pin, { pin = it }, Modifier.weight(1f), label = { Text("PIN") }, singleLine = true)
                    TextButton(onClick = { if (vm.verifyPin(pin)) { pinThen = null; then() } else wrong = true }) { Text("OK") }
                }
                if (wrong) Text("Wrong PIN", color = MaterialTheme.colorScheme.error)
            }
        }
        newList?.let { name ->
            InlinePanel("New list", { newList = null }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { newList = it }, Modifier.weight(1f), label = { Text("List name") }, singleLine = true)
                    TextButton(onClick = { vm.createFavList(name); newList = null }) { Text("Create") }
                }
            }
        }
        updateInfo?.takeIf { !updateDismissed }?.let { info ->
            Card(Modifier.fillMaxWidth().padding(8.dp)) {
                Column(Modifier.padding(8.dp)) {
                    Text("Update ${info.versionName} available", style = MaterialTheme.typography.titleSmall)
                    info.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    updateProgress?.let { p -> LinearProgressIndicator(progress = { p / 100f }, modifier = Modifier.fillMaxWidth()) }
                    updateMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row {
                        Button(onClick = { vm.startUpdate() }) { Text("Update now") }
                        TextButton(onClick = { vm.updateDismissed.value = true }) { Text("Later") }
                    }
                }
            }
        }
        if (history.isNotEmpty()) {
            val strip = HistoryStripItem(history, vm)
            LazyRow(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(history.size, key = HistoryStripKey({ "${it.kind}:${it.id}" }, history),
                    contentType = HistoryStripContentType(HistoryStripDefaultContentType, history)) { strip(this, it) }
            }
        }
        TabRow(selectedTabIndex = tab.ordinal) {
            listOf("Live", "Movies", "Series", "Favorites").forEachIndexed { i, label ->
                TabItem(selected = tab.ordinal == i, onClick = { vm.loadTab(Tab.entries[i]) }, text = { Text(label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { vm.query.value = it }, Modifier.weight(1f).padding(4.dp),
                placeholder = { Text("Search") }, singleLine = true)
            TextButton(onClick = { vm.setSortMode((sortMode + 1) % 3) }) { Text(sortNames[sortMode.coerceIn(0, 2)]) }
        }
        loadStatus?.let { Text(it, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall) }

        if (tab == Tab.FAVORITES) {
            val current = selectedFavList ?: FavItem.DEFAULT_LIST
            LazyRow(Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(favLists) { name -> FilterChip(current == name, { vm.selectedFavList.value = name }, { Text(name) }) }
                item { TextButton(onClick = { newList = "" }) { Text("New list") } }
                if (current != FavItem.DEFAULT_LIST) item { TextButton(onClick = { vm.deleteFavList(current) }) { Text("Delete list") } }
            }
            val items = favorites.filter { it.listName() == current }.arrange(query, sortMode, { it.name }, { 0L })
            LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxSize()) {
                items(items) { f ->
                    PosterGridItem(PosterEntry(f.name, f.icon, null, true,
                        onClick = {
                            when {
                                f.type == FavItem.LIVE && f.url != null -> vm.playDirect(f.url, f.name)
                                f.type == FavItem.LIVE -> vm.playLive(f.toLiveChannel())
                                f.type == FavItem.MOVIE -> vm.playMovie(f.toMovie())
                                else -> vm.openSeries(f.toSeriesItem())
                            }
                        },
                        onToggleFav = { vm.toggleFavorite(f) },
                        downloadLabel = "Move to list", onDownload = { moving = f }))
                }
            }
        } else {
            LazyRow(Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { Pill("All", selectedCategory == null, { vm.selectCategory(null) }) }
                items(categories, key = { it.id }) { c ->
                    val locked = ParentalStore.key(tab.name, c.id) in lockedCats
                    Pill(if (locked) "${c.name} (locked)" else c.name, selectedCategory == c.id,
                        onClick = { if (vm.isLocked(tab, c.id)) pinThen = { vm.selectCategory(c.id) } else vm.selectCategory(c.id) },
                        onLongClick = if (!hasPin) null else {
                            { if (locked) pinThen = { vm.unlockCategory(tab, c.id) } else vm.lockCategory(tab, c.id) }
                        })
                }
            }
            when (tab) {
                Tab.LIVE -> {
                    val list = channels.filter { visible(it.categoryId) }.arrange(query, sortMode, { it.name }, { 0L })
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Guide", Modifier.padding(end = 8.dp))
                        Switch(checked = showGuide, onCheckedChange = { vm.showGuide.value = it })
                    }
                    if (showGuide) {
                        val row = GuideChannelItem(list, vm, now, epg, favLive)
                        LazyColumn(Modifier.fillMaxSize()) { items(list.size) { row(this, it) } }
                    } else LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxSize()) {
                        items(list) { ch ->
                            val fav = vm.favItemFor(ch)
                            PosterGridItem(PosterEntry(ch.name, ch.icon, null, isFav(fav),
                                onClick = { vm.playLive(ch) }, onToggleFav = { vm.toggleFavorite(fav) }))
                        }
                    }
                }
                Tab.MOVIES -> {
                    val list = movies.filter { visible(it.categoryId) }.arrange(query, sortMode, { it.name }, { it.added })
                    LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxSize()) {
                        items(list) { m ->
                            PosterGridItem(PosterEntry(m.name, m.icon, m.rating, isFav(FavItem.of(m)),
                                onClick = { vm.playMovie(m) }, onToggleFav = { vm.toggleFavorite(FavItem.of(m)) },
                                downloadLabel = downloadLabel(vm, "movie", m.id),
                                onDownload = { vm.downloadButtonAction("movie", m.id) { vm.downloadMovie(m) } }))
                        }
                    }
                }
                else -> {
                    val list = series.filter { visible(it.categoryId) }.arrange(query, sortMode, { it.name }, { it.lastModified })
                    LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxSize()) {
                        items(list) { s ->
                            PosterGridItem(PosterEntry(s.name, s.cover, s.rating, isFav(FavItem.of(s)),
                                onClick = { vm.openSeries(s) }, onToggleFav = { vm.toggleFavorite(FavItem.of(s)) }))
                        }
                    }
                }
            }
        }
    }

    moving?.let { item ->
        AlertDialog(
            onDismissRequest = { moving = null },
            title = { Text("Move to list") },
            text = {
                Column {
                    favLists.filter { it != item.listName() }.forEach { l ->
                        TextButton(onClick = { vm.moveFavorite(item, l); moving = null }) { Text(l) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { moving = null }) { Text("Cancel") } },
        )
    }
}
