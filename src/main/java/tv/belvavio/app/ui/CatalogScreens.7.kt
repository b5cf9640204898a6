package tv.belvavio.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.belvavio.app.data.Cinemeta

/**
 * Emits the title screen's lazy-list items: a header, then either the error block or, for series
 * only, the loading, season and episode rows. Non-series titles get nothing after the header
 * unless there is an error.
 */
private fun LazyListScope.titleListContent(
    s: Screen.Title,
    details: Cinemeta.Details?,
    isSeries: Boolean,
    compact: Boolean,
    meta: Cinemeta.Title,
    model: AppViewModel,
) {
        item(key = "head") {
            Row(Modifier, Arrangement.spacedBy(22.dp), Alignment.Top) {
                Box(Modifier.width(if (compact) 110.dp else 170.dp).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp)).background(GS.cardHi)) {
                    RemoteImage(meta.poster, meta.name, Modifier.fillMaxSize(), ContentScale.Crop, preferWidth = 200)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(meta.name, style = Type.h1.copy(fontSize = if (compact) 22.sp else 30.sp),
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Missing facts are dropped, not left blank. Genres are capped at three, and
                    // an empty genre string is dropped so no trailing separator appears.
                    val facts = listOfNotNull(meta.year, if (isSeries) "TV show" else null,
                        meta.runtime, meta.rating?.let { "IMDb $it" }, meta.genres.take(3).joinToString(", ").takeIf { it.isNotEmpty() })
                    Text(facts.joinToString("  ·  "), style = Type.body.copy(color = GS.soft))
                    meta.description?.let {
                        Text(it, style = Type.body.copy(color = GS.soft, fontSize = 15.sp, lineHeight = 21.sp),
                            maxLines = if (compact) 5 else 4, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 760.dp))
                    }
                    if (!isSeries) {
                        // Saved progress counts only when it is resumable. Otherwise the plain
                        // Play button is shown.
                        val spot = model.progress[meta.id]?.takeIf { it.resumable }
                        Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(10.dp), Alignment.Top) {
                            if (spot != null) {
                                GsButton("Resume from ${clock(spot.positionMs)}", { resumePlayback(model, meta, spot) },
                                    focusMemory(Modifier, s, "play", true), GsIcons.play, primary = true)
                                GsButton("Play from start", { model.watch(meta, null, 0L) },
                                    focusMemory(Modifier, s, "restart"))
                            } else {
                                GsButton("Play", { model.watch(meta, null, 0L) },
                                    focusMemory(Modifier, s, "play", true), GsIcons.play, primary = true)
                            }
                            GsButton("Versions", { openVersions(model, meta, spot) },
                                focusMemory(Modifier, s, "versions"))
                        }
                    }
                    s.notice?.let { Text(it, style = Type.small.copy(color = GS.bannerText, fontSize = 13.sp)) }
                }
            }
        }
        // An error replaces the loading, season and episode rows.
        val error = s.error
        if (error != null) {
            item(key = "error") {
                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    EmptyBox(error)
                    GsButton("Try again", { model.loadDetails(s) },
                        focusMemory(Modifier, s, "retry", isSeries), GsIcons.refresh)
                }
            }
        } else when {
            // While a series' details are still null, a skeleton row holds the place of the
            // seasons.
            details == null && isSeries -> item(key = "loading") { SkeletonRow() }
            details != null && isSeries -> {
                if (details.seasons.isEmpty()) {
                    item(key = "none") { EmptyBox("No episodes listed for this show yet.") }
                } else {
                    item(key = "seasons") {
                        LazyRow(Modifier.padding(top = 10.dp), s.list("seasons"),
                            PaddingValues(horizontal = 4.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Season numbers are the item keys, so `details.seasons` must not
                            // repeat a number. Compose rejects duplicate keys in a lazy list.
                            items(details.seasons, key = { it }) { n ->
                                val on = s.season == n
                                val bg by animateColorAsState(if (on) Color.White else GS.card, label = "bg")
                                val fg by animateColorAsState(if (on) GS.bg else GS.soft, label = "fg")
                                // State is keyed by season, so a recycled slot does not carry over
                                // another season's focus flag.
                                val focused = remember(n) { mutableStateOf(false) }
                                Text("Season $n", style = Type.small.copy(color = fg, fontWeight = FontWeight.SemiBold),
                                    modifier = Modifier.seasonFocus(n, focused, s)
                                        .background(bg, RoundedCornerShape(999.dp))
                                        .padding(horizontal = 14.dp, vertical = 7.dp))
                            }
                        }
                    }
                }
                // Only the selected season's episodes are listed. If `s.season` matches none of
                // them, no episode rows appear.
                val eps = details.episodes.filter { it.season == s.season }
                // Keys combine season and episode number, so they stay distinct across seasons.
                // Two entries with the same number in one season would collide.
                items(eps, key = { "${it.season}:${it.number}" }) { ep ->
                    val id = episodeId(meta.id, ep.season, ep.number)
                    val spot = model.progress[id]?.takeIf { it.resumable }
                    // State is keyed by season and episode, so it resets when the slot shows a
                    // different episode.
                    val fr = remember(ep.season, ep.number) { mutableStateOf(false) }
                    Row(Modifier.episodeFocus(active = spot != null, key = episodeFocusKey(meta.id, ep.season, ep.number),
                        screenKey = s, model = model, focused = fr)
                        .focusedFill(fr).background(GS.card, RoundedCornerShape(10.dp))
                        .clickable { if (spot != null) resumePlayback(model, meta, spot) else model.watch(meta, id, 0L) }
                        .padding(10.dp), Arrangement.spacedBy(14.dp), Alignment.CenterVertically) {
                        Box(Modifier.width(120.dp).aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(6.dp)).background(GS.cardHi)) {
                            (ep.thumb ?: meta.background)?.let { theme ->
                                RemoteImage(theme, ep.name, Modifier.fillMaxSize(), preferWidth = 256)
                            }
                            // The play badge and progress bar come after the image, so they draw
                            // over it.
                            Box(Modifier.align(Alignment.Center).size(26.dp)
                                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(999.dp)), Alignment.Center) {
                                GsIcon(GsIcons.play, "", tint = Color.White, size = 12.dp)
                            }
                            spot?.let {
                                // The progress fraction is guarded against a zero duration. For
                                // example, 30000 / 120000 gives a bar filled to 0.25. The clamp
                                // keeps the bar inside the thumbnail if the position runs past the
                                // duration.
                                val frac = if (it.durationMs > 0) (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) else 0f
                                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                                    .background(Color.Black.copy(alpha = 0.5f))) {
                                    Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(Color.White))
                                }
                            }
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // Untitled episodes fall back to "Episode N".
                            Text("${ep.number}. ${ep.name ?: "Episode ${ep.number}"}",
                                style = Type.body.copy(color = Color.White, fontWeight = FontWeight.SemiBold),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Only the first four characters of `released` are shown. An empty
                            // result skips the Text so no blank line takes up space.
                            val meta2 = listOfNotNull(ep.runtime, ep.released?.take(4), ep.rating?.let { "★ $it" }).joinToString("  ·  ")
                            if (meta2.isNotEmpty()) Text(meta2, style = Type.small)
                            ep.overview?.let { Text(it, style = Type.small.copy(fontSize = 12.sp), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                }
            }
        }
}
