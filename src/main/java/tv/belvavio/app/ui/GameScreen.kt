/*
 * Renders the page for one game: teams, start time, follow buttons and a panel of stream links.
 * GameScreen runs a polling loop that writes fetched links and any error onto the GamePage object,
 * then derives the playable subset from them. It also warms a session for the first playable link
 * and builds one onPlay callback that GameInfo and LinksPanel share. LinksPanel reads links and
 * linksError to pick a loading, error, empty or list view. LocalCompact picks the layout: a single
 * scrolling column when compact, otherwise info and links side by side.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.StreamLink
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.SessionCache

/** One game: its details and the list of stream links. */
@Composable
fun GameScreen(vm: AppViewModel, screen: Screen.GamePage) {
    val game = screen.game
    val compact = LocalCompact.current

    // Keyed on game.id, so the loop restarts only for a different game, and the delay suspension
    // lets it be cancelled when the screen leaves composition.
    LaunchedEffect(game.id) {
        // Links are re-checked every minute so streams appear as they're posted.
        while (true) {
            // A success replaces the links and clears any error.
            runCatching { Repository.links(game) }.onSuccess {
                screen.links = it
                screen.linksError = null
            }.onFailure {
                // An error is shown only if no links were ever loaded, so a failed refresh keeps
                // the list already on screen.
                if (screen.links == null) screen.linksError = "Couldn't check for links (${it.message})"
            }
            // Headline games are ranked too, then their links are fetched once more.
            if (Repository.headline(game)) {
                // If ranking fails, the second fetch is skipped, and a failed second fetch is
                // ignored, leaving the first result in place.
                runCatching { Repository.rank(game) }
                    .onSuccess { runCatching { Repository.links(game) }.onSuccess { l -> screen.links = l } }
            }
            // One minute between rounds, counted after the fetches finish.
            delay(60_000)
        }
    }

    val links = screen.links
    // A null list counts as empty, so nothing is playable while the first fetch is pending.
    val playable = Repository.playable(links ?: emptyList())

    // Keyed on the first playable URL, so warming runs again only when the top link changes, and
    // does nothing when no link is playable.
    LaunchedEffect(playable.firstOrNull()?.url) {
        playable.firstOrNull()?.let { SessionCache.warm(it) }
    }

    // With start null, or not found in playable (indexOf gives -1), play begins at index 0; for
    // the third playable link the index is 2. The list is null until links have loaded.
    val onPlay: (StreamLink?) -> Unit = { start ->
        val index = if (start != null) playable.indexOf(start).coerceAtLeast(0) else 0
        vm.go(Screen.Player(game, if (screen.links == null) null else playable, index))
    }

    if (compact) {
        // Scroll position comes from the page object under the key "main".
        val listState = screen.list("main")
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { GameInfo(vm, screen, onPlay) }
            item { LinksPanel(screen, playable, onPlay) }
        }
    } else {
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = 28.dp, top = 18.dp, end = 28.dp, bottom = 20.dp),
        ) {
            // Info takes all width left over after the spacer and the fixed 340dp links column.
            Box(Modifier.weight(1f)) { GameInfo(vm, screen, onPlay) }
            Spacer(Modifier.width(24.dp))
            Box(Modifier.width(340.dp).padding(top = 50.dp)) {
                LinksPanel(screen, playable, onPlay)
            }
        }
    }
}

