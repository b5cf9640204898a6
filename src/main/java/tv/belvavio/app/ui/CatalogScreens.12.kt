package tv.belvavio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import tv.belvavio.app.data.Cinemeta

// Grid content of the movie search screen: query field, then recent searches, an error, an empty notice or the results.
private fun LazyGridScope.movieSearchItems(
    search: Screen.MovieSearch,
    results: List<Cinemeta.Title>?,
    model: AppViewModel,
) {
    // The header spans the full grid width so the field is never laid out as a single cell.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Search movies & TV shows", style = Type.h1)
            OutlinedTextField(
                value = search.query,
                onValueChange = { search.query = it },
                modifier = Modifier.fillMaxWidth().focusMemory(
                    search,
                    "query",
                    model.movieSearches.isEmpty() || search.query.isNotBlank(),
                ),
                textStyle = Type.body.copy(fontSize = 16.sp),
                placeholder = { Text("Movie or show title") },
                leadingIcon = { Icon(GsIcons.search, contentDescription = null) },
                trailingIcon = if (search.searching) {
                    { CircularProgressIndicator(modifier = Modifier.size(20.dp), color = GS.blue, strokeWidth = 2.dp) }
                } else {
                    null
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = closeKeyboardActions(),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = GS.card,
                    unfocusedContainerColor = GS.card,
                    cursorColor = GS.blue,
                    focusedBorderColor = GS.blue,
                    unfocusedBorderColor = GS.border,
                ),
            )
            Spacer(Modifier.height(2.dp))
        }
    }
    // A query under two non-blank characters always shows recent searches or a prompt here, even
    // if old results are still held.
    if (search.query.trim().length < 2) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            val history = model.movieSearches
            if (history.isEmpty()) {
                EmptyBox("Type at least two letters.")
            } else {
                Column {
                    SectionHeader("Recent searches")
                    LazyRow(contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Saved entries are used directly as lazy keys, and Compose rejects
                        // duplicate keys in one row, so the history must hold distinct strings.
                        items(history, key = { it }) { saved ->
                            GsButton(
                                saved,
                                { search.query = saved },
                                Modifier.focusMemory(search, "recent-$saved"),
                            )
                        }
                        // Clear always comes after the saved entries, so it is the last item in
                        // the row.
                        item(key = "clear") { GsButton("Clear", { model.clearMovieSearches() }, Modifier.focusMemory(search, "clear"), GsIcons.close) }
                    }
                }
            }
        }
    } else if (search.error != null && !search.searching) {
        // The error is shown only when no search is running; during a retry this falls through to
        // the results branch.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                EmptyBox(search.error!!)
                // This only increments attempt; nothing in this function starts the search.
                GsButton(
                    "Try again",
                    { search.attempt = search.attempt + 1 },
                    Modifier.focusMemory(search, "retry", true),
                    GsIcons.refresh,
                )
            }
        }
    } else if (results != null && results.isEmpty() && !search.searching) {
        // Empty results during a search fall through to the last branch, so the field's spinner is
        // the only feedback until it finishes.
        item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyBox("No matches found.")
        }
    } else if (results != null) {
        // The key joins kind and id so the same id under two kinds stays distinct, e.g. kind.api
        // "series" plus id "42" gives "series42". The focus key below uses the same string.
        items(results.size, key = { index -> results[index].kind.api + results[index].id }) { index ->
            val title = results[index]
            PosterCard(
                title,
                { openSearchResult(model, search, title) },
                Modifier.focusMemory(search, title.kind.api + title.id, search.fromRecent && index == 0),
            )
        }
    }
}

@Composable
private fun SearchResultCard(title: Cinemeta.Title, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        color = GS.card,
        contentColor = GS.text,
        border = BorderStroke(1.dp, GS.border),
        modifier = modifier.height(122.dp).fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // The poster slot has a fixed width of 82dp, and Crop fills it whatever the image
            // ratio.
            Box(modifier = Modifier.width(82.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                val poster = title.displayPoster
                if (poster != null) {
                    // URI.create throws on a malformed poster string, so the placeholder icon is
                    // used only when the poster is null.
                    AsyncImage(URI.create(poster), contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(GsIcons.movie, contentDescription = null, tint = GS.muted, modifier = Modifier.size(30.dp))
                }
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = title.name, style = Type.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null posterAccent falls back to GS.accent, and the same color is passed
                    // for both badge colors.
                    val color = title.posterAccent ?: GS.accent
                    Badge(title.kind.label, color, color, brightLabel = true)
                    title.year?.let { year -> Text(text = "  $year", style = Type.small, color = GS.muted) }
                }
                title.displayDescription?.let { description ->
                    Text(text = description, style = Type.small, color = GS.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Icon(GsIcons.right, contentDescription = null, tint = GS.muted, modifier = Modifier.padding(end = 18.dp).size(22.dp))
        }
    }
}

@Composable
fun PosterCard(title: Cinemeta.Title, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.width(118.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // 118 by 177 is a 2:3 frame. Fit letterboxes posters of other ratios rather than cropping
        // them.
        Surface(color = GS.card, contentColor = GS.text, border = BorderStroke(1.dp, GS.border), modifier = Modifier.size(width = 118.dp, height = 177.dp)) {
            Box(contentAlignment = Alignment.TopEnd) {
                val url = title.displayPoster
                // URI.create throws on a malformed string, so a bad poster value fails composition
                // instead of falling back to the kind icon.
                if (url != null) AsyncImage(uri = URI.create(url), contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                else Kind(title.kind, Modifier.fillMaxSize())
                // The badge is drawn after the image in a TopEnd box, so it sits over the poster's
                // top-right corner.
                Badge(title.kind.label, title.posterAccent ?: GS.accent, Color.Black.copy(alpha = 0.62f),
                    modifier = Modifier.padding(4.dp), brightLabel = true)
            }
        }
        Text(
            text = title.name,
            style = Type.tiny,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun Kind(type: Kind, modifier: Modifier = Modifier) {
    when (type) {
        Kind.Playlist -> Icon(GsIcons.playlist, contentDescription = null, tint = GS.primary, modifier = modifier.size(42.dp))
        Kind.Series -> Icon(GsIcons.series, contentDescription = null, tint = GS.accent, modifier = modifier.size(42.dp))
        else -> Icon(GsIcons.movie, contentDescription = null, tint = GS.accent2, modifier = modifier.size(42.dp))
    }
}
