package tv.belvavio.app.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.Credits
import tv.belvavio.app.data.Debrid
import tv.belvavio.app.data.DebridAccount
import tv.belvavio.app.data.Ready
import tv.belvavio.app.data.Replays
import tv.belvavio.app.data.TorBox
import tv.belvavio.app.data.Torrentio
import tv.belvavio.app.data.Twitch
import tv.belvavio.app.data.Unlinked
import tv.belvavio.app.data.WatchProgress
import tv.belvavio.app.stream.Resolved
import tv.belvavio.app.data.Access
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.sources.FreeToAir
import tv.belvavio.app.sources.FtaChannel
import tv.belvavio.app.stream.SessionCache

/**
 * Count of automatic tries, a compile-time constant private to this file.
 */
private const val AUTO_TRIES = 3

/**
 * The app's state and actions. Screens read its fields as Compose state during composition and
 * call its functions from clicks; work runs in [viewModelScope].
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /** The user's picks, follows and saved lists. */
    val prefs = Prefs(app)
    private val gate = Access(app)
    /** Checks, downloads and installs app updates. */
    internal val updater = Updater(app)

    // ---- Navigation ----

    /** The back stack; the first screen is onboarding until it has been finished once. */
    val stack = mutableStateListOf(if (prefs.onboarded) Screen.Home() else Screen.Onboarding())
    /** The screen on top of the stack. */
    val screen: Screen get() = stack.last()

    /** Clears the stack and shows [s]. */
    fun root(s: Screen) { stack.clear(); stack.add(s) }
    /** Shows [s] on top of the current screen. */
    fun go(s: Screen) { stack.add(s) }
    /** Pops the top screen; at the root the system handles Back. */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    // ---- Access gate ----

    /** Whether this device may use the app; checked at start. */
    var access by mutableStateOf<AccessState>(AccessState.Checking)
    /** This device's id, shown on the access screen. */
    val deviceId: String get() = gate.deviceId
    /** Navigation keys the access list hides for this device. */
    var hidden by mutableStateOf(Access.hiddenSections)
        private set

    /**
     * Checks the access list. An accepted device stays in for four days while the list can't be
     * reached. With [quiet] the current state stays on screen while checking.
     */
    fun checkAccess(quiet: Boolean = false) {
        if (!quiet) access = AccessState.Checking
        viewModelScope.launch {
            access = when (gate.check()) {
                Access.Result.OK -> { gate.accepted(); hidden = Access.hiddenSections; AccessState.Ok }
                Access.Result.NOT_LISTED -> if (gate.everOk) AccessState.Revoked else AccessState.NeedCode()
                Access.Result.UNREACHABLE -> if (gate.recentlyOk) AccessState.Ok else AccessState.Unreachable
            }
        }
    }

    // ---- Self-update ----

    /** None, a download in progress, or a downloaded update ready to install. */
    internal var update by mutableStateOf<UpdateState>(UpdateState.None)
    /** The outcome of a check the user asked for. */
    var updateMessage by mutableStateOf<String?>(null)
    /** Set while the install-unknown-apps permission has to be granted first. */
    var needsInstallPermission by mutableStateOf(false)

    /** Looks for a newer version and downloads it; with [manual] the outcome is told in [updateMessage]. */
    fun checkForUpdate(manual: Boolean = false) {
        if (update is UpdateState.Downloading) return
        if (manual) updateMessage = "Checking for updates…"
        viewModelScope.launch {
            try {
                val ready = updater.check { update = it }
                update = ready ?: UpdateState.None
                if (manual) updateMessage = if (ready == null) "BelvaVio is up to date." else null
            } catch (e: Exception) {
                update = UpdateState.None
                if (manual) updateMessage = "Couldn't check for updates (${e.message})."
            }
        }
    }

    /** Installs the downloaded update, asking for the install permission first when it's missing. */
    fun installUpdate(context: Context) {
        val ready = update as? UpdateState.Ready ?: return
        if (!updater.canInstall()) needsInstallPermission = true else updater.install(context, ready.apk)
    }

    // ---- Clock, schedule, home, sports, follows ----

    /** The time, moved on every half minute so live badges and guides follow it. */
    var now by mutableStateOf(Instant.now())
        private set
    /** The merged schedule. */
    var games by mutableStateOf<List<Game>>(emptyList())
        private set
    /** True while the schedule is being fetched. */
    var loading by mutableStateOf(false)
        private set
    /** Why the last schedule fetch failed, if it did. */
    var loadError by mutableStateOf<String?>(null)
        private set
    /** The sports picked in onboarding, in pick order. */
    var picked by mutableStateOf(prefs.picked)
        private set
    /** Whether the Sports page also lists sports without games. */
    var showEmptySports by mutableStateOf(prefs.showEmptySports)
        private set
    /** Followed team and competition names. */
    var follows by mutableStateOf(prefs.follows)
        private set
    /** Ids of games known to have a playable link; written from background probes. */
    val hasLinks: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** When a game's last probe found nothing, by game id; written from background probes. */
    val emptyAt: MutableMap<String, Long> = ConcurrentHashMap()
    /** Ids of live games whose last probe found no playable link. */
    var noLinks by mutableStateOf<Set<String>>(emptySet())
    /** The running channel warm-up, if any. */
    var warming: Job? = null

    /** Fetches the schedule from the sources, saves it, then probes the live games for links. */
    fun refresh() {
        viewModelScope.launch {
            loading = true
            try {
                val g = RefreshSchedule().run()
                games = g
                withContext(Dispatchers.IO) { RefreshSave(this@AppViewModel, g).run() }
                loadError = null
                viewModelScope.launch(Http.background) { LinkChecker(g, this@AppViewModel).run(this) }
            } catch (e: Exception) {
                loadError = "Couldn't load the schedule (${e.message}). Check the internet connection."
            } finally {
                loading = false
            }
        }
    }

    /** Position of [sport] in the picks; sports not picked come after. */
    fun pickedRank(sport: Sport): Int = picked.indexOf(sport).takeIf { it >= 0 } ?: (picked.size + sport.ordinal)

    /** Live games, picked sports first; games without links last. */
    fun liveGames(): List<Game> = games.filter { it.isLive(now) }
        .sortedWith(compareBy({ it.id in noLinks }, { pickedRank(it.sport) }, { it.start }))

    /** Games starting within the next three hours. */
    fun soonGames(): List<Game> = games.filter { it.start.isAfter(now) && it.start.isBefore(now.plus(Duration.ofHours(3))) }
        .sortedBy { it.start }

    /** The game Home leads with: a headline live game, else the first live one, else the next picked one. */
    fun featured(): Game? {
        val live = liveGames().filter { it.id !in noLinks && it.sport in picked }
        return live.firstOrNull { Repository.headline(it) } ?: live.firstOrNull()
            ?: games.filter { it.sport in picked && it.start.isAfter(now) }.minByOrNull { it.start }
    }

    /** [sport]'s games that aren't over, by start. */
    fun gamesFor(sport: Sport): List<Game> =
        if (sport.comingSoon) emptyList() else games.filter { it.sport == sport && !it.isOver(now) }.sortedBy { it.start }

    /** Flips and saves [showEmptySports]. */
    fun toggleShowEmptySports() { showEmptySports = !showEmptySports; prefs.showEmptySports = showEmptySports }

    /** Opens [sport]'s page. */
    fun openSport(sport: Sport) = go(Screen.SportPage(sport, null))

    /** Opens [game]'s page, keeping the section that opened it highlighted. */
    fun openGame(game: Game) = go(Screen.GamePage(game, screen.navKey))

    /** Starts a live [game] in the player; false when the game isn't live and nothing was done. */
    fun autoStartGuard(game: Game): Boolean {
        if (!game.isLive(now)) return false
        go(Screen.Player(game, null, 0))
        return true
    }

    /** Opens a session for the top link of each live picked game, so pressing Play starts at once. */
    suspend fun warmChannels(games: List<Game>) {
        for (g in games.filter { it.isLive(Instant.now()) && it.sport in picked && it.id !in noLinks }) {
            runCatching { Repository.playable(Repository.links(g)).firstOrNull()?.let(SessionCache::warm) }
        }
    }

    /** True when [name] is followed. */
    fun isFollowing(name: String): Boolean = name in follows

    /** Follows or unfollows [name]. */
    fun toggleFollow(name: String) {
        follows = if (name in follows) follows - name else follows + name
        prefs.follows = follows
    }

    /** Games of followed teams and competitions that aren't over, by start. */
    fun favouriteGames(): List<Game> = games
        .filter { !it.isOver(now) && (it.home in follows || it.away in follows || it.competition in follows) }
        .sortedBy { it.start }

    // ---- Live TV ----

    /** The free-to-air channels; null until loaded. */
    var ftaChannels by mutableStateOf<List<FtaChannel>?>(null)
    /** Why the channels couldn't be loaded. */
    var ftaError by mutableStateOf<String?>(null)
        private set
    private var favChannels by mutableStateOf(prefs.favChannels)

    /** Loads the channels, then their guides. */
    suspend fun loadFta() {
        val list = try {
            FreeToAir.channels()
        } catch (e: Exception) {
            if (ftaChannels == null) ftaError = "Couldn't load the channels (${e.message}). Check the internet connection."
            return
        }
        ftaChannels = list
        ftaError = null
        FtaChannelLoader(list, this).load()
    }

    /** The favourite channels, in the order they were starred. */
    fun favouriteChannels(): List<FtaChannel> =
        favChannels.mapNotNull { slug -> ftaChannels?.firstOrNull { it.slug == slug } }

    /** True when the channel [slug] is a favourite. */
    fun isChannelFav(slug: String): Boolean = slug in favChannels

    /** Stars or unstars the channel [slug]. */
    fun toggleChannelFav(slug: String) {
        favChannels = if (slug in favChannels) favChannels - slug else favChannels + slug
        prefs.favChannels = favChannels
    }

    /** Plays [channel], with [channels] to zap through. */
    fun playChannel(channels: List<FtaChannel>, channel: FtaChannel) {
        val (g, l) = channelGame(channel)
        go(Screen.Player(g, listOfNotNull(l), 0, channels, channels.indexOf(channel)))
    }

    /** A channel as a game (what's on, until the next programme) and its link. */
    fun channelGame(c: FtaChannel): Pair<Game, StreamLink?> {
        val at = Instant.now()
        val end = c.next(at)?.start ?: at.plus(Duration.ofHours(1))
        val game = Game("ch:${c.slug}", Sport.FOOTBALL, c.name, null, c.now(at)?.title ?: "Live TV", at, end,
            listOf(SourceRef(c.source, c.master)))
        return game to StreamLink(c.name, "", c.master, c.source, LinkSupport.SUPPORTED, isChannel = true)
    }

    /** Moves the playing channel by [delta] in its list, in place of the current player. */
    fun switchChannel(delta: Int) {
        val p = screen as? Screen.Player ?: return
        val list = p.channels ?: return
        val c = list[(p.channelIndex + delta).mod(list.size)]
        val (g, l) = channelGame(c)
        stack[stack.lastIndex] = Screen.Player(g, listOfNotNull(l), 0, list, list.indexOf(c))
    }

    // ---- Twitch ----

    /** Followed Twitch logins, in follow order. */
    var twitchLogins by mutableStateOf(prefs.twitchChannels)
        private set

    /** Adds [login] to your channels, or removes it. */
    fun toggleTwitchChannel(login: String) {
        twitchLogins = if (login in twitchLogins) twitchLogins - login else twitchLogins + login
        prefs.twitchChannels = twitchLogins
    }

    /** Opens a Twitch channel's page. */
    fun openTwitchChannel(login: String, name: String, live: Twitch.Stream?) =
        go(Screen.TwitchChannel(login, name, live))

    /** Plays a live Twitch channel. */
    fun watchTwitch(login: String, name: String, category: String?) {
        val at = Instant.now()
        val url = "https://www.twitch.tv/$login"
        val game = Game("twitch:$login", Sport.FOOTBALL, name, null, category ?: "Twitch", at, at.plus(Duration.ofHours(4)),
            listOf(SourceRef(Source.TWITCH, url)))
        go(Screen.Player(game, listOf(StreamLink(name, "", url, Source.TWITCH, LinkSupport.SUPPORTED)), 0))
    }

    // ---- Onboarding ----

    /** Picks or unpicks [s], keeping pick order. */
    fun toggleSport(s: Sport) { picked = if (s in picked) picked - s else picked + s }
    /** Picks every sport. */
    fun pickAll() { picked = Sport.entries.filter { !it.comingSoon } }
    /** Unpicks every sport. */
    fun unpickAll() { picked = emptyList() }

    /** Saves the picks; goes Home on first run, or back to Settings. */
    fun finishOnboarding() {
        prefs.picked = picked
        prefs.onboarded = true
        if (stack.size > 1) back() else root(Screen.Home())
    }

    // Starts the access check, the clock, the schedule (saved copy, then every five minutes from
    // the sources) and the update check. Only the members above are used here.
    init {
        checkAccess()
        viewModelScope.launch { while (true) { now = Instant.now(); delay(30_000) } }
        viewModelScope.launch {
            games = SavedScheduleLoader(app).load()
            while (true) { refresh(); delay(5 * 60_000L) }
        }
        checkForUpdate()
    }

    // ---- Live player ----

    // ---- Movies & TV, replays ----

    /** The debrid services that can be linked; one is linked at a time. */
    internal val services: List<Debrid> = listOf(TorBox(app))
    /** The linked service, or the first one while none is. */
    val service: Debrid get() = services.firstOrNull { it.linked } ?: services.first()
    /** The debrid account as Movies & TV Shows shows it; the last known account until checked. */
    var debrid by mutableStateOf(service.cachedAccount?.let(::accountState) ?: DebridState.Checking)
        private set
    /** The running "link this device" flow, if any. */
    internal var linkJob: Job? = null
    /** The account from the last check, for Settings. */
    val debridAccount: DebridAccount?
        get() = when (val d = debrid) {
            is DebridState.Active -> d.account
            is DebridState.Expired -> d.account
            else -> service.cachedAccount
        }

    internal fun setDebrid(s: DebridState) { debrid = s }

    private fun accountState(a: DebridAccount) = if (a.premium) DebridState.Active(a) else DebridState.Expired(a)

    /**
     * Shows the account: without a link, starts the link flow; with one, the last known account,
     * or with [force] asks the service again.
     */
    fun checkDebrid(force: Boolean = false) {
        val svc = service
        if (!svc.linked) {
            if (linkJob?.isActive != true) {
                debrid = DebridState.Setup(svc)
                linkJob = viewModelScope.launch { startLinking(svc) }
            }
            return
        }
        val cached = svc.cachedAccount
        if (!force && cached != null) { debrid = accountState(cached); return }
        debrid = DebridState.Checking
        viewModelScope.launch {
            try {
                debrid = accountState(svc.account())
            } catch (e: Unlinked) {
                checkDebrid()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                debrid = DebridState.Offline("Couldn't reach ${svc.name} (${e.message}). Check the internet connection.")
            }
        }
    }

    /** Stops the link flow, e.g. when Movies & TV Shows is left. */
    fun cancelDebridSetup() { linkJob?.cancel(); linkJob = null }

    /** Forgets the linked account. */
    fun disconnectDebrid() {
        service.disconnect()
        debrid = DebridState.Setup(service)
    }

    /** Titles per catalogue row, as they arrive. */
    var movieRows by mutableStateOf<Map<Cinemeta.Row, List<Cinemeta.Title>>>(emptyMap())
    /** When the rows were last asked for; 0 after a failure. */
    internal var movieRowsAt = 0L
    var movieRowsError by mutableStateOf<String?>(null)

    /** Loads every catalogue row, unless they were loaded in the last half hour. */
    fun loadMovieRows() {
        if (movieRowsAt != 0L && System.currentTimeMillis() - movieRowsAt < 30 * 60_000L) return
        movieRowsError = null
        movieRowsAt = System.currentTimeMillis()
        for (row in Cinemeta.ROWS) viewModelScope.launch { MovieRowLoader(row, this@AppViewModel).load() }
    }

    /** Where each title was left, and the Continue watching shelf. */
    val progress = WatchProgress(app)
    /** Intro, recap and credits times. */
    val credits = Credits(app)
    /** Bumped when the shelf changes, so it is read again. */
    var watchingVersion by mutableStateOf(0)
    /** Shows checked for a new episode: the episode, or null when there is none. */
    var nextAired by mutableStateOf<Map<String, Cinemeta.Episode?>>(emptyMap())

    /** Looks for new episodes of the shelf's shows whose last episode is watched. */
    fun checkNewEpisodes(watching: List<WatchProgress.Watching>) {
        val caughtUp = watching.filter { it.episode != null && it.spot?.watched == true && it.title.id !in nextAired }
        if (caughtUp.isNotEmpty()) viewModelScope.launch { checkNewEpisodes(caughtUp, this@AppViewModel) }
    }

    /** The first aired episode after [ep], specials left out; null when there is none yet. */
    suspend fun nextEpisode(title: Cinemeta.Title, ep: Cinemeta.Episode): Cinemeta.Episode? =
        Cinemeta.details(title.id, Cinemeta.Kind.SERIES).episodes
            .filter { it.season > 0 && !it.upcoming() }
            .sortedWith(compareBy({ it.season }, { it.number }))
            .firstOrNull { it.season > ep.season || (it.season == ep.season && it.number > ep.number) }

    /** Takes a title off the shelf; where it was left is kept. */
    fun forgetWatching(id: String) {
        progress.forget(id)
        nextAired = nextAired - id
        watchingVersion++
    }

    /** Plays a shelf title: from where it was left, or a finished episode's next one. */
    fun continueWatching(w: WatchProgress.Watching) {
        val ep = w.episode
        if (ep == null || w.spot?.watched != true) return go(Screen.Sources(w.title, ep, w.spot?.takeIf { it.resumable }?.positionMs ?: 0L, autoPlay = true))
        viewModelScope.launch {
            val next = nextAired[w.title.id] ?: runCatching { nextEpisode(w.title, ep) }.getOrNull()
            if (next != null) go(Screen.Sources(w.title, next, 0L, autoPlay = true)) else openTitle(w.title)
        }
    }

    fun openTitle(t: Cinemeta.Title) = go(Screen.Title(t))

    /** Loads a title page's details unless they are there. */
    fun loadDetails(screen: Screen.Title) {
        if (screen.details != null) return
        screen.error = null
        viewModelScope.launch { tv.belvavio.app.ui.loadDetails(screen) }
    }

    /** Finds versions of a movie or episode and plays the first ready one, from [startMs] (by default where it was left). */
    fun watch(
        t: Cinemeta.Title,
        e: Cinemeta.Episode?,
        startMs: Long = progress[WatchProgress.key(t.id, e?.season, e?.number)]?.takeIf { it.resumable }?.positionMs ?: 0L,
    ) = go(Screen.Sources(t, e, startMs, autoPlay = true))

    /** Recent searches, newest first. */
    var movieSearches by mutableStateOf(prefs.movieSearches)

    fun clearMovieSearches() {
        movieSearches = emptyList()
        prefs.movieSearches = movieSearches
    }

    /** Searches for the screen's query after a pause in typing; a search with hits is kept as recent. */
    suspend fun searchTitles(screen: Screen.MovieSearch) {
        val q = screen.query.trim()
        if (q.length < 2) { screen.results = null; return }
        if (!screen.fromRecent) delay(400)
        screen.searching = true
        screen.error = null
        try {
            val found = Cinemeta.search(q)
            screen.results = found
            if (found.isNotEmpty()) {
                movieSearches = (listOf(q) + movieSearches.filterNot { it.equals(q, true) }).take(10)
                prefs.movieSearches = movieSearches
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            screen.error = "Couldn't search (${e.message}). Check the internet connection."
        } finally {
            screen.searching = false
        }
        screen.fromRecent = false
    }

    /** Looks up the versions once per screen. */
    fun findVersions(screen: Screen.Sources) {
        if (screen.versions != null) return
        screen.busy = true
        screen.job?.cancel()
        screen.job = viewModelScope.launch { tv.belvavio.app.ui.findVersions(screen, service, this@AppViewModel) }
    }

    fun pickVersion(screen: Screen.Sources, v: Torrentio.Version) {
        screen.job?.cancel()
        screen.job = viewModelScope.launch { tryVersions(screen, listOf(v), service) }
    }

    fun leftSources(screen: Screen.Sources) {
        screen.job?.cancel()
        screen.busy = false
    }

    /** Opens the player on a ready version. */
    internal fun play(s: Screen.Sources, v: Torrentio.Version, r: Ready) {
        val e = s.episode
        go(Screen.VodPlayer(s.title.name, if (e != null) "S${e.season} E${e.number} · ${e.name}" else s.title.year, v.label,
            listOf(Resolved(r.url, emptyMap())), s.progressKey, s.startMs, movie = Screen.MovieInfo(s.title, e, v)))
    }

    /** Replaces the player with the next episode's versions, preferring the same one (packs often hold it). */
    fun playNext(screen: Screen.VodPlayer, next: Cinemeta.Episode) {
        val m = screen.movie ?: return
        back()
        go(Screen.Sources(m.title, next, 0L, autoPlay = true, prefer = m.version.hash))
    }

    /**
     * The player couldn't play this version or server: back to the list, marked as not working,
     * and the automatic walk goes on with the rest.
     */
    fun versionFailed(screen: Screen.VodPlayer, unsupported: Boolean) {
        back()
        val below = this.screen
        val m = screen.movie
        if (m != null && below is Screen.Sources) {
            below.status[m.version.hash] = VersionStatus.FAILED
            below.ready.remove(m.version.hash)
            below.message = if (unsupported) "That version is in a format this device can't play." else "That version didn't play."
            val rest = below.versions.orEmpty().filter { below.status[it.hash] == VersionStatus.READY }
            if (rest.isNotEmpty()) pickVersions(below, rest.take(AUTO_TRIES))
        } else if (below is Screen.ReplayPage) {
            below.failed[screen.progressKey.substringAfterLast(':')] = true
            if (below.lastAuto) playReplay(below, below.lastVideo)
        }
    }

    private fun pickVersions(screen: Screen.Sources, list: List<Torrentio.Version>) {
        screen.job?.cancel()
        screen.job = viewModelScope.launch { tryVersions(screen, list, service) }
    }

    /** Replays per site, newest first, as far as loaded. */
    var replays by mutableStateOf<Map<Replays.Site, List<Replays.Replay>>>(emptyMap())
    /** The site whose replays are loading. */
    var replaysLoading by mutableStateOf<Replays.Site?>(null)
    var replaysError by mutableStateOf<Map<Replays.Site, String>>(emptyMap())
    /** Sites with no older replays left. */
    var replaysEnd by mutableStateOf<Set<Replays.Site>>(emptySet())
    internal val replayPages = HashMap<Replays.Site, Int>()
    internal val replaysAt = HashMap<Replays.Site, Long>()
    private var replaySite = Replays.Site.AFL

    /** Opens the replays on the last site looked at. */
    fun openReplays() = go(Screen.ReplayList(replaySite))

    fun pickReplaySite(screen: Screen.ReplayList, site: Replays.Site) {
        screen.site = site
        replaySite = site
    }

    /** Loads a site's first page (unless loaded in the last ten minutes), or with [older] its next page. */
    fun loadReplays(site: Replays.Site, older: Boolean = false) {
        if (replaysLoading == site) return
        if (!older && site !in replaysError && System.currentTimeMillis() - (replaysAt[site] ?: 0L) < 10 * 60_000L) return
        replaysError = replaysError - site
        replaysLoading = site
        val page = if (older) (replayPages[site] ?: 1) + 1 else 1
        viewModelScope.launch { loadReplaysPage(site, page, older) }
    }

    fun openReplay(replay: Replays.Replay) = go(Screen.ReplayPage(replay))

    /** Loads a replay's videos unless they are there. */
    fun loadReplayVideos(page: Screen.ReplayPage) {
        if (page.videos != null && page.error == null) return
        page.error = null
        page.job?.cancel()
        page.job = viewModelScope.launch { ReplayVideoLoader(page, this@AppViewModel).load() }
    }

    fun disposeReplayPage(page: Screen.ReplayPage) {
        page.job?.cancel()
        page.early.values.forEach { it.cancel() }
        page.early.clear()
        page.busy = false
    }

    /** Progress key of one server of one video of a replay. */
    fun replayKey(replay: Replays.Replay, video: Int, server: Replays.Server) = "replay:${replay.url}#$video:${server.key}"

    /** Part index and position to carry on from, under the keys the player saves parts with. */
    fun replayResume(key: String): Pair<Int, Long>? {
        progress[key]?.let { return if (it.watched) null else 0 to it.positionMs }
        var i = 0
        while (true) {
            val spot = progress["$key#$i"] ?: return if (i > 0) i to 0L else null
            if (!spot.watched) return i to spot.positionMs
            i++
        }
    }

    /** Plays a video of a replay: the given server, or the servers in order until one plays. */
    fun playReplay(page: Screen.ReplayPage, index: Int, server: Replays.Server? = null, fromStart: Boolean = false) {
        val video = page.videos?.getOrNull(index) ?: return
        page.lastVideo = index
        page.lastAuto = server == null
        val servers = server?.let(::listOf) ?: replayOrder(page, index, false)
        page.job?.cancel()
        page.job = viewModelScope.launch { PlayReplay(page, servers, this@AppViewModel, index, fromStart, video).run() }
    }

    /**
     * A video's servers to try in turn: torrents only with a linked service and not known to be
     * not ready; servers that didn't work are left out, or with [again] put last.
     */
    fun replayOrder(page: Screen.ReplayPage, video: Int, again: Boolean): List<Replays.Server> {
        val ready = page.ready
        val usable = page.videos?.getOrNull(video)?.servers.orEmpty().filter { s ->
            s.torrent == null || (service.linked && (ready == null || s.torrent.hash in ready))
        }
        val (failed, fresh) = usable.partition { page.failed[it.key] == true }
        return if (again) fresh + failed else fresh
    }

    /** A replay torrent's video through the debrid service. */
    suspend fun torrentParts(t: Replays.Torrent): List<Resolved> {
        val v = Torrentio.Version(t.hash, null, null, t.name, Torrentio.Res.FHD, false, false, false,
            t.bytes, t.seeders, t.from, false, false, true)
        val r = service.stream(v, null, null) ?: throw IOException("That one isn't ready on ${service.name}")
        return listOf(Resolved(r.url, emptyMap()))
    }

}
