/*
 * Holds the screen state as state flows and drives it: profiles restored at startup, catalogue
 * browsing with a per-account cache, favorites, EPG guide and grid, reminders, parental locks,
 * watch history, offline downloads and app updates. activateAccount is the hub: it resets the
 * cache, sets credentials and auth, and calls loadTab, whose lists selectCategory later filters in
 * memory. Play methods put a PlayRequest into play, and the player's calls to reportProgress and
 * onPlaybackEnded read that request to know what is running. Network work runs in viewModelScope;
 * downloads run on Dispatchers.IO and change the shared downloads flow through update before each
 * persist.
 */
package com.jalmeto.xtreamiptv.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalmeto.xtreamiptv.data.Account
import com.jalmeto.xtreamiptv.data.AccountsStore
import com.jalmeto.xtreamiptv.data.AuthInfo
import com.jalmeto.xtreamiptv.data.Category
import com.jalmeto.xtreamiptv.data.CredentialsStore
import com.jalmeto.xtreamiptv.data.DownloadItem
import com.jalmeto.xtreamiptv.data.DownloadsStore
import com.jalmeto.xtreamiptv.data.EpgEvent
import com.jalmeto.xtreamiptv.data.Episode
import com.jalmeto.xtreamiptv.data.FavItem
import com.jalmeto.xtreamiptv.data.FavoritesStore
import com.jalmeto.xtreamiptv.data.HistoryStore
import com.jalmeto.xtreamiptv.data.LiveChannel
import com.jalmeto.xtreamiptv.data.M3uApi
import com.jalmeto.xtreamiptv.data.Movie
import com.jalmeto.xtreamiptv.data.ParentalStore
import com.jalmeto.xtreamiptv.data.Reminder
import com.jalmeto.xtreamiptv.data.ReminderScheduler
import com.jalmeto.xtreamiptv.data.ReminderStore
import com.jalmeto.xtreamiptv.data.SeriesItem
import com.jalmeto.xtreamiptv.data.StreamUrls
import com.jalmeto.xtreamiptv.data.UpdateInfo
import com.jalmeto.xtreamiptv.data.Updater
import com.jalmeto.xtreamiptv.data.WatchEntry
import com.jalmeto.xtreamiptv.data.XtreamApi
import com.jalmeto.xtreamiptv.data.XtreamCredentials
import com.jalmeto.xtreamiptv.data.downloadsDir
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit

