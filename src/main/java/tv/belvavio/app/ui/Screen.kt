package tv.belvavio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.Ready
import tv.belvavio.app.data.Replays
import tv.belvavio.app.data.Torrentio
import tv.belvavio.app.data.WatchProgress
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Sport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.sources.ChCategory
import tv.belvavio.app.sources.FtaChannel
import tv.belvavio.app.stream.Resolved

/**
 * One destination in the app. [navKey] names the navigation section the screen belongs to.
 *
 * Screens also carry remembered scroll state: each list declares it with [list] /
 * [grid], so a screen comes back where it was left.
 */
sealed class Screen(val navKey: String) {

    /** One preserved scroll position per list, keyed so a destination can hold several. */
    val lists = HashMap<String, LazyListState>()
    /**
     * These maps belong to the instance, so a new Screen object starts every list and grid at the
     * top; scroll is only restored when the same object is shown again.
     */
    val grids = HashMap<String, LazyGridState>()

    /** Remember-style accessor: the same state on every pass through this screen. */
    fun list(key: String) = lists.getOrPut(key) { LazyListState() }
    /**
     * Grid counterpart of list: the first call for a key creates the state, and later calls return
     * that same one.
     */
    fun grid(key: String) = grids.getOrPut(key) { LazyGridState() }

    /** Key of the last focused item on this screen. */
    var focusKey: String? = null

    /**
     * navKey is shared: several classes below use "sports", "twitch" or "movies", so it names a
     * section, not a screen class.
     */
    class Home : Screen("home")
    class Sports : Screen("sports")
    class Live : Screen("live")
    class Favourites : Screen("favs")
    /** Free-to-air channels, filtered by country and category. */
    class FreeToAir : Screen("fta") {
        /**
         * Opens filtered to "AU" with no category; both filters are nullable.
         */
        var country by mutableStateOf<String?>("AU")
        var category by mutableStateOf<ChCategory?>(null)
    }
    /** One sport's games for a selected day. */
    class SportPage(val sport: Sport, initialDay: LocalDate?) : Screen("sports") {
        /**
         * Null when opened without a day; held as Compose state so readers recompose when it
         * changes.
         */
        var day by mutableStateOf(initialDay)
    }
    /** Replay listing for one [Replays.Site]. */
    class ReplayList(initial: Replays.Site) : Screen("sports") {
        var site by mutableStateOf(initial)
        /**
         * Plain field, unlike site, so writing it triggers no recomposition.
         */
        var landed: Replays.Site? = null
    }
    /** One replay's videos. */
    class ReplayPage(val replay: Replays.Replay) : Screen("sports") {
        var videos by mutableStateOf<List<Replays.Video>?>(null)
        var error by mutableStateOf<String?>(null)
        var message by mutableStateOf<String?>(null)
        var busy by mutableStateOf(false)
        /**
         * lastAuto and lastVideo are plain fields, so changing them triggers no recomposition.
         */
        var lastAuto = false
        var lastVideo = 0
        /** Embeds that failed, keyed by embed. Observable, so the UI can react to it. */
        val failed = mutableStateMapOf<String, Boolean>()
        /** In-flight resolves keyed by embed, started early so later requests can reuse them. */
        val early = HashMap<String, Deferred<List<Resolved>>>()
        /** Keys of embeds known to be ready; null until known. Observable like [failed]. */
        var ready by mutableStateOf<Set<String>?>(null)
        var job: Job? = null
    }
    class Settings : Screen("settings")
    /** First-run onboarding. */
    class Onboarding : Screen("onboarding")

    /**
     * The navKey comes from fromKey, so a game page counts as part of whichever section opened it.
     */
    class GamePage(val game: Game, val fromKey: String) : Screen(fromKey) {
        /** Resolved links for [game]; null while resolving or after failure. */
        var links by mutableStateOf<List<StreamLink>?>(null)
        var linksError by mutableStateOf<String?>(null)
    }
    class Player(
        val game: Game,
        val links: List<StreamLink>?,
        val startIndex: Int,
        /** Optional channel list, with [channelIndex] the current channel in it. */
        val channels: List<FtaChannel>? = null,
        val channelIndex: Int = 0,
    ) : Screen("player")
    class Twitch : Screen("twitch")
    class TwitchSearch : Screen("twitch") {
        var query by mutableStateOf("")
        /**
         * Fully qualified because inside Screen a bare Twitch resolves to the nested Screen.Twitch
         * class declared above, not the data-layer one.
         */
        var results by mutableStateOf<List<tv.belvavio.app.data.Twitch.Channel>?>(null)
        var searching by mutableStateOf(false)
    }
    class TwitchCategory(val category: tv.belvavio.app.data.Twitch.Category) : Screen("twitch") {
        var streams by mutableStateOf<List<tv.belvavio.app.data.Twitch.Stream>?>(null)
        var error by mutableStateOf<String?>(null)
    }
    class TwitchChannel(val login: String, val name: String, val live: tv.belvavio.app.data.Twitch.Stream?) : Screen("twitch")
    /** Plays already-resolved [parts], keeping progress under [progressKey]. */
    class VodPlayer(
        val heading: String,
        val subheading: String?,
        val label: String,
        val parts: List<Resolved>,
        val progressKey: String,
        val startMs: Long,
        val startPart: Int = 0,
        /** Set for movies and episodes; null for other plays. */
        val movie: MovieInfo? = null,
    ) : Screen("player")
    /** Movies & Series search. */
    class MovieSearch : Screen("movies") {
        var query by mutableStateOf("")
        /**
         * Plain field, unlike query, so setting it triggers no recomposition.
         */
        var fromRecent = false
        /** null = haven't searched yet; empty list = searched and found nothing. */
        var results by mutableStateOf<List<Cinemeta.Title>?>(null)
        var searching by mutableStateOf(false)
        /** A search failure, kept apart from "found nothing". */
        var error by mutableStateOf<String?>(null)
        /** Bumped to make the search run again. */
        var attempt by mutableStateOf(0)
    }
    class Movies : Screen("movies")
    /** A title's details page. */
    class Title(val title: Cinemeta.Title) : Screen("movies") {
        var details by mutableStateOf<Cinemeta.Details?>(null)
        var error by mutableStateOf<String?>(null)
        /** The season a series is showing; null when none is chosen. */
        var season by mutableStateOf<Int?>(null)
        var notice by mutableStateOf<String?>(null)
    }
    /** Source list for one movie or episode. */
    class Sources(
        val title: Cinemeta.Title,
        val episode: Cinemeta.Episode?,
        val startMs: Long,
        val autoPlay: Boolean,
        /** Version to prefer; null is an ordinary open. */
        val prefer: String? = null,
    ) : Screen("movies") {
        var versions by mutableStateOf<List<Torrentio.Version>?>(null)
        /** Status per version. */
        val status = mutableStateMapOf<String, VersionStatus>()
        /** Resolved results per version, kept for reuse. */
        val ready = HashMap<String, Ready>()
        var message by mutableStateOf<String?>(null)
        var busy by mutableStateOf(false)
        /**
         * Like ready above, job is a plain field, so changing it triggers no recomposition; only
         * the state-backed fields and status are observed.
         */
        var job: Job? = null
        /** Only auto-choose once. */
        var autoDone = false
        /** Key under which watch progress for this title or episode is stored. */
        val progressKey: String
            get() = WatchProgress.key(
                title.id, episode?.season, episode?.number,
            )
    }

    /** The title, episode and version a player is showing. */
    class MovieInfo(
        val title: Cinemeta.Title,
        val episode: Cinemeta.Episode?,
        val version: Torrentio.Version,
    )
}
