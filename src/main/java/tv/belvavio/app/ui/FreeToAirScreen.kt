/*
 * Renders the free-to-air live TV tab and the card for each channel. The screen filters the view
 * model's channel list by the country and category held on the `screen` object. It builds tab rows
 * only from values present in the loaded data, then lays the header, tabs, a status message and
 * channel tiles into one lazy grid. Tab buttons write back to `screen.country` and
 * `screen.category`, which drives recomposition and re-filtering. `ChannelTile` draws one card
 * with a logo or name fallback, a number badge, a favourite star and the current and next
 * programme for a given instant.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import tv.belvavio.app.sources.ChCategory
import tv.belvavio.app.sources.FtaChannel

/** Country code -> display label. Unknown codes fall back to "Other". */
private val COUNTRY_LABELS = linkedMapOf(
    "AU" to "Australia", "NZ" to "New Zealand", "US" to "USA",
    "UK" to "UK", "CA" to "Canada",
)
/**
 * Looks up the label, falling back to "Other": "AU" gives "Australia", while "FR" and the
 * empty-string tab code both give "Other".
 */
internal fun countryLabel(code: String) = COUNTRY_LABELS[code] ?: "Other"

/** Sentinel "country" value that selects the pinned-favourites view. Never a real ISO code. */
private const val FAV = "★favourites"

/** FreeToAir tab: countries + categories tabs, then a channel grid with now/next. */
@Composable
fun FreeToAirScreen(vm: AppViewModel, screen: Screen.FreeToAir) {
    // Load the channel list when the tab is opened.
    LaunchedEffect(Unit) { vm.loadFta() }

    // Compact layouts get tighter padding here and a single grid column below instead of three.
    val compact = LocalCompact.current
    val pad = if (compact) 16.dp else 28.dp
    // A null list means still loading; it is treated as empty for filtering, so the status section
    // reads `vm.ftaChannels` directly to tell loading apart from loaded-but-empty.
    val channels = vm.ftaChannels ?: emptyList()
    // One flag is remembered across recompositions and handed to every `ChannelGridItem`, so all
    // tiles share the same state object.
    val held = remember { mutableStateOf(false) }

    val country = screen.country
    val category = screen.category

    // ---- filter ----
    val favSelected = country == FAV
    // Country rules are: FAV takes `vm.favouriteChannels()` instead of the loaded list; null keeps
    // everything; "" keeps channels whose code is not one of the labelled ones; anything else
    // needs an exact match. For example, with country "", an "FR" channel stays and an "AU"
    // channel is dropped.
    val byCountry = if (favSelected) vm.favouriteChannels()
                    else channels.filter { country == null || it.country == country || (country == "" && it.country !in COUNTRY_LABELS) }
    // The category filter is applied after the country filter, and a null category keeps every
    // channel.
    val visible = byCountry.filter { category == null || category in it.categories }

    // ---- tabs, built from what actually loaded (not a fixed list) ----
    val presentCountries = channels.map { it.country }.toSet()
    // Tabs follow the insertion order of `COUNTRY_LABELS`, not the load order, and include only
    // codes that occur. "" is appended when any unlabelled code exists; loaded countries {NZ, FR,
    // AU} give ["AU", "NZ", ""].
    val countryTabs = COUNTRY_LABELS.keys.filter { it in presentCountries } +
        if (presentCountries.any { it !in COUNTRY_LABELS }) listOf("") else emptyList()
    // Built from `byCountry` rather than `visible`, so picking a category does not hide the other
    // category tabs; the order follows `ChCategory.entries`.
    val categoryTabs = ChCategory.entries.filter { cat -> byCountry.any { cat in it.categories } }

    // Grid state is taken from the screen under the key "grid" rather than remembered in this
    // composable.
    val gridState = screen.grid("grid")
    val cols = if (compact) 1 else 3

    // Header, tabs and channel tiles share one grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = pad, end = pad, top = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ---- header ----
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("Live TV", style = Type.h1, modifier = Modifier.weight(1f))
                if (channels.isNotEmpty()) {
                    Text("${visible.size} channels",
                        style = Type.small.copy(fontSize = 13.sp))
                }
            }
        }

        // ---- country tabs ----
        if (countryTabs.size > 1) {
            // The country row appears only with more than one country tab; with a single country,
            // neither the All nor the Favourites button is shown.
            item(span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item("c-all") {
                        // All clears the category too, because category tabs come from the
                        // country-filtered list and a kept category could filter to nothing with
                        // no tab to undo it.
                        GsButton("All", { screen.country = null; screen.category = null },
                            active = country == null,
                            modifier = Modifier.focusMemory(screen, "c-all", country == null))
                    }
                    // The "c-" prefix keeps these keys distinct from "c-all" and "c-fav"; the
                    // catch-all "" tab gets the key "c-".
                    items(countryTabs.size, key = { "c-" + countryTabs[it] }) { i ->
                        with(CountryListItem(countryTabs, country, screen)) { Content(i) }
                    }
                    // Pinned favourites, always last.
                    item("c-fav") {
                        // Selecting favourites stores the sentinel as the country and clears the
                        // category, as All does.
                        GsButton("Favourites", { screen.country = FAV; screen.category = null },
                            active = favSelected,
                            icon = GsIcons.starFilled,
                            modifier = Modifier.focusMemory(screen, "c-fav", favSelected))
                    }
                }
            }
        }

        // ---- category tabs ----
        if (categoryTabs.size > 1) {
            // The category row appears only when the country-filtered channels span more than one
            // category.
            item(span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item("g-all") {
                        GsButton("All", { screen.category = null }, active = category == null,
                            modifier = Modifier.focusMemory(screen, "g-all", category == null))
                    }
                    // Enum names serve as keys; each tab is drawn by invoking
                    // `FreeToAirCategoryItem` with this item scope and the index.
                    items(categoryTabs.size, key = { categoryTabs[it].name }) { i ->
                        FreeToAirCategoryItem(categoryTabs, category, screen)(this, i)
                    }
                }
            }
        }

        // ---- status / streams ----
        if (vm.ftaError != null && channels.isEmpty()) {
            // An error is shown only when nothing has loaded; if channels exist despite an error,
            // the tiles are shown instead.
            item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyBox(vm.ftaError ?: "")
            }
        } else if (vm.ftaChannels == null) {
            // Reached only without a qualifying error, so a null list here means the load is still
            // in progress.
            item(span = { GridItemSpan(maxLineSpan) }) {
                LoadingBox()
            }
        } else if (channels.isNotEmpty() && visible.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Because `channels.isNotEmpty()` is also required, this message never appears in
                // the favourites view before the regular list has loaded.
                EmptyBox(if (favSelected)
                    "No favourites yet. Highlight a channel and press the Menu button on your remote to add it."
                else "No channels here.")
            }
        }

        // Tiles are keyed by slug, so slugs must be unique within `visible`; duplicate keys make
        // the lazy grid throw.
        items(visible.size, key = { visible[it].slug }) { i ->
            with(ChannelGridItem(visible, vm, visible, screen, held)) { Content(i) }
        }
    }
}