/**
 * Built on the Application so the stores and preferences below live as long as the ViewModel.
 * State is exposed as public MutableStateFlows, so callers can both read and set them.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    // ===== Startup: restore saved accounts =====
    private val store = CredentialsStore(app)
    private val favStore = FavoritesStore(app)
    private val accountsStore = AccountsStore(app)
    internal val api = XtreamApi()
    private val m3uApi = M3uApi()
    private val parentalStore = ParentalStore(app)
    private val historyStore = HistoryStore(app)
    private val downloadsStore = DownloadsStore(app)
    private val reminderStore = ReminderStore(app)
    /**
     * Private preferences file that holds only the sort_mode and autoplay_next choices read and
     * written further down.
     */
    private val uiPrefs = app.getSharedPreferences("ui", Context.MODE_PRIVATE)

    // ===== Favorites: items + groups/lists =====
    val favorites = MutableStateFlow<List<FavItem>>(favStore.load())
    /**
     * Names of the favorite lists. restoreFromJson rebuilds this with FavItem.DEFAULT_LIST first.
     */
    val favLists = MutableStateFlow<List<String>>(favStore.loadLists())
    /**
     * Null means no list is chosen. createFavList selects the list it creates, and deleteFavList
     * clears the selection when the selected list goes.
     */
    val selectedFavList = MutableStateFlow<String?>(null)

    // ===== Accounts / session =====
    val accounts = MutableStateFlow<List<Account>>(emptyList())
    /**
     * Null while no profile is open. activateAccount sets it and switchAccount clears it.
     */
    val activeAccount = MutableStateFlow<Account?>(null)
    val sessionOn = MutableStateFlow(false)          // true once a profile is active
    val resumable = MutableStateFlow(false)          // manual sign-out -> offer Resume
    val notice = MutableStateFlow<String?>(null)     // transient confirmations (downloads, reminders, restores)

    // ===== Auth =====
    val credentials = MutableStateFlow<XtreamCredentials?>(null)   // Xtream accounts only
    /**
     * Legacy single login from CredentialsStore. Only addXtreamAccount and forgetSavedLogin change
     * it after startup.
     */
    val savedCredentials = MutableStateFlow(store.load())
    /**
     * Filled by the authenticate call that activateAccount launches. Stays null for M3U profiles
     * and after sign-out.
     */
    val auth = MutableStateFlow<AuthInfo?>(null)
    val error = MutableStateFlow<String?>(null)
    /**
     * Shared busy flag. Each network action sets it and clears it again in its finally block.
     */
    val loading = MutableStateFlow(false)

    // ===== Browsing =====
    val tab = MutableStateFlow(Tab.LIVE)
    /**
     * Null means all categories. loadTab resets it on every tab change.
     */
    val selectedCategory = MutableStateFlow<String?>(null)
    val categories = MutableStateFlow<List<Category>>(emptyList())
    val channels = MutableStateFlow<List<LiveChannel>>(emptyList())
    val movies = MutableStateFlow<List<Movie>>(emptyList())
    val series = MutableStateFlow<List<SeriesItem>>(emptyList())
    val episodes = MutableStateFlow<List<Episode>>(emptyList())
    /**
     * Series whose episodes are open. playEpisode and downloadEpisode take the series id and cover
     * from it.
     */
    val episodesFor = MutableStateFlow<SeriesItem?>(null)

    // ===== Player =====
    val play = MutableStateFlow<PlayRequest?>(null)

    // ===== History / resume =====
    val history = MutableStateFlow<List<WatchEntry>>(emptyList())

    // ===== Downloads, update channel, autoplay =====
    val showDownloads = MutableStateFlow(false)
    val updateChannel = MutableStateFlow(Updater.channel(app))
    val autoplayNext = MutableStateFlow(uiPrefs.getBoolean("autoplay_next", true))
    val downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    /**
     * Maps a download key to its percent while a job runs. The value is -1 when the server gave no
     * size, and the entry is removed when the job ends.
     */
    val downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())

    // ===== Loading status =====
    val loadStatus = MutableStateFlow<String?>(null)   // transient loading detail

    // ===== Search + sort =====
    val query = MutableStateFlow("")
    /**
     * Sort choice restored from preferences, 0 when never set. setSortMode keeps the two in step.
     */
    val sortMode = MutableStateFlow(uiPrefs.getInt("sort_mode", 0))

    // ===== M3U catalogue (lives only under the active account) =====
    private var m3uAll: List<LiveChannel> = emptyList()
    /**
     * Account whose playlist m3uAll holds. When this differs from the active account, or is null
     * after refreshCurrentTab, the next Live load in loadTab fetches the playlist again.
     */
    private var m3uAccountId: String? = null
    /**
     * Filled in loadTab. Each channel id is derived from its url, so playLive and favItemFor can
     * find the url from the channel id alone.
     */
    private val m3uUrls = mutableMapOf<Int, String>()   // synthetic id -> stream url

    // ===== Catalogue cache (per Xtream account.id) =====
    // Cleared on refresh or account switch.
    private var cacheAccountId: String? = null
    /**
     * Full, unfiltered lists for cacheAccountId. When one is non-null, selectCategory filters it
     * in memory; when it is null, selectCategory fetches the category from the server.
     */
    internal var cachedChannels: List<LiveChannel>? = null
    internal var cachedMovies: List<Movie>? = null
    internal var cachedSeries: List<SeriesItem>? = null
    internal val cachedCats = mutableMapOf<Tab, List<Category>>()

    /**
     * Drops the owner id together with every list, so activateAccount's id check and the cached
     * data never disagree.
     */
    private fun clearCatalogueCache() {
        cacheAccountId = null
        cachedChannels = null
        cachedMovies = null
        cachedSeries = null
        cachedCats.clear()
    }

    /** Forces a reload of categories + the current tab. */
    fun refreshCurrentTab() {
        val t = tab.value
        // Favorites come from local storage, so there is nothing to reload.
        if (t == Tab.FAVORITES) return
        val acc = activeAccount.value ?: return
        if (acc.type == "m3u") {
            m3uAccountId = null           // one fetch for the whole playlist; force a new one
            loadTab(t)
            return
        }
        // Xtream case: only the current tab's list and its categories are dropped, so the other
        // tabs keep their cache. loadTab then fetches them again.
        when (t) {
            Tab.LIVE -> cachedChannels = null
            Tab.MOVIES -> cachedMovies = null
            Tab.SERIES -> cachedSeries = null
            Tab.FAVORITES -> {}
        }
        cachedCats.remove(t)
        loadTab(t)
    }

    // ===== EPG-first guide =====
    // One-shot per channel.
    val epgByChannel = MutableStateFlow<Map<Int, List<EpgEvent>>>(emptyMap())
    /**
     * Visibility of the guide panel. loadTab hides it on every tab change, and switchAccount hides
     * it on sign-out.
     */
    val showGuide = MutableStateFlow(false)
    /**
     * Channel ids with a compact EPG fetch running. ensureEpg guards this with synchronized, so
     * two calls for one id start only one fetch.
     */
    private val epgInFlight = mutableSetOf<Int>()

    // ===== Full-day grid =====
    // Channels whose full-day EPG has been loaded this session.
    private val epgFullLoaded = mutableSetOf<Int>()
    private val epgGate = kotlinx.coroutines.sync.Semaphore(4)   // cap concurrent EPG fetches
    val guideChannel = MutableStateFlow<LiveChannel?>(null)
    val channelPrograms = MutableStateFlow<List<EpgEvent>>(emptyList())
    val programsLoading = MutableStateFlow(false)
    /**
     * Id of the channel whose programme list was asked for last; replies for any other id are not
     * shown. It is 0 until loadPrograms first runs.
     */
    private var programsFor = 0

    // ===== Full-day grid =====
    val showGrid = MutableStateFlow(false)
    /**
     * Channel ids with a grid EPG fetch running. This is kept apart from epgInFlight, so a compact
     * fetch for a row does not stop its full-day fetch.
     */
    private val gridInFlight = mutableSetOf<Int>()

    // ===== Programme reminders =====
    val reminders = MutableStateFlow(
        reminderStore.all().filter { it.endMs > System.currentTimeMillis() },
    )

    // ===== Parental controls (PIN + per-category locks) =====
    val parentalHasPin = MutableStateFlow(parentalStore.pin() != null)
    /**
     * Holds keys built by ParentalStore.key from the tab name and the category id.
     */
    val lockedCats = MutableStateFlow(parentalStore.locked())
    val parentalUnlocked = MutableStateFlow(false)   // on-demand unlock; resets when a profile closes

    // ===== In-app updates =====
    val updateInfo = MutableStateFlow<UpdateInfo?>(null)   // non-null = an update is available
    val updateDismissed = MutableStateFlow(false)          // dismissed this session
    val updateProgress = MutableStateFlow<Int?>(null)      // download %; null = not downloading
    val updateMessage = MutableStateFlow<String?>(null)    // errors and guidance

    // ===== In-flight download jobs + calls =====
    private val downloadJobs = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Job>()
    /**
     * The live OkHttp call for each download key, kept so cancelDownload can abort a read that is
     * blocked and not only the coroutine.
     */
    private val downloadCalls = java.util.concurrent.ConcurrentHashMap<String, okhttp3.Call>()
    /**
     * A client just for downloads. It allows 30 s to connect and 120 s per read, so a stalled
     * transfer fails and the record is marked partial.
     */
    private val dlClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)   // per-read stall guard
        .build()

    /**
     * Runs once per ViewModel: it restores the profiles, activates one of them, then checks the
     * download records against the disk.
     */
    init {
        val (loaded, active) = accountsStore.load()
        var accs = loaded

        // One-time migration: adopt the single saved login as an account.
        if (accs.isEmpty()) {
            // The migrated profile takes the username as its name and is saved as the active
            // profile.
            store.load()?.let { legacy ->
                val migrated = Account(Account.newId(), legacy.username, "xtream",
                    legacy.base(), legacy.username, legacy.password)
                accs = listOf(migrated)
                accountsStore.save(accs, migrated.id)
            }
        }
        accounts.value = accs

        // Activate the last active profile, or the first one.
        val chosen = accs.firstOrNull { it.id == active } ?: accs.firstOrNull()
        // activateAccount starts auth and the first tab load, so sessionOn is already true when
        // the UI first reads it.
        if (chosen != null) activateAccount(chosen)

        // Reconcile persisted downloads with the files actually on disk.
        val dir = downloadsDir(app)
        // Finished records are kept when their file exists. Unfinished records take the file's
        // length as downloaded. Records whose file is missing or empty are dropped, and the
        // leftover file is deleted. Example: an unfinished record with a 5 MB file comes back with
        // downloaded = 5 MB and no running job, ready for resume.
        val reconciled = downloadsStore.all().mapNotNull { d ->
            val f = java.io.File(dir, d.fileName)
            when {
                d.done && f.exists() -> d
                !d.done && f.exists() && f.length() > 0 -> d.copy(downloaded = f.length())
                else -> { f.delete(); null }
            }
        }
        downloadsStore.save(reconciled)
        downloads.value = reconciled
    }

    /**
     * Make [a] the active profile and load its data.
     */
    fun activateAccount(a: Account) {
        activeAccount.value = a
        // Entering a profile withdraws the Resume offer that switchAccount made.
        resumable.value = false
        // Cache key is the account id.
        if (cacheAccountId != a.id) {
            clearCatalogueCache()
            cacheAccountId = a.id
        }
        accountsStore.setActive(a.id)
        // History is kept per account, so it is reloaded for the new profile.
        refreshHistory()
        sessionOn.value = true
        error.value = null
        // M3U profiles have no Xtream login, so credentials and auth are cleared. loadTab reads
        // the playlist url from the account itself.
        if (a.type == "m3u") {
            credentials.value = null
            auth.value = null
        } else {
            val creds = a.xtream()
            credentials.value = creds
            loading.value = true
            // Login only fills auth or error. The loadTab call below runs at once with the
            // credentials already set and does not wait for this result.
            viewModelScope.launch {
                try { auth.value = api.authenticate(creds) }
                catch (e: Exception) { error.value = friendlyLoginError(e) }
                finally { loading.value = false }
            }
        }
        // Every activation lands on the Live tab, which is the only tab M3U profiles support.
        loadTab(Tab.LIVE)
    }

    fun addXtreamAccount(name: String, server: String, user: String, pass: String) {
        val creds = XtreamCredentials(server, user, pass)
        // Invalid input sets the error and returns before loading is set or any request is made.
        if (!creds.isValid()) { error.value = "Enter a server URL starting with http, plus username and password"; return }
        loading.value = true
        error.value = null
        viewModelScope.launch {
            try {
                api.authenticate(creds)   // throws if login fails — don't add a broken account
                // A blank display name falls back to the username.
                val acc = Account(Account.newId(), name.ifBlank { user }, "xtream",
                    creds.base(), user, pass)
                accounts.value = accounts.value + acc
                accountsStore.save(accounts.value, acc.id)
                // The credentials are also stored as the single legacy login, which init migrates
                // from when no accounts are saved.
                store.save(creds)
                savedCredentials.value = creds
                // This runs after the account is saved with its id as active, so the new profile
                // opens straight away.
                activateAccount(acc)
            } catch (e: Exception) {
                error.value = friendlyLoginError(e)
            } finally { loading.value = false }
        }
    }

    fun addM3uAccount(name: String, url: String) {
        val u = url.trim()
        // Only the http prefix is checked, so https urls pass as well.
        if (!u.startsWith("http")) { error.value = "Enter a playlist URL starting with http"; return }
        loading.value = true
        error.value = null
        viewModelScope.launch {
            try {
                m3uApi.fetch(u)            // validate by actually fetching
                // A blank name becomes the text after the scheme up to the first slash, that is,
                // host and port. The playlist fetched above is not kept; loadTab fetches it again
                // because m3uAccountId does not match the new id.
                val acc = Account(Account.newId(),
                    name.ifBlank { u.removePrefix("http://").removePrefix("https://").substringBefore("/") },
                    "m3u", null, null, null, u)
                accounts.value = accounts.value + acc
                accountsStore.save(accounts.value, acc.id)
                activateAccount(acc)
            } catch (e: Exception) {
                error.value = e.message
            } finally { loading.value = false }
        }
    }

    fun removeAccount(a: Account) {
        accounts.value = accounts.value.filter { it.id != a.id }
        val wasActive = activeAccount.value?.id == a.id
        // When the removed profile was active, the stored active id becomes null and switchAccount
        // ends the session. Otherwise the current active id is saved unchanged.
        accountsStore.save(accounts.value, if (wasActive) null else activeAccount.value?.id)
        if (wasActive) switchAccount()
    }

    /** The profile that was last signed out of, so it can be resumed. */
    private var lastAccountId: String? = null
    
    /** Resume: back into the last-active profile without leaving the profiles screen. */
    fun resumeLastAccount() {
        // If that profile is no longer in accounts, nothing happens.
        val id = lastAccountId ?: return
        accounts.value.firstOrNull { it.id == id }?.let { activateAccount(it) }
    }

    fun switchAccount() {
        // The earlier id is kept when no profile is active, so a second sign-out still points at
        // the last real profile.
        lastAccountId = activeAccount.value?.id ?: lastAccountId
        resumable.value = lastAccountId != null
        sessionOn.value = false
        activeAccount.value = null
        accountsStore.setActive(null)
        // EPG, guide and grid state belong to the server of the account being left, so they are
        // dropped along with it.
        epgByChannel.value = emptyMap()
        epgFullLoaded.clear()
        showGuide.value = false
        showGrid.value = false
        // The catalogue cache is dropped, so resuming even the same Xtream profile reloads its
        // lists.
        clearCatalogueCache()
        guideChannel.value = null
        parentalUnlocked.value = false   // re-lock on sign-out
        credentials.value = null
        auth.value = null
        play.value = null
        error.value = null
        categories.value = emptyList(); channels.value = emptyList()
        movies.value = emptyList(); series.value = emptyList()
        episodes.value = emptyList(); episodesFor.value = null
    }

    fun forgetSavedLogin() {
        // Clears only the legacy single login; the saved accounts are left untouched.
        store.clear()
        savedCredentials.value = null
        error.value = null
    }

    // ===== Sign-in helpers =====

    /** Turn a network/IO failure into plain-English guidance. */
    private fun friendlyLoginError(e: Exception): String = when (e) {
        is java.net.UnknownHostException ->
            "Login failed - couldn't reach the server. Check the server URL and your internet connection."
        is java.net.SocketTimeoutException ->
            "Login failed - the server took too long to respond. Try again."
        is java.net.ConnectException ->
            "Login failed - the server refused the connection. Check the server URL (including the port)."
        else ->
            e.message?.takeIf { it.isNotBlank() } ?: "Login failed - check the server URL, username and password."
    }

    // ===== Backup / restore =====
    fun backupJson(): String {
        // The backup holds only accounts, favorites and the sort mode. History, downloads,
        // reminders and parental settings are not included.
        val gson = com.google.gson.Gson()
        val o = com.google.gson.JsonObject()
        o.add("accounts", gson.toJsonTree(accounts.value))
        o.add("favorites", gson.toJsonTree(favorites.value))
        o.addProperty("sortMode", sortMode.value)
        return gson.toJson(o)
    }

    fun restoreFromJson(text: String) {
        try {
            val gson = com.google.gson.Gson()
            // asJsonObject throws for any text that is not a JSON object, and the catch turns that
            // into the error message.
            val o = com.google.gson.JsonParser.parseString(text).asJsonObject
            val accType = object : com.google.gson.reflect.TypeToken<List<Account>>() {}.type
            val favType = object : com.google.gson.reflect.TypeToken<List<FavItem>>() {}.type
            // A missing key makes get return null, fromJson then yields null, and the elvis
            // operator replaces it with an empty list.
            val accs: List<Account> = gson.fromJson(o.get("accounts"), accType) ?: emptyList()
            val favs: List<FavItem> = gson.fromJson(o.get("favorites"), favType) ?: emptyList()
            // The accounts are replaced wholesale, and the first restored one is stored as active.
            // The open session's activeAccount is left as it is.
            accounts.value = accs
            accountsStore.save(accs, accs.firstOrNull()?.id)
            favorites.value = favs
            // The default list comes first, then every list a restored favorite names, without
            // duplicates. Lists that hold no favorites are not rebuilt.
            favLists.value = (listOf(FavItem.DEFAULT_LIST) + favs.map { it.listName() }).distinct()
            favStore.saveLists(favLists.value)
            favStore.save(favs)
            // Applied only when the key is present, and through setSortMode, so it is also
            // persisted.
            o.get("sortMode")?.let { setSortMode(it.asInt) }
            notice.value = "Backup restored: ${accs.size} account(s), ${favs.size} favorite(s)."
            error.value = null
        } catch (e: Exception) {
            error.value = "That file doesn't look like a Sample Media App backup."
        }
    }

    // ===== Sort toggle =====
    fun setSortMode(mode: Int) { sortMode.value = mode; uiPrefs.edit().putInt("sort_mode", mode).apply() }

    // ===== Browsing =====
    fun loadTab(t: Tab) {
        // Category, open series and guide are reset on every call, even when the tab stays the
        // same.
        tab.value = t
        selectedCategory.value = null
        episodesFor.value = null
        showGuide.value = false

        // Favorites need no fetch; the categories are cleared and the method returns early.
        if (t == Tab.FAVORITES) { categories.value = emptyList(); error.value = null; return }

        val acc = activeAccount.value ?: return

        if (acc.type == "m3u") {
            if (t != Tab.LIVE) {       // M3U profiles are Live-only
                categories.value = emptyList(); channels.value = emptyList()
                movies.value = emptyList(); series.value = emptyList()
                return
            }
            loading.value = true
            error.value = null
            viewModelScope.launch {
                try {
                    // The playlist is fetched once per account. Later Live visits reuse m3uAll
                    // until refreshCurrentTab nulls m3uAccountId.
                    if (m3uAccountId != acc.id) {
                        val parsed = m3uApi.fetch(acc.m3uUrl)
                        m3uUrls.clear()
                        // Each id is the url's hash with the sign bit masked off, so it is never
                        // negative: a hash of -5 becomes 2147483643. The playlist group becomes
                        // the channel's category id.
                        m3uAll = parsed.map { c ->
                            val id = c.url.hashCode() and 0x7fffffff
                            m3uUrls[id] = c.url
                            LiveChannel(id, c.name, c.logo, c.group, null)
                        }
                        m3uAccountId = acc.id
                    }
                    // Categories are the distinct non-null groups in playlist order, with the
                    // group text used as both id and name.
                    categories.value = m3uAll.mapNotNull { it.categoryId }
                        .distinct().map { g -> Category(g, g) }
                    channels.value = m3uAll
                } catch (e: Exception) {
                    error.value = e.message
                } finally { loading.value = false }
            }
            return
        }

        // Without credentials the tab stays as it is. Otherwise the fetch is handed to
        // loadTabItems in viewModelScope after loading is set.
        val creds = credentials.value ?: return
        loading.value = true
        error.value = null
        viewModelScope.launch { loadTabItems(t, creds) }
    }

    fun selectCategory(id: String?) {
        selectedCategory.value = id
        val acc = activeAccount.value ?: return
        // M3U case: the loaded playlist is filtered in memory, and a null id restores the full
        // list.
        if (acc.type == "m3u") {
            channels.value = if (id == null) m3uAll else m3uAll.filter { it.categoryId == id }
            return
        }
        // Filter the cached full list — no network on a pill tap.
        when (tab.value) {
            // Each branch returns only when its cache is non-null. A null cache falls through to
            // the network fetch below.
            Tab.LIVE -> cachedChannels?.let {
                channels.value = if (id == null) it else it.filter { c -> c.categoryId == id }
                return
            }
            Tab.MOVIES -> cachedMovies?.let {
                movies.value = if (id == null) it else it.filter { m -> m.categoryId == id }
                return
            }
            Tab.SERIES -> cachedSeries?.let {
                series.value = if (id == null) it else it.filter { s -> s.categoryId == id }
                return
            }
            Tab.FAVORITES -> return
        }
        val creds = credentials.value ?: return     // cache miss: fetch just this category
        loading.value = true
        viewModelScope.launch {
            try {
                when (tab.value) {
                    Tab.LIVE -> channels.value = api.liveStreams(creds, id)
                    Tab.MOVIES -> movies.value = api.movies(creds, id)
                    Tab.SERIES -> series.value = api.series(creds, id)
                    Tab.FAVORITES -> {}
                }
            } catch (e: Exception) { error.value = e.message } finally { loading.value = false }
        }
    }

    fun openSeries(s: SeriesItem) {
        val creds = credentials.value ?: return
        // Set before the fetch, so playEpisode knows the series even while episodes load. episodes
        // keeps its previous list until the reply arrives.
        episodesFor.value = s
        loading.value = true
        viewModelScope.launch {
            try { episodes.value = api.episodes(creds, s.id) }
            catch (e: Exception) { error.value = e.message } finally { loading.value = false }
        }
    }

    // ===== Favorites + lists =====
    fun toggleFavorite(item: FavItem) {
        val cur = favorites.value
        // Matching is by key() and not by full equality, so an item with the same key but another
        // list is removed rather than added twice.
        favorites.value = if (cur.any { it.key() == item.key() }) cur.filterNot { it.key() == item.key() }
        else cur + item
        favStore.save(favorites.value)
    }

    fun createFavList(name: String) {
        // Blank names and case-insensitive duplicates are ignored: with Sports present, sports is
        // rejected.
        val n = name.trim(); if (n.isEmpty() || favLists.value.any { it.equals(n, true) }) return
        // The new list is saved and becomes the selected one.
        favLists.value = favLists.value + n; favStore.saveLists(favLists.value); selectedFavList.value = n
    }

    fun deleteFavList(name: String) {
        if (name == FavItem.DEFAULT_LIST) return
        // The list's favorites are not removed. Their list field is set to null, which places them
        // in the default list.
        favorites.value = favorites.value.map { if (it.listName() == name) it.copy(list = null) else it }
        favStore.save(favorites.value)
        favLists.value = favLists.value - name; favStore.saveLists(favLists.value)
        if (selectedFavList.value == name) selectedFavList.value = null
    }

    fun moveFavorite(item: FavItem, list: String) {
        favorites.value = favorites.value.map {
            // Moving to the default list stores null, the same form deleteFavList uses, so the
            // default list is always held as null.
            if (it.key() == item.key()) it.copy(list = if (list == FavItem.DEFAULT_LIST) null else list) else it
        }
        favStore.save(favorites.value)
    }

    /** Build the FavItem for a channel in the current mode (M3U keeps its direct url). */
    fun favItemFor(ch: LiveChannel): FavItem {
        val acc = activeAccount.value
        // For M3U the url comes from m3uUrls and is null when that channel's playlist is not
        // loaded.
        return if (acc?.type == "m3u") FavItem.ofM3u(ch, m3uUrls[ch.id]) else FavItem.of(ch)
    }

    // ===== Update channel =====

    fun setUpdateChannel(ch: String) {
        Updater.setChannel(getApplication(), ch)
        updateChannel.value = ch
        // Any update found on the old channel is cleared before the new check reports.
        updateInfo.value = null
        checkForUpdate()   // re-evaluate immediately on the new channel
    }

    // ===== Autoplay next episode =====

    fun setAutoplayNext(on: Boolean) {
        uiPrefs.edit().putBoolean("autoplay_next", on).apply(); autoplayNext.value = on
    }

    /** When an episode ends, play the next one if autoplay is on. */
    fun onPlaybackEnded() {
        val cur = play.value ?: return
        // Only episodes continue; movies and live streams stop when they end.
        if (cur.kind != "episode" || !autoplayNext.value) return
        val eps = episodes.value
        // Episode ids are strings while the request holds an Int, so the Int is turned back into
        // text for matching.
        val idx = eps.indexOfFirst { it.id == cur.itemId.toString() }
        // Example: when episode index 2 of 10 loaded ends, index 3 plays. When the last one ends,
        // nothing happens.
        if (idx >= 0 && idx + 1 < eps.size) playEpisode(eps[idx + 1])
        else if (idx < 0) {
            // Resumed from history — open the series to find + play the next episode.
            val creds = credentials.value ?: return
            // A seriesId of 0 means the request carried no series, so there is nothing to look up.
            if (cur.seriesId == 0) return
            viewModelScope.launch {
                try {
                    val all = api.episodes(creds, cur.seriesId)
                    val i = all.indexOfFirst { it.id == cur.itemId.toString() }
                    // Continues only when a later episode exists: with 10 episodes, i must be 0 to
                    // 8.
                    if (i in 0 until all.size - 1) {
                        episodes.value = all
                        // A minimal SeriesItem built from the series id and the current image, so
                        // playEpisode can take the series from episodesFor.
                        episodesFor.value = SeriesItem(
                            cur.seriesId, "", cur.image, null, null, null)
                        playEpisode(all[i + 1])
                    }
                } catch (_: Exception) { /* stay put — no disruption */ }
            }
        }
    }

    // ===== Grid EPG =====
    fun ensureGridEpg(ch: LiveChannel) {
        // Skips only channels already fully loaded. Unlike ensureEpg, compact data already in
        // epgByChannel does not count.
        if (ch.id in epgFullLoaded) return
        val acc = activeAccount.value ?: return
        if (acc.type != "xtream") return              // M3U has no EPG
        val creds = credentials.value ?: return
        synchronized(gridInFlight) { if (!gridInFlight.add(ch.id)) return }
        viewModelScope.launch {
            try {
                // Waits for one of the four permits it shares with ensureEpg, so no more than four
                // EPG fetches run at once.
                val progs = epgGate.withPermit { api.channelEpg(creds, ch.id) }
                epgByChannel.value = epgByChannel.value + (ch.id to progs)
                // Marks the channel so loadPrograms can serve it from epgByChannel without another
                // request.
                epgFullLoaded.add(ch.id)
            } catch (_: Exception) {
                // Leave the row without programmes; a later call may retry.
            } finally {
                synchronized(gridInFlight) { gridInFlight.remove(ch.id) }
            }
        }
    }

    // ===== Reminders =====
    fun setReminder(ch: LiveChannel, ev: EpgEvent) {
        val acc = activeAccount.value ?: return
        // The id joins the account id, the channel id and the start ms with colons, so the same
        // programme cannot be reminded twice for one account.
        val r = Reminder("${acc.id}:${ch.id}:${ev.start}", acc.id, ch.id, ch.name, ev.title, ev.start, ev.end)
        if (reminders.value.any { it.id == r.id }) return
        val next = reminders.value + r
        reminders.value = next
        reminderStore.save(next)
        // Alarm scheduling is left to ReminderScheduler. The message differs only in whether exact
        // alarms are allowed.
        ReminderScheduler.schedule(getApplication(), r)
        notice.value = if (ReminderScheduler.exactAllowed(getApplication()))
            "Reminder set: ${ev.title} on ${ch.name}"
        else "Reminder set: ${ev.title} - for exact timing, allow 'Alarms & reminders' for this app in system settings"
    }

    fun cancelReminder(r: Reminder) {
        val next = reminders.value.filterNot { it.id == r.id }
        reminders.value = next
        reminderStore.save(next)
        ReminderScheduler.cancel(getApplication(), r)
        notice.value = "Reminder cancelled: ${r.title}"
    }

    /** Lazy one-shot EPG fetch for a channel row. */
    fun ensureEpg(ch: LiveChannel) {
        val acc = activeAccount.value ?: return
        if (acc.type != "xtream") return           // M3U has no EPG
        val creds = credentials.value ?: return
        synchronized(epgInFlight) {
            // The check and the insert happen under one lock. A row that already has programmes in
            // epgByChannel, or a fetch running, is skipped.
            if (ch.id in epgByChannel.value || ch.id in epgInFlight) return
            epgInFlight.add(ch.id)
        }
        viewModelScope.launch {
            try {
                val progs = epgGate.withPermit { api.channelEpg(creds, ch.id) }
                // Nothing is stored on failure, so the next call for this row fetches again.
                epgByChannel.value = epgByChannel.value + (ch.id to progs)
            } catch (_: Exception) {
                // Leave the row without programmes; a later call may retry.
            } finally {
                synchronized(epgInFlight) { epgInFlight.remove(ch.id) }
            }
        }
    }

    // ===== Programme list =====
    fun loadPrograms(ch: LiveChannel) {
        // Needs only credentials; it does not check the account type.
        val creds = credentials.value ?: return
        // A late reply for a channel opened before this one must not replace its programmes.
        programsFor = ch.id
        // Never re-fetch a fully loaded channel.
        if (ch.id in epgFullLoaded) {
            // Served from memory with no spinner and no request.
            channelPrograms.value = epgByChannel.value[ch.id] ?: emptyList()
            programsLoading.value = false
            return
        }
        channelPrograms.value = emptyList()     // reset so a stale panel never shows
        viewModelScope.launch {
            // programsLoading is set only once the coroutine starts.
            programsLoading.value = true
            try {
                val progs = api.channelEpg(creds, ch.id)
                epgByChannel.value = epgByChannel.value + (ch.id to progs)
                epgFullLoaded.add(ch.id)
                // The data is always cached, but it is shown only if no other channel has been
                // opened since.
                if (programsFor == ch.id) channelPrograms.value = progs
            } catch (_: Throwable) {
                // Keep the compact list usable — fall back to what we already have.
                if (programsFor == ch.id) channelPrograms.value = epgByChannel.value[ch.id] ?: emptyList()
            } finally {
                // Only the latest request clears the spinner, so an older reply cannot hide it
                // while a newer fetch is still running.
                if (programsFor == ch.id) programsLoading.value = false
            }
        }
    }

    fun playCatchup(ch: LiveChannel, ev: EpgEvent) {
        val creds = credentials.value ?: return
        // The duration is in whole minutes, at least 1. A 90-minute programme gives 90; a
        // 20-second slot gives 0, which is raised to 1.
        val dur = ((ev.end - ev.start) / 60_000).toInt().coerceAtLeast(1)
        play.value = PlayRequest(
            url = StreamUrls.timeshift(creds, ch.id, java.util.Date(ev.start), dur),
            title = "${ch.name} - ${ev.title}",
        )
    }

    // ===== Parental controls =====
    fun isLocked(tab: Tab, categoryId: String?): Boolean =
        !parentalUnlocked.value && categoryId != null &&
            ParentalStore.key(tab.name, categoryId) in lockedCats.value

    fun lockCategory(tab: Tab, categoryId: String) {
        // The key ties the lock to a tab, so the same category id can be locked on one tab and
        // open on another.
        lockedCats.value = lockedCats.value + ParentalStore.key(tab.name, categoryId)
        parentalStore.setLocked(lockedCats.value)
        if (selectedCategory.value == categoryId) selectCategory(null)   // bounce off a category you just locked
    }
    fun unlockCategory(tab: Tab, categoryId: String) {
        lockedCats.value = lockedCats.value - ParentalStore.key(tab.name, categoryId)
        parentalStore.setLocked(lockedCats.value)
    }
    fun setPin(pin: String) { parentalStore.setPin(pin); parentalHasPin.value = true }
    fun clearPin() {
        parentalStore.setPin(null); parentalHasPin.value = false
        lockedCats.value = emptySet(); parentalStore.setLocked(emptySet())   // no PIN -> nothing stays locked
        parentalUnlocked.value = false
    }
    fun verifyPin(pin: String): Boolean {
        // A plain string comparison with the stored PIN. With no PIN stored, the null never equals
        // the input, so the result is false.
        val ok = parentalStore.pin() == pin
        // One success unlocks every locked category until clearPin or switchAccount resets the
        // flag.
        if (ok) parentalUnlocked.value = true
        return ok
    }

    // ===== In-app updates =====
    fun checkForUpdate() {
        viewModelScope.launch {
            try {
                // A null result clears any offer. A failure leaves the previous value.
                updateInfo.value = Updater.check(getApplication())
            } catch (_: Exception) { /* silent — a failed check must never disturb the app */ }
        }
    }

    fun startUpdate() {
        val info = updateInfo.value ?: return
        val app = getApplication<Application>()
        // Without install permission, the method opens the system setting and stops; the user has
        // to start the update again afterwards.
        if (!Updater.canInstall(app)) {
            updateMessage.value = "Android needs you to allow installs from this app once. " +
                "Opening that setting now - turn it on, come back, and tap Update now again."
            // runCatching keeps a missing settings screen from crashing the app.
            runCatching { app.startActivity(Updater.unknownSourcesIntent(app)) }
            return
        }
        updateMessage.value = null
        viewModelScope.launch {
            try {
                updateProgress.value = 0
                // The callback writes each percentage. The installer intent starts only after the
                // file is fully downloaded.
                val apk = Updater.download(app, info) { updateProgress.value = it }
                updateProgress.value = null
                app.startActivity(Updater.installIntent(app, apk))
            } catch (e: Exception) {
                updateProgress.value = null
                updateMessage.value = "Update failed: ${e.message ?: "couldn't download the new version"}"
            }
        }
    }

    // ===== On-demand streams =====
    fun playLive(ch: LiveChannel) {
        val acc = activeAccount.value
        if (acc?.type == "m3u") {
            // When the channel's url is not in m3uUrls, nothing plays.
            m3uUrls[ch.id]?.let {
                // The url is also passed as directUrl, so playFromHistory can replay it without
                // credentials.
                play.value = PlayRequest(it, ch.name, "live", ch.id, 0, ch.icon, "", it)
            }
            return
        }
        val creds = credentials.value ?: return
        play.value = PlayRequest(StreamUrls.live(creds, ch.id), ch.name, "live", ch.id, 0, ch.icon)
    }

    /** Play an arbitrary URL. */
    fun playDirect(url: String, title: String) {
        play.value = PlayRequest(url, title)
    }

    fun playMovie(m: Movie) {
        val creds = credentials.value ?: return
        // resumeStartMs comes from this account's history, and is 0 when there is no entry or the
        // entry is not in progress.
        play.value = PlayRequest(StreamUrls.movie(creds, m.id, m.containerExt), m.name, "movie", m.id, 0, m.icon, m.containerExt, resumeStartMs = resumePosition("movie", m.id))
    }

    fun playEpisode(ep: Episode) {
        val s = episodesFor.value
        val creds = credentials.value ?: return
        // Non-numeric episode ids become 0. reportProgress skips items with id 0, so such episodes
        // never enter history.
        val epId = ep.id.toIntOrNull() ?: 0
        // Series id and cover come from episodesFor, falling back to 0 and null when no series is
        // open.
        play.value = PlayRequest(StreamUrls.episode(creds, ep.id, ep.containerExt), ep.title, "episode", epId, s?.id ?: 0, s?.cover, ep.containerExt, resumeStartMs = resumePosition("episode", epId))
    }

    fun closePlayer() {
        play.value = null
    }

    // ===== Watch history =====
    fun refreshHistory() {
        val acc = activeAccount.value ?: return
        history.value = historyStore.forAccount(acc.id)
    }

    /** Saved resume point (ms) for an item, or 0 if none / essentially finished. */
    private fun resumePosition(kind: String, id: Int): Long {
        val acc = activeAccount.value ?: return 0L
        // Searches every account's entries, matching account, kind and id. inProgress decides
        // whether the saved position is used.
        val saved = historyStore.all().firstOrNull { it.accountId == acc.id && it.kind == kind && it.id == id }
        return if (saved != null && saved.inProgress) saved.positionMs else 0L
    }

    /** Called by the player to persist progress for the currently-playing item. */
    fun reportProgress(positionMs: Long, durationMs: Long) {
        val req = play.value ?: return
        // Requests without a kind or without an item id are not recorded.
        if (req.kind.isEmpty() || req.itemId == 0) return
        val acc = activeAccount.value ?: return
        // Negative positions and durations are clamped to 0 before the entry is upserted. The
        // history flow is then reloaded.
        historyStore.upsert(
            WatchEntry(
                accountId = acc.id,
                kind = req.kind,
                id = req.itemId,
                seriesId = req.seriesId,
                title = req.title,
                image = req.image,
                ext = req.ext,
                directUrl = req.directUrl,
                positionMs = positionMs.coerceAtLeast(0L),
                durationMs = durationMs.coerceAtLeast(0L),
                updatedAt = System.currentTimeMillis(),
            ),
        )
        history.value = historyStore.forAccount(acc.id)
    }

    /** Play a history entry, resuming from its saved position if in progress. */
    fun playFromHistory(e: WatchEntry) {
        val resume = if (e.inProgress) e.positionMs else 0L
        // Entries with a saved directUrl play it as it is, without credentials.
        if (e.directUrl.isNotEmpty()) {
            play.value = PlayRequest(e.directUrl, e.title, e.kind, e.id, e.seriesId, e.image, e.ext, e.directUrl, resumeStartMs = resume)
            return
        }
        val creds = credentials.value ?: return
        // An empty extension falls back to mp4.
        val ext = e.ext.ifEmpty { "mp4" }
        // Any kind other than movie or episode is treated as a live channel.
        val url = when (e.kind) {
            "movie" -> StreamUrls.movie(creds, e.id, ext)
            "episode" -> StreamUrls.episode(creds, e.id.toString(), ext)
            else -> StreamUrls.live(creds, e.id)
        }
        play.value = PlayRequest(url, e.title, e.kind, e.id, e.seriesId, e.image, e.ext, "", resumeStartMs = resume)
    }

    fun removeHistory(e: WatchEntry) {
        historyStore.remove(e.accountId, e.kind, e.id)
        refreshHistory()
    }

    // ===== Downloads (movies + episodes, offline playback) =====

    fun dlKey(kind: String, id: Int) = "${kind}_$id"

    @Synchronized private fun persistDownloads() = downloadsStore.save(downloads.value)

    fun downloadState(kind: String, id: Int): DownloadItem? {
        val acc = activeAccount.value ?: return null
        // Also matches the active account, so another profile's download with the same kind and id
        // is not returned.
        return downloads.value.firstOrNull { it.accountId == acc.id && it.kind == kind && it.id == id }
    }

    fun downloadMovie(m: Movie) {
        val creds = credentials.value ?: return
        startDownload("movie", m.id, 0, m.name, m.icon,
            StreamUrls.movie(creds, m.id, m.containerExt), m.containerExt)
    }

    fun downloadEpisode(ep: Episode) {
        val creds = credentials.value ?: return
        val s = episodesFor.value ?: return
        // Episodes whose id is not numeric cannot be downloaded.
        val epId = ep.id.toIntOrNull() ?: return
        startDownload("episode", epId, s.id, ep.title, s.cover,
            StreamUrls.episode(creds, ep.id, ep.containerExt), ep.containerExt)
    }

    private fun markPartial(kind: String, id: Int, acc: Account, file: java.io.File) {
        downloads.update { all -> all.map {
            if (it.kind == kind && it.id == id && it.accountId == acc.id)
                // downloaded becomes the file's length on disk, or 0 if the file is gone.
                it.copy(downloaded = if (file.exists()) file.length() else 0L) else it
        } }
        persistDownloads()
    }

    /**
     * Shared download engine: the record is saved before the request, HTTP Range resume
     * (206 -> append, 200 -> restart clean), stall-guard read timeout, and a
     * cancellable progress-reporting job.
     */
    private fun startDownload(kind: String, id: Int, seriesId: Int, title: String, image: String?, url: String, ext: String) {
        val acc = activeAccount.value ?: return
        val key = dlKey(kind, id)
        if (downloadJobs.containsKey(key)) return                 // already in flight
        val existing = downloadState(kind, id)
        // A finished download is never fetched again. A partial one falls through and resumes.
        if (existing?.done == true) return                        // already complete

        // The filename is reused on resume and made up otherwise.
        // The account id's hash prefixes the name, so the same kind and id under different
        // accounts use different files. A blank extension becomes mp4.
        val fileName = existing?.fileName ?: "${acc.id.hashCode()}_${kind}_${id}.${ext.ifBlank { "mp4" }}"
        // Only a new download gets a record. A resume keeps its existing record and file name.
        if (existing == null) {
            // Any stale record for the same kind, id and account is dropped first, so exactly one
            // remains.
            downloads.update { all -> all
                .filterNot { it.kind == kind && it.id == id && it.accountId == acc.id } +
                DownloadItem(acc.id, kind, id, seriesId, title, image, fileName) }
            persistDownloads()
        }

        // Runs on Dispatchers.IO because execute() and the file writes block.
        val job = viewModelScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val file = java.io.File(downloadsDir(getApplication()), fileName)
            // The bytes already on disk decide the resume point: a 40 MB partial file sends Range
            // bytes=41943040-.
            val resumeFrom = if (file.exists()) file.length() else 0L
            try {
                val reqBuilder = okhttp3.Request.Builder().url(url)
                    .header("User-Agent", "SampleMediaApp/1.4")
                if (resumeFrom > 0) reqBuilder.header("Range", "bytes=$resumeFrom-")
                val call = dlClient.newCall(reqBuilder.build())
                // Stored so cancelDownload can cancel this blocking call.
                downloadCalls[key] = call
                call.execute().use { resp ->
                    // Server ignored the Range header -> full body; start clean.
                    val startOffset = if (resumeFrom > 0 && resp.code == 200) 0L else resumeFrom
                    // Only 2xx replies or 206 go on. Anything else throws and ends as a paused
                    // download.
                    if (!resp.isSuccessful && resp.code != 206) throw java.io.IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw java.io.IOException("empty response")
                    // For a 206, total is the part after the slash in Content-Range: bytes
                    // 1000-4999/5000 gives 5000. If that is missing or not a number, it is the
                    // offset plus this body's length.
                    val total = when {
                        resp.code == 206 -> resp.header("Content-Range")
                            ?.substringAfter('/')?.toLongOrNull() ?: (startOffset + body.contentLength())
                        else -> body.contentLength()          // total file size
                    }
                    // contentLength() is -1 when the size is unknown, so only a known size is
                    // stored.
                    if (total > 0) {
                        downloads.update { all -> all.map {
                            if (it.kind == kind && it.id == id && it.accountId == acc.id)
                                it.copy(total = total) else it
                        } }
                        persistDownloads()
                    }
                    var written = startOffset
                    // -2 means nothing has been reported yet, and -1 marks an unknown size.
                    // Progress is emitted only when the value changes.
                    var lastPct = -2
                    // The file is appended to only when the offset is above 0. A 200 reply to a
                    // resume has offset 0, so the file is truncated and written from the start.
                    body.byteStream().use { input ->
                        java.io.FileOutputStream(file, startOffset > 0).use { out ->
                            val buf = ByteArray(256 * 1024)
                            var n: Int
                            while (input.read(buf).also { b -> n = b } >= 0) {
                                out.write(buf, 0, n)
                                written += n
                                if (total > 0) {
                                    // written includes the resumed offset, so the percent covers
                                    // the whole file: 50 MB of 200 MB gives 25. It updates once
                                    // per percent and not once per 256 KB buffer.
                                    val pct = (written * 100 / total).toInt()
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        downloadProgress.update { it + (key to pct) }
                                    }
                                } else if (lastPct != -1) {
                                    lastPct = -1
                                    downloadProgress.update { it + (key to -1) }
                                }
                            }
                        }
                    }
                    // Short stream with no exception = connection dropped mid-transfer.
                    if (total > 0 && file.length() < total)
                        // The throw sends a short transfer to the paused path, and the partial
                        // file stays for resume.
                        throw java.io.IOException("connection dropped at ${file.length()} of $total bytes")
                    downloads.update { all -> all.map {
                        if (it.kind == kind && it.id == id && it.accountId == acc.id)
                            // On completion, downloaded and total both take the real file size.
                            it.copy(done = true, downloaded = file.length(), total = file.length()) else it
                    } }
                    persistDownloads()
                    notice.value = "Download finished: $title"
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // On cancellation the record still takes the bytes on disk, so a later resume
                // continues from there.
                markPartial(kind, id, acc, file)
                throw e                                   // preserve cancellation semantics
            } catch (e: Exception) {
                markPartial(kind, id, acc, file)          // record reality for the progress bar
                notice.value = "Download paused: $title - ${e.message ?: "network error"}. Tap Resume to continue."
            } finally {
                // The job, the call and the progress entry are always removed, which lets a later
                // startDownload for the same key run.
                downloadJobs.remove(key)
                downloadCalls.remove(key)
                downloadProgress.update { it - key }
            }
        }
        downloadJobs[key] = job
        // Started only once registered, so a download that ends at once still clears its entry.
        job.start()
    }

    fun cancelDownload(item: DownloadItem) {
        val key = dlKey(item.kind, item.id)
        // Cancelling the call makes the blocked read throw, and cancelling the job stops the
        // coroutine. Either way the run ends in markPartial and the partial file is kept.
        downloadCalls[key]?.cancel()
        downloadJobs[key]?.cancel()
    }

    fun resumeDownload(item: DownloadItem) {
        val creds = credentials.value ?: return
        // Reuse the partial file's filename; ext from its name.
        val ext = item.fileName.substringAfterLast('.', "mp4")
        // Kinds other than movie and episode are ignored.
        when (item.kind) {
            "movie" -> startDownload("movie", item.id, 0, item.title, item.image,
                StreamUrls.movie(creds, item.id, ext), ext)
            "episode" -> startDownload("episode", item.id, item.seriesId, item.title, item.image,
                StreamUrls.episode(creds, item.id.toString(), ext), ext)
        }
    }

    fun deleteDownload(item: DownloadItem) {
        // The file is removed first, then the record, which is matched by equality.
        java.io.File(downloadsDir(getApplication()), item.fileName).delete()
        downloads.update { it - item }
        persistDownloads()
    }

    fun playDownload(item: DownloadItem) {
        // Partial files play too.
        val f = java.io.File(downloadsDir(getApplication()), item.fileName)
        // Playback happens only when the file exists.
        if (!f.exists()) return
        play.value = PlayRequest(
            url = android.net.Uri.fromFile(f).toString(),
            title = item.title, kind = item.kind, itemId = item.id, seriesId = item.seriesId,
            image = item.image,
            resumeStartMs = resumePosition(item.kind, item.id))
    }

    /**
     * Download button state machine: a download in flight turns the button into
     * Cancel; once done, the button becomes Play; otherwise it starts the download.
     */
    fun downloadButtonAction(kind: String, id: Int, start: () -> Unit) {
        val state = downloadState(kind, id)
        when {
            // A running job takes priority over the record, so the button cancels it, even when
            // the record says the download is unfinished.
            downloadJobs.containsKey(dlKey(kind, id)) -> state?.let { cancelDownload(it) }
            state?.done == true -> playDownload(state)
            else -> start()
        }
    }
}
