package tv.belvavio.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.belvavio.app.data.Cinemeta

@OptIn(ExperimentalTestApi::class)
/** Movies & TV Shows (issue 8), from MainActivity behind the access gate, against the stand-in. */
class MoviesTest : AppTest() {
    /** The device code on screen (the grouped user code), once one is. */
    fun code(): String {
        until("a device code") { (vm.debrid as? DebridState.Setup)?.code != null }
        return (vm.debrid as DebridState.Setup).code!!.userCode.also { sees(it.chunked(4).joinToString(" ")) }
    }

    /** Links the stand-in's account through the device-code flow and waits for the catalogue. */
    fun linked() {
        System.setProperty("stubs.torbox.approve", "1")
        sees("Harbour Lights")
    }

    @Test
    fun linkingShowsTheCodeAndPollsUntilLinked() = app {
        code()
        linked()
        assertTrue(vm.debrid is DebridState.Active)
        sees("POPULAR MOVIES")
    }

    @Test
    fun anExpiredCodeIsReplacedAndAnUnreachableServiceRetried() =
        app("alt.api.torbox.app/v1/api/user/auth/device/start" to "down", "torbox.expires" to "6") {
            sees("Couldn't reach TorBox")
            System.clearProperty("stubs.alt.api.torbox.app/v1/api/user/auth/device/start")
            val first = code()
            until("a new code") { (vm.debrid as? DebridState.Setup)?.code?.userCode.let { it != null && it != first } }
            code()
        }

    @Test
    fun leavingStopsTheLinkFlow() = app {
        code()
        vm.root(Screen.Home())
        until("the link flow to stop") { vm.linkJob == null }
    }

    @Test
    fun anExpiredAccountChecksAgainOrUsesAnotherAccount() = app("torbox.plan" to "0") {
        linkedAccountState()
        sees("subscription has run out")
        System.setProperty("stubs.torbox.plan", "1")
        click("Check again", exact = true)
        sees("Harbour Lights")
        System.clearProperty("stubs.torbox.approve")
        vm.disconnectDebrid(); vm.checkDebrid()
        code()
    }

    private fun linkedAccountState() { System.setProperty("stubs.torbox.approve", "1"); until("a checked account") { vm.debrid !is DebridState.Setup && vm.debrid !is DebridState.Checking } }

    @Test
    fun offlineOffersTryAgain() = app {
        linked()
        System.setProperty("stubs.alt.api.torbox.app/v1/api/user/me", "down")
        vm.root(Screen.Home()); vm.root(Screen.Movies()); vm.checkDebrid(force = true)
        sees("Couldn't reach TorBox")
        System.clearProperty("stubs.alt.api.torbox.app/v1/api/user/me")
        click("Try again")
        sees("Harbour Lights")
    }

    @Test
    fun homeShowsTheExpiryBannerAndTheShelfWithNewEpisodesFirst() = app("torbox.days" to "2") {
        val movie = Cinemeta.Title("tt0000101", Cinemeta.Kind.MOVIE, "Harbour Lights", "2024", null, null, null, null, emptyList(), null)
        val show = Cinemeta.Title("tt0000201", Cinemeta.Kind.SERIES, "Coastline", "2020-now", null, null, null, null, emptyList(), null)
        vm.progress.started(show, Cinemeta.Episode(1, 3, "Episode 3 of the tide", null, null, null))
        vm.progress.save("tt0000201:1:3", 2_700_000, 2_700_000)
        vm.progress.started(movie, null)
        vm.progress.save("tt0000101", 600_000, 6_000_000)
        linked()
        sees("Your TorBox subscription ends in 2 days.")
        sees("New season: S2 E1")
        assertEquals("tt0000201", vm.progress.watching().sortedBy { if (vm.nextAired[it.title.id] != null) 0 else 1 }.first().title.id)
        rule.onNodeWithText("▶ Harbour Lights").requestFocus().performKeyInput { pressKey(Key.Menu) }
        click("Remove", exact = true)
        until("Harbour Lights off the shelf") { !shown("▶ Harbour Lights") }
    }

