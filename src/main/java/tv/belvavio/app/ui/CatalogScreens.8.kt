package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress
import androidx.compose.ui.Modifier

/** m:ss under the hour, h:mm:ss over it. */
fun clock(ms: Long): String {
    // Whole seconds only; the sub-second remainder is dropped, so 59,999 ms shows as "0:59".
    val s = ms / 1000
    // Under an hour s / 60 stays below 60, so minutes need no wrap: 125,000 ms gives "2:05", and
    // 3,725,000 ms gives "1:02:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** One episode as a full-width focus card; the whole card runs [onClick]. */
@Composable
private fun EpisodeRow(
    episode: Cinemeta.Episode,
    spot: WatchProgress.Spot?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val compact = LocalCompact.current
    val upcoming = episode.upcoming()
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth()) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(if (compact) 8.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both thumbnail sizes are close to 16:9.
            Box(Modifier.size(if (compact) 116.dp else 152.dp, if (compact) 65.dp else 86.dp).clip(RoundedCornerShape(4.dp))) {
                Backdrop(episode.thumbnail())
                // Upcoming episodes get no progress bar, even when a saved spot exists.
                if (!upcoming && spot != null) KebabProgress(spot.percent(), Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp))
                // The dimmed play overlay appears only while focused, and never for upcoming
                // episodes.
                if (focused && !upcoming) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                    IconView(VoxIcon.Play, Modifier.size(18.dp), tint = Color.White)
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    buildString {
                        append("Episode ${episode.number}")
                        val watched = episode.watchedLabel()
                        // The watched label is left out for upcoming episodes.
                        if (watched != null && !upcoming) append(" · $watched")
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = Faded,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    episode.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = if (upcoming) Dim else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.focusAccent(focused),
                )
                // An empty cleaned overview skips both the spacer and the text, so no blank gap is
                // left under the title.
                episode.cleanOverview().takeIf { it.isNotEmpty() }?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = Dim,
                        maxLines = if (compact) 1 else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