/**
 * Draws a fixed 96dp card; the programmes now and next come from `ch.now`/`ch.next` at the instant
 * the caller supplies, so the caller controls the clock.
 */
@Composable
fun ChannelTile(
    ch: FtaChannel,
    now: Instant,
    fav: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cur = ch.now(now)
    val nxt = ch.next(now)
    FocusCard(onClick = onClick, modifier = modifier.height(96.dp)) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(GS.cardHi, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (ch.logo != null) {
                    RemoteImage(ch.logo, ch.name, Modifier.fillMaxSize())
                } else {
                    // Without a logo, the first word of the name stands in, for example "Nine Gem"
                    // becomes "NINE".
                    Text(ch.name.substringBefore(' ').uppercase(),
                        style = Type.team.copy(fontSize = 15.sp), maxLines = 1)
                }
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Channel numbers of 1000 and above are not shown.
                    if (ch.number < 1000) {
                        Text(ch.number.toString(),
                            style = Type.small.copy(fontSize = 11.sp, color = GS.onBlue,
                                fontWeight = FontWeight.Bold),
                            modifier = Modifier
                                .background(GS.blue, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp))
                    }
                    // The start gap appears only when the number badge was drawn, so a hidden
                    // number leaves the name flush. `weight(1f, fill = false)` lets a long name
                    // shrink and ellipsize while the star keeps its room.
                    Text(ch.name, style = Type.team.copy(fontSize = 17.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                            .padding(start = if (ch.number < 1000) 8.dp else 0.dp))
                    if (fav) {
                        Icon(GsIcons.starFilled, "Favourite",
                            tint = GS.blue,
                            modifier = Modifier.size(16.dp).padding(start = 6.dp))
                    }
                }
                // Falls back to "Live" when there is no current programme or its title is null.
                Text(cur?.title?.let { "Now: $it" } ?: "Live",
                    style = Type.body.copy(fontSize = 13.sp, color = GS.soft),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (nxt != null) {
                    // The next programme's start time and title appear on one line, and the whole
                    // line is omitted when there is no next programme.
                    Text("${TimeFmt.time(nxt.start)}  ${nxt.title}",
                        style = Type.small.copy(fontSize = 11.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
