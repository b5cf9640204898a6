package tv.belvavio.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.sources.BuffStreams
import tv.belvavio.app.sources.CdnLive
import tv.belvavio.app.sources.CricWatch
import tv.belvavio.app.sources.DaddyLive
import tv.belvavio.app.sources.FreeToAir
import tv.belvavio.app.sources.MmaBox
import tv.belvavio.app.sources.RugbyBox
import tv.belvavio.app.sources.SportBox
import tv.belvavio.app.sources.StreamFree
import tv.belvavio.app.sources.VipRow

/** Fetch links from every source behind a game in parallel, de-duplicating.  */
internal suspend fun CoroutineScope.fetchLinks(game: Game): List<StreamLink> {
    // One async per ref, and awaitAll keeps ref order, so links from earlier refs win both
    // distinctBy passes below.
    val results = game.refs.map { ref ->
        async {
            // A failing source gives an empty list, so the async never fails and the other fetches
            // still complete.
            runCatching {
                when (ref.source) {
                    Source.VIPROW -> VipRow.links(ref.url)
                    Source.RUGBYBOX -> RugbyBox.links(ref.url)
                    Source.MMABOX -> MmaBox.links(ref.url)
                    Source.CRICWATCH -> CricWatch.links(ref.url)
                    Source.DADDYLIVE -> listOf(DaddyLive.link(ref.url))
                    Source.BUFFSTREAMS -> BuffStreams.links(ref.url)
                    Source.STREAMFREE -> StreamFree.links(ref.url)
                    // An unrecognised URL makes forUrl null; orEmpty turns that into no links.
                    Source.BOXNET -> SportBox.forUrl(ref.url)?.links(ref.url)
                    Source.FTA -> listOf(FreeToAir.link(ref.url))
                    Source.CDNLIVE -> listOf(CdnLive.link(ref.url))
                    // these sources give no web links
                    Source.PLUTO, Source.TWITCH, Source.PLEX, Source.SAMSUNG -> emptyList()
                }.orEmpty()
            }.getOrDefault(emptyList())
        }
    }.awaitAll()

    // Collapse mirrors: the key is the channel ID, or the raw URL when there is none,
    // so each channel appears once.
    val all = results.flatten()

    // distinctBy keeps the first link for each key and drops later mirrors.
    val byChannel = all.distinctBy { link ->
        Repository.dliveChannel(link.url) ?: link.url
    }
    // Runs on the output of the channel pass, so both keys must differ for a link to survive.
    val deduped = byChannel.distinctBy { link ->
        // DLHD listings without a dedicated Repository.GAME_FEED tag are keyed by their
        // lowercased name, so copies of one named channel collapse; everything else
        // keeps the URL key.
        if (link.source == Source.DADDYLIVE && !Repository.GAME_FEED.containsMatchIn(link.name)) {
            "dl:${link.name.lowercase()}"
        } else {
            link.url
        }
    }
    // Order by support level, then by [Repository.pictureRank].
    return deduped.sortedWith(compareBy({ it.support.ordinal }, { Repository.pictureRank(it) }))
}
