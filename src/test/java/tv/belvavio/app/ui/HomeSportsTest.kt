package tv.belvavio.app.ui

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import tv.belvavio.app.data.Prefs
import tv.belvavio.app.data.ScheduleCache
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Sport

/** Home, Live Sport, Sports with the sport and game pages, and Favourites (issue 6). */
class HomeSportsTest : AppTest() {
    @Test
    fun homeShowsTheSavedScheduleThenTheSourcesAndSavesThem() = app("alt.viprow.im/" to "slow", screen = null, before = {
        Prefs(context).onboarded = true
        val at = Instant.now().plusSeconds(3600)
        ScheduleCache.save(context, listOf(Game("saved:1", Sport.TENNIS, "Saved Player", "Other Player", "Open", at, at.plusSeconds(7200), emptyList())))
    }) {
        // The saved game starts in an hour, so it is listed as starting soon.
        sees("Updating…"); sees("STARTING SOON"); sees("Saved Player")
        sees("Swans")
        // Loading the cache back and finding one of the sources' games proves the save.
        until("the sources' schedule saved") { runBlocking { ScheduleCache.load(context) }.any { it.home == "Swans" } }
        click("Game details")
        until("the featured game's page") { (vm.screen as? Screen.GamePage)?.game == vm.featured() }
        vm.back()
        click("See all")
        until("the first picked sport's page") { (vm.screen as? Screen.SportPage)?.sport == vm.picked.first() }
    }

    @Test
    fun liveSportGroupsLiveGamesBySportAndOpensTheGamePage() = app(screen = Screen.Live()) {
        sees("on now"); sees("RUGBY LEAGUE")
        click("Swans")
        until("the game page") { (vm.screen as? Screen.GamePage)?.game?.home == "Swans" }
    }

    @Test
    fun sportCardOpensTheDayAndTheGamePageWithItsLinksFollowAndPlay() = app(screen = Screen.Sports()) {
        sees("Replays")
        click("AFL", exact = true)
        sees("Today")
        click("Swans")
        sees("Plays in BelvaVio")
        // Following from the game page turns its button into Following.
        click("Follow Swans")
        sees("Following Swans")
        click("Play", exact = true)
        until("the player") { vm.screen is Screen.Player }
    }

    @Test
    fun favouritesListFollowedNamesAndTheirGames() = app(screen = Screen.Live()) {
        click("Swans")
        click("Follow AFL")
        click("Favourites", exact = true)
        sees("Giants")
        click("AFL", exact = true)
        // Clicking the followed sport in Favourites unfollows it, leaving no follows.
        until("unfollowed") { vm.follows.isEmpty() }
    }
}