@Composable
private fun GameInfo(model: AppViewModel, page: Screen.GamePage, onPlay: (StreamLink?) -> Unit) {
    val game = page.game
    // The same now feeds both the live check and the day label, so badge and wording agree.
    val now = model.now
    val compact = LocalCompact.current
    Column {
        GsButton(
            "Back",
            { model.back() },
            Modifier.focusMemory(page, "back"),
            icon = GsIcons.back,
        )
        Row(
            Modifier.padding(top = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (game.isLive(now)) LiveBadge()
            Text(
                "${game.sport.title} · ${game.competition}".uppercase(),
                style = Type.eyebrow,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Text(
            game.home,
            style = Type.display.copy(fontSize = if (compact) 36.sp else 46.sp, lineHeight = if (compact) 38.sp else 48.sp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp),
        )
        if (game.away != null) {
            Text("v", style = Type.body.copy(color = GS.muted, fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(vertical = 2.dp))
            Text(
                game.away,
                style = Type.display.copy(fontSize = if (compact) 36.sp else 46.sp, lineHeight = if (compact) 38.sp else 48.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // A live game reads "Live now, started" plus its start time; otherwise the day label is
        // lowercased, as in "Starts" plus the day and time.
        val whenText = if (game.isLive(now)) "Live now, started ${TimeFmt.time(game.start)}"
        else "Starts ${TimeFmt.day(TimeFmt.localDate(game.start), now).lowercase()} at ${TimeFmt.time(game.start)}"
        Text(whenText, style = Type.body.copy(color = GS.soft), modifier = Modifier.padding(top = 12.dp))

        FlowRow(
            Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Passing null starts playback from the first playable link.
            GsButton("Play", { onPlay(null) }, Modifier.focusMemory(page, "play", true), primary = true, icon = GsIcons.play)
            // The home side gets a follow button only when there is an away side; the competition
            // always gets one.
            if (game.away != null) FollowButton(model, page, game.home)
            FollowButton(model, page, game.competition)
        }
        Text(
            "Play tries each working link in turn until one starts.",
            style = Type.small,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

@Composable
private fun FollowButton(model: AppViewModel, screen: Screen, name: String) {
    // Label, icon and active state all follow isFollowing, and a click flips it by name.
    val on = model.isFollowing(name)
    GsButton(
        "${if (on) "Following " else "Follow "}$name",
        { model.toggleFollow(name) },
        Modifier.focusMemory(screen, "follow-$name"),
        icon = if (on) GsIcons.starFilled else GsIcons.star,
        active = on,
    )
}

@Composable
private fun LinksPanel(page: Screen.GamePage, playable: List<StreamLink>, onPlay: (StreamLink?) -> Unit) {
    val links = page.links
    Column(
        Modifier
            .fillMaxWidth()
            .background(GS.rail, RoundedCornerShape(14.dp))
            .border(1.dp, GS.border, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The count shows only for a non-empty list, e.g. "LINKS · 3 OF 5 PLAYABLE", where 5
        // counts all links, unsupported ones included.
        Text(
            if (links != null && links.isNotEmpty())
                "LINKS · ${playable.size} OF ${links.size} PLAYABLE" else "LINKS",
            style = Type.h2.copy(fontSize = 13.sp),
        )
        // Branch order matters: the spinner shows only while there are neither links nor an error,
        // the error is checked before emptiness, and the last branch sees a non-null, non-empty
        // list. Rows are numbered from 1 over all links, not just playable ones, and onPlay
        // receives the row's own link.
        when {
            links == null && page.linksError == null ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = GS.blue)
                    Text("Checking for links…", style = Type.small, modifier = Modifier.padding(start = 10.dp))
                }
            // Reached only with a null list and an error set; the empty-string fallback just
            // satisfies the type.
            links == null -> EmptyBox(page.linksError ?: "")
            links.isEmpty() -> EmptyBox("No links yet. They're usually posted about 30 minutes before the start, and this page checks again every minute.")
            else -> links.forEachIndexed { index, link ->
                LinkRow(index + 1, link, page) { onPlay(link) }
            }
        }
    }
}

@Composable
private fun LinkRow(n: Int, link: StreamLink, screen: Screen, onClick: () -> Unit) {
    val support = link.support
    // Only UNSUPPORTED links are disabled; UNKNOWN ones stay clickable.
    val playable = support != LinkSupport.UNSUPPORTED
    val supportText = when (support) {
        LinkSupport.SUPPORTED -> "Plays in BelvaVio"
        LinkSupport.UNKNOWN -> "Untested source, worth a try"
        LinkSupport.UNSUPPORTED -> "Not supported yet, skipped"
    }
    FocusCard(
        onClick,
        Modifier
            .fillMaxWidth()
            .alpha(if (playable) 1f else 0.5f)
            .focusMemory(screen, "link-$n"),
        enabled = playable,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(24.dp).background(GS.border, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("$n", style = Type.small.copy(color = GS.text, fontWeight = FontWeight.Bold)) }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(link.name, style = Type.body.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle joins the support note, the source title and the link's host.
                Text(
                    "$supportText · ${link.source.title} · ${Http.host(link.url)}",
                    style = Type.small.copy(fontSize = 11.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The quality badge appears only when the link has a non-empty quality label.
            if (link.quality.isNotEmpty()) {
                Text(
                    link.quality,
                    style = Type.small.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold, color = GS.soft),
                    modifier = Modifier
                        .border(1.dp, GS.border, RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
    }
}