    @Test
    fun searchFindsTitlesKeepsRecentSearchesAndRetries() = app {
        linked()
        vm.go(Screen.MovieSearch())
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("harbour")
        sees("Quiet Harbour")
        assertEquals(listOf("harbour"), vm.movieSearches)
        (vm.screen as Screen.MovieSearch).query = ""
        click("Clear")
        until("no recent searches") { vm.movieSearches.isEmpty() }
        System.setProperty("stubs.alt.v3-cinemeta.strem.io/catalog/", "down")
        (vm.screen as Screen.MovieSearch).query = "road"
        sees("Couldn't search")
        System.clearProperty("stubs.alt.v3-cinemeta.strem.io/catalog/")
        click("Try again")
        sees("The Long Road")
    }

    @Test
    fun titlePageShowsMovieButtonsAndShowSeasons() = app {
        linked()
        vm.progress.save("tt0000101", 300_000, 6_000_000)
        click("Harbour Lights", exact = true)
        sees("Resume from 5:00"); sees("Play from start"); sees("Versions")
        vm.back()
        click("Coastline", exact = true)
        sees("Specials"); sees("Season 2")
        click("Season 2")
        click("Storm warning")
        sees("That episode hasn't aired yet.")
        click("New waters")
        until("the versions of S2 E1") { (vm.screen as? Screen.Sources)?.episode?.number == 1 }
    }

    @Test
    fun versionsPutReadyOnesFirstAndPlayTheFirstReady() = app {
        linked()
        val movie = vm.movieRows.values.flatten().first { it.id == "tt0000101" }
        vm.go(Screen.Sources(movie, null, 0L, autoPlay = false))
        sees("Ready")
        val s = vm.screen as Screen.Sources
        assertEquals(listOf("a", "b", "f"), s.versions!!.map { it.hash.take(1) })
        click("BluRay")
        sees("That version isn't ready on TorBox")
        assertEquals(VersionStatus.NOT_READY, s.status[s.versions!![2].hash])
        vm.back(); vm.watch(movie, null)
        until("the player") { opened.isNotEmpty() }
        assertEquals("a", opened[0].movie!!.version.hash.take(1))
    }

    @Test
    fun anUnlinkedServiceReturnsToMovies() = app {
        linked()
        val movie = vm.movieRows.values.flatten().first { it.id == "tt0000101" }
        System.setProperty("stubs.alt.api.torbox.app/v1/api/torrents/createtorrent", "/unlinked.json")
        System.clearProperty("stubs.torbox.approve")
        vm.watch(movie, null)
        until("Movies again") { vm.screen is Screen.Movies && vm.stack.size == 1 }
        code()
    }

    @Test
    fun anEpisodePlaysFromItsStartSavesProgressAndGoesOnToTheNext() = app {
        linked()
        val show = vm.movieRows.values.flatten().first { it.id == "tt0000201" }
        vm.watch(show, Cinemeta.Episode(1, 3, "Episode 3 of the tide", null, null, null), 2_000L)
        until("the next episode's player") { opened.size >= 2 }
        assertEquals("2000 S1E3, 0 S2E1", opened.joinToString { "${it.startMs} S${it.movie!!.episode!!.season}E${it.movie!!.episode!!.number}" })
        assertTrue(vm.progress["tt0000201:1:3"]!!.watched)
        assertEquals("tt0000201", vm.progress.watching().first().title.id)
    }

    @Test
    fun aVersionThatWontPlayShowsTheErrorAndTriesAnother() = app("torbox.media" to "https://api.torbox.app/dl/gone.mkv") {
        linked()
        val movie = vm.movieRows.values.flatten().first { it.id == "tt0000101" }
        vm.watch(movie, null)
        sees("Couldn't play this version")
        click("Try another version", exact = true)
        until("the next version's player") { opened.size >= 2 }
        assertEquals("a b", opened.joinToString(" ") { it.movie!!.version.hash.take(1) })
        assertEquals(VersionStatus.FAILED, (vm.stack[1] as Screen.Sources).status[opened[0].movie!!.version.hash])
    }
}
