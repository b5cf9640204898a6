/*
 * Drives the replays screens through the app harness, starting on Sports. Each test opens a site's
 * list with replays(), then checks one thing: paging to the end of the list, failing and retrying,
 * server fallback, resuming a saved spot, or playing through the debrid service. Conditions are
 * set with app's host pairs, and results are read from vm and from the recorded opened players.
 */
package tv.belvavio.app.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.belvavio.app.data.Replays

/** Replays (issue 9), from Sports → Replays behind the access gate, against the stand-in. */
class ReplaysTest : AppTest() {
    /** Opens the replays from the Sports page on [site]'s pill. */
    fun replays(site: String) {
        click("Replays")
        // exact = true picks the pill whose text is just the site name.
        click(site, exact = true)
    }

    @Test
    fun listShowsSitePillsTilesAndOlderOnesUntilTheEnd() = app(screen = Screen.Sports()) {
        replays("NFL")
        listOf("AFLW", "MotoGP", "College football", "WNBA", "College basketball", "Boxing & UFC").forEach(::sees)
        sees("Bills v Jets"); sees("5 Sep 2026")
        click("Show older ones")
        sees("Bears v Lions")
        // The second button now sits below the newly loaded tiles, so the first scrollable
        // container is scrolled to it before the click.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Show older ones"))
        click("Show older ones")
        // The second page ends the NFL list: the site lands in vm.replaysEnd and the button goes
        // away.
        until("the end of the list") { Replays.Site.NFL in vm.replaysEnd }
        assertTrue(!shown("Show older ones"))
    }

    @Test
    fun aListThatFailsToLoadIsRetried() = app("alt.nfl-video.com/" to "down", screen = Screen.Sports()) {
        replays("NFL")
        sees("Couldn't load the NFL replays")
        // Clearing the property that the "down" pair set lets the Try again load succeed.
        System.clearProperty("stubs.alt.nfl-video.com/")
        click("Try again")
        sees("Pilots v Rangers")
    }

    @Test
    fun aHostedReplayPlaysItsFirstWorkingServerAndMarksTheOneThatDidnt() =
        app("alt.ok.ru/videoembed/7001" to "down", screen = Screen.Sports()) {
        replays("NFL")
        click("Harbour Sharks v Copper Kings")
        sees("FULL GAME"); sees("POST-GAME PRESS CONFERENCE")
        click("Play", exact = true)
        until("the player") { opened.isNotEmpty() }
        // The player gets the next server's single stream.
        assertEquals("https://okcdn.ru/hls/master.m3u8", opened[0].parts.single().url)
        vm.back()
        sees("ok.ru · didn't work")
    }

    @Test
    fun aReplayResumesThePartAndSpotItWasLeftAt() = app(screen = Screen.Sports()) {
        replays("NFL")
        click("Bills v Jets")
        sees("HIGHLIGHTS")
        val page = vm.screen as Screen.ReplayPage
        val ok = page.videos!![0].servers.first { it.links.size == 2 }
        val key = vm.replayKey(page.replay, 0, ok)
        // Part 0 is saved as fully watched (3,000,000 of 3,000,000 ms) and part 1 at 90,000 ms, so
        // the page offers part 2 from 1:30.
        vm.progress.save("$key#0", 3_000_000, 3_000_000)
        vm.progress.save("$key#1", 90_000, 3_000_000)
        vm.back(); click("Bills v Jets")
        sees("Resume part 2 from 1:30")
        click("ok.ru · 2 parts")
        until("the player") { opened.isNotEmpty() }
        val player = opened[0]
        // startPart is zero-based: 1 is the second part, resumed at 90,000 ms out of two parts.
        assertEquals("part 1 at 90000 of 2", "part ${player.startPart} at ${player.startMs} of ${player.parts.size}")
    }

    @Test
    fun aTorrentReplayPlaysThroughTheDebridService() = app("torbox.approve" to "1", screen = Screen.Sports()) {
        vm.checkDebrid()
        until("a linked service") { vm.service.linked }
        replays("F1")
        click("Chinese Grand Prix")
        // "not ready" marks an uncached torrent, which should still play through an api.torbox.app
        // download link.
        sees("Sky · 4.0 GB · not ready")
        click("Play", exact = true)
        until("the player") { opened.isNotEmpty() }
        assertTrue(opened[0].parts.single().url.startsWith("https://api.torbox.app/dl/"))
    }
}
