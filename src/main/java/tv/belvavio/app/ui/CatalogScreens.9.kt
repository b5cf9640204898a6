package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress

// Air-date format for episode listings, always English.
private val airDate = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

@Composable
private fun EpisodeRow(
    episode: Cinemeta.Episode,
    spot: WatchProgress.Spot?,
    upcoming: Boolean,
    highlighted: Boolean,
    compact: Boolean = false,
) {
    // At 16:9 this gives 63dp or 90dp of thumbnail height.
    val width = if (compact) 112.dp else 160.dp
    Row(
        Modifier.padding(10.dp).alpha(if (upcoming) 0.55f else 1f),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(width).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)).background(GS.cardHi),
        ) {
            RemoteImage(episode.thumbnail, null, Modifier.fillMaxSize(), ContentScale.Crop, tvWidth = 240)
            // Progress bar only once more than a minute has been watched.
            if (spot != null && spot.positionMs > 60_000) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color(0x99000000))) {
                    // The fill covers spot.fraction of the dark 4dp track.
                    Box(Modifier.fillMaxWidth(spot.fraction).height(4.dp).background(GS.blue))
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets a long title ellipsize while still leaving room for the watched
                // check.
                Text(
                    "${episode.number}. ${episode.name}",
                    style = Type.body.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Comparing with true also covers a null spot.
                if (spot?.watched == true) {
                    Icon(GsIcons.check, contentDescription = "Watched", modifier = Modifier.size(16.dp), tint = GS.blue)
                }
            }
            // A null release date gives null here. The date is formatted in the device's zone, so
            // it can differ by a day from the date in another zone.
            val aired = episode.released?.atZone(ZoneId.systemDefault())?.format(airDate)
            // Remaining time only for resumable spots. For example, a duration of 2,700,000 ms at
            // position 900,000 ms passes 1,800,000 ms to clock.
            val suffix = spot?.takeIf { it.resumable }
                ?.let { " · ${clock(it.durationMs - it.positionMs)} left" } ?: ""
            // An upcoming episode with no date reads "Airs soon". A past episode with no date and
            // no suffix shows an empty line.
            Text(
                if (upcoming) "Airs ${aired ?: "soon"}" else "${aired ?: ""}$suffix",
                style = Type.small.copy(color = if (upcoming) GS.blue else GS.muted),
            )
            episode.overview?.let {
                Text(it, style = Type.small.copy(color = GS.soft, fontSize = 13.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
