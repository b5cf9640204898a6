package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tv.belvavio.app.data.Cinemeta

@Composable
fun TitleScreen(vm: AppViewModel, screen: Screen.Title) {
    // Runs once when this screen enters composition. Until details arrive, screen.details is null
    // and the hero falls back to screen.title.
    LaunchedEffect(Unit) { vm.loadDetails(screen) }
    val compact = localCompact.current
    val pad = moviesPad()
    val d = screen.details
    val t = d?.title ?: screen.title
    val isSeries = t.kind == Cinemeta.Kind.SERIES

    Box(Modifier.fillMaxSize()) {
        // The backdrop only shows on non-compact layouts. It is drawn before the list, so the list
        // scrolls over it, and the gradient fades it into GS.bg.
        if (!compact && t.background != null) {
            RemoteImage(t.background, null, Modifier.fillMaxWidth().height(420.dp).alpha(0.35f), ContentScale.Crop, 960)
            Box(
                Modifier.fillMaxWidth().height(420.dp).background(Brush.verticalGradient(listOf(Color.Transparent, GS.bg)))
            )
        }
        val listState = screen.list("main")
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = pad, top = 22.dp, end = pad, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (compact) item { CompactTitleBar(title = t.title) }
            // Hero
            item {
                Column(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (compact) RemoteImage(t.poster, modifier = Modifier.width(170.dp).aspectRatio(2f / 3f).clip(MaterialTheme.shapes.small))
                    androidx.compose.material3.Text(t.title.uppercase(), style = AppText.sectionTitle, color = GS.text, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = if (compact) TextAlign.Center else TextAlign.Start)
                    if (!d?.logo.isNullOrEmpty()) {
                        // d!! holds because a non-empty logo can only come from a non-null d.
                        RemoteImage(d!!.logo, modifier = Modifier.width(360.dp).height(100.dp), contentScale = ContentScale.Fit, alignment = if (compact) Alignment.Center else Alignment.CenterStart)
                    }
                    // description
                    val effDesc = if (!d?.description.isNullOrEmpty()) d!!.description else t.description
                    if (effDesc.isNotEmpty()) {
                        androidx.compose.material3.Text(effDesc, style = AppText.body.copy(fontWeight = FontWeight.Normal), color = GS.text2, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = if (compact) TextAlign.Center else TextAlign.Start)
                    }
                    // release date, rating, episode count
                    val meta = buildList {
                        // Keeps only a leading four-digit year, e.g. "2019-05-01" gives "2019". If
                        // there is no match, nothing is added.
                        d?.released?.let { rel -> Regex("^\\d{4}").find(rel)?.value?.let { add(it) } }
                        d?.imdbRating?.let { add("★ $it") }
                        // The episode count is shown only for series whose loaded details have at
                        // least one video.
                        if (isSeries && (d?.videos?.isNotEmpty() == true)) add("${d.videos.size} episodes")
                    }
                    if (meta.isNotEmpty()) {
                        androidx.compose.material3.Text(meta.joinToString(" · "), style = AppText.pill, color = GS.text2)
                    }
                    // True only when some saved position has a metaId equal to screen.key and
                    // progress above zero. A null progress counts as 0, and a null tvPositions
                    // gives false.
                    val hasAny = tvPositions?.any { (it.metadata["metaId"]?.jsonPrimitive?.contentOrNull == screen.key) && (it.progress ?: 0.0) > 0.0 } == true
                    if (isSeries) {
                        FocusButton(onClick = { vm.pick(hasAny) }, primary = true) { androidx.compose.material3.Text(if (hasAny) "▶ Resume" else "▶ Watch") }
                    } else {
                        // Extra details are passed only once they have loaded; otherwise an empty
                        // map is sent.
                        FocusButton(onClick = { vm.resolveAndPlay(t, screen.key, details = d?.let { mapOf("logo" to it.logo, "background" to it.background, "releaseInfo" to it.released, "imdbRating" to it.imdbRating) } ?: emptyMap()) }, primary = true) { androidx.compose.material3.Text(if (hasAny) "▶ Resume" else "▶ Play") }
                    }
                }
            }
            // Series and non-series titles build their remaining list items through different
            // functions.
            if (isSeries) titleScreenBody(screen, d, compact, t, vm, this) else titleScreenContent(screen, d, isSeries, compact, t, vm, this)
            item { androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp)) }
        }
    }
}
