package tv.belvavio.app.data

import java.time.Instant

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.awaitAll

import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Sport
import tv.belvavio.app.sources.BoxSite
import tv.belvavio.app.sources.CdnLive
import tv.belvavio.app.sources.CricWatch
import tv.belvavio.app.sources.DaddyLive
import tv.belvavio.app.sources.MmaBox
import tv.belvavio.app.sources.RugbyBox
import tv.belvavio.app.sources.SportBox
import tv.belvavio.app.sources.StreamFree
import tv.belvavio.app.sources.VipRow

/**
 * Combines the schedule sources into the one listing the screens show.
 * Games that are not kept in English are dropped from the listing.
 */
object Repository {

    /**
     * Every source is fetched concurrently; if any one throws, coroutineScope cancels the others
     * and the whole schedule call fails.
     */
    suspend fun schedule(now: Instant): List<Game> = coroutineScope {
        val vip = async { VipRow.schedule(now) }
        val boxes = listOf<BoxSite>(RugbyBox, MmaBox, CricWatch)
            .map { site -> async { site.games(now) } }
        val daddy = async { DaddyLive.schedule(now) }
        val buff = async { Buffstreams.gamesFor(Sport.FOOTBALL, now, VipRow.rugbyCodeAt) }
        val free = async { StreamFree.gridFor(now) }
        val backups =
            SportBox.ALL.map { box -> async { box.games(now) } }
        val fta = async { FtaStreams.getGames(now) }
        val espn = async { Espn.upcoming(now) }

        // VIP rows are awaited first because the sports they cover decide which DaddyLive games
        // may join.
        val vipGames = vip.await()
        // Sports already covered by the VIP rows
        val specialist = vipGames.map { it.sport }.toSet()
        val table = merge(vipGames, boxes.awaitAll().flatten())
        // A DaddyLive game passes if its sport is in ADDS_GAMES, or if the VIP rows lack that
        // sport and it is either not football or a wanted football competition.
        val withDaddy = merge(table, daddy.await()) { game ->
            game.sport in DaddyLive.ADDS_GAMES || (game.sport !in specialist &&
                (game.sport != Sport.FOOTBALL || VipRow.wantedFootball(game.competition)))
        }
        val withBuff = merge(withDaddy, buff.await())
        val feed = free.await()
        // A null feed gives no grid games and no channels.
        val withGrid = merge(withBuff, feed?.games ?: emptyList()) { game ->
            game.sport != Sport.FOOTBALL || VipRow.wantedFootball(game.competition)
        }
        val withChannels = StreamFree.addChannels(withGrid, feed?.channels ?: emptyList(), now)
        val withVariants = CdnLive.addChannels(withChannels, now)
        val manual = merge(withVariants, backups.awaitAll().flatten()) { false }
        val stats = merge(manual, espn.await()) { false }
        // Games whose englishOnly() is null are dropped before sorting by start.
        merge(stats, fta.await()).mapNotNull { it.englishOnly() }.sortedBy { it.start }
    }
}
