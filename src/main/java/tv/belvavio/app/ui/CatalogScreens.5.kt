package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.belvavio.app.data.Cinemeta
import tv.belvavio.app.data.WatchProgress

/**
 * Content of a continue-watching card: the poster (with the title as a
 * fallback underneath), a "NEW" badge when an episode is given, a progress
 * bar while the spot is not yet watched, and the title with a subtitle below.
 */
@Composable
private fun ContinueCardContent(
    title: Cinemeta.Title,
    episode: Cinemeta.Episode?,
    spot: WatchProgress.Spot?,
    sub: String?,
    highlighted: Boolean,
) {
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(GS.cardHi),
            contentAlignment = Alignment.Center,
        ) {
            // Box paints children in order, so the poster covers this title; it only shows where
            // the image draws nothing, such as while loading or on a failed load.
            Text(title.name, style = Type.small.copy(textAlign = TextAlign.Center), modifier = Modifier.padding(8.dp))
            RemoteImage(
                url = title.poster,
                contentDescription = title.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                200,
            )
            // Badge in the top-left corner when the card carries an episode.
            if (episode != null) {
                // The first padding insets the badge from the corner, and the padding after the
                // background pads inside the blue shape.
                Text(
                    "NEW",
                    style = Type.small.copy(color = GS.onBlue, fontWeight = FontWeight.Bold, fontSize = 11.sp),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(GS.blue, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            // Once the spot is watched, the bar is dropped rather than shown full.
            if (spot != null && !spot.watched) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color(0x99000000)),
                ) {
                    // The fraction must lie in 0..1. For example, 0.25 fills a quarter of the card
                    // width over the dark track.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(spot.fraction)
                            .height(5.dp)
                            .background(GS.blue),
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            // A single line with ellipsis keeps every card the same height whatever the title
            // length.
            Text(title.name, style = Type.body.copy(fontWeight = FontWeight.SemiBold, fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank space in place of a missing subtitle keeps the line's height, so cards
            // without one stay aligned with the rest.
            Text(
                sub ?: " ",
                style = Type.small.copy(color = if (episode != null) GS.blue else GS.muted),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
