package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress

@Composable
/** Portrait poster card. */
private fun PosterCard(
    title: Cinemeta.Title,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FocusCard(onClick = onClick, modifier = modifier, shape = RectangleShape,
        backColor = GS.card) {
        Column {
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(GS.cardHi),
                contentAlignment = Alignment.Center,
            ) {
                // Box children draw in order, so this title sits under the poster and stays
                // visible only where the image is missing or not yet loaded.
                Text(title.name, style = Type.small.copy(textAlign = TextAlign.Center), modifier = Modifier.padding(8.dp))
                RemoteImage(
                    url = title.poster,
                    contentDescription = title.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    targetWidthPx = 200,
                )
            }
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Text(title.name, style = Type.body.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val meta = listOfNotNull(title.year, if (title.kind == Cinemeta.Kind.SERIES) "TV" else null)
                    .joinToString(" · ")
                // A blank space instead of an empty string keeps the second line's height, so
                // cards without a year or kind stay as tall as the rest.
                Text(if (meta.isEmpty()) " " else meta, style = Type.small, maxLines = 1)
            }
        }
    }
}

@Composable
/** Landscape series card with a thin watched-progress bar. */
private fun NewEpisodeCard(
    watching: WatchProgress.Watching,
    hasNew: Boolean,
    newEpisode: Cinemeta.Episode?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = watching.title
    val spot = watching.spot
    // Branch order matters. A null episode is handled first, so every later branch can read
    // watching.episode as non-null. A known new episode outranks any progress text.
    val info = when {
        watching.episode == null ->
            if (spot != null) clock(spot.durationMs - spot.positionMs) + " left" else null
        newEpisode != null ->
            if (newEpisode.season != watching.episode.season) "New season: S${newEpisode.season} E${newEpisode.number}"
            else "New: S${newEpisode.season} E${newEpisode.number}"
        // Reached only when newEpisode is null, so with hasNew and a watched spot the card reports
        // nothing left to play.
        spot != null && spot.watched && hasNew -> "Up to date"
        spot != null && spot.watched ->
            "S${watching.episode.season} E${watching.episode.number} done · play next"
        // Under one minute in, only the episode label is shown, without remaining time.
        spot != null && spot.positionMs > 60_000 ->
            "S${watching.episode.season} E${watching.episode.number} · ${clock(spot.durationMs - spot.positionMs)} left"
        else -> "S${watching.episode.season} E${watching.episode.number}"
    }
    // The durationMs > 0 check avoids dividing by zero. Clamping keeps the bar inside the card
    // when the position exceeds the duration. For example, 30 of 45 minutes gives 0.67.
    val fraction = if (spot != null && spot.durationMs > 0)
        (spot.positionMs.toFloat() / spot.durationMs).coerceIn(0f, 1f) else null

    FocusCard(onClick = onClick, modifier = modifier, backColor = GS.card) { focused ->
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(GS.cardHi)) {
                RemoteImage(
                    url = title.background,
                    contentDescription = title.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    targetWidthPx = 480,
                )
                // With no spot or an unknown duration, no bar is drawn at all.
                if (fraction != null) {
                    Box(Modifier.align(Alignment.BottomStart)
                        .fillMaxWidth(fraction).height(3.dp).background(YouTubeRed))
                }
            }
            Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(
                    title.name,
                    style = Type.body.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    color = GS.accentOn(focused),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                )
                if (info != null)
                    Text(info,
                        style = Type.micro.copy(color = if (hasNew) YouTubeRed else GS.textMuted),
                        maxLines = 1, softWrap = false)
            }
        }
    }
}

@Composable
/** "Continue watching" card, one per title. */
private fun ContinueCard(
    w: WatchProgress.Watching,
    checked: Boolean,
    next: Cinemeta.Episode?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val title = w.title
    val spot = w.spot
    val info = when {
        w.episode == null ->
            if (spot != null) clock(spot.durationMs - spot.positionMs) + " left" else null
        next != null ->
            if (next.season != w.episode.season) "New season: S${next.season} E${next.number}"
            else "New: S${next.season} E${next.number}"
        spot != null && spot.watched && checked -> "Up to date"
        spot != null && spot.watched ->
            "S${w.episode.season} E${w.episode.number} done · play next"
        spot != null && spot.positionMs > 60_000 ->
            "S${w.episode.season} E${w.episode.number} · ${clock(spot.durationMs - spot.positionMs)} left"
        else -> "S${w.episode.season} E${w.episode.number}"
    }
    FocusCard(onClick = onClick, modifier = modifier, backColor = GS.card) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("▶ ${title.name}", style = Type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (info != null)
                // Red here depends only on next being present. NewEpisodeCard instead colours by
                // hasNew.
                Text(info, style = Type.small.copy(color = if (next != null) YouTubeRed else GS.textMuted),
                    maxLines = 1, softWrap = false)
        }
    }
}

/**
 * Negative input, such as a position past the duration, shows as 00:00. For example, 3_725_000 ms
 * gives "1:02:05" and 125_000 ms gives "02:05". Hours appear only when non-zero.
 */
fun clock(ms: Long): String {
    val total = (ms / 1000).toInt().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
