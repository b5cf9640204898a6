package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ControlsBar(
    player: Screen.VodPlayer,
    label: String,
    position: Long,
    duration: Long,
    buffered: Long,
    playing: Boolean,
    seeking: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000814))))
            .padding(start = 40.dp, end = 40.dp, top = 60.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (playing) GsIcons.play else GsIcons.pause, null, Modifier.size(22.dp), tint = Color.White)
            Column(Modifier.weight(1f)) {
                Text(
                    player.heading, style = Type.h1.copy(fontSize = 22.sp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                player.subheading?.let {
                    Text(
                        it, style = Type.body.copy(color = GS.soft), maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(label, style = Type.small.copy(color = GS.soft, fontSize = 13.sp))
        }
        // Progress track: the buffered fill sits under the played fill.
        Box(Modifier.fillMaxWidth().height(6.dp)
            .background(Color(0x40FFFFFF), RoundedCornerShape(3.dp))) {
            // Zero or negative duration (length not known yet) draws only the empty track, which
            // keeps the divisions below from producing infinite or NaN widths.
            if (duration > 0) {
                val f = duration.toFloat()
                // Fraction of the track width, e.g. buffered 30000 of duration 120000 gives 0.25.
                // Clamped so a value past the end or below zero stays inside the track.
                Box(Modifier.fillMaxWidth((buffered / f).coerceIn(0f, 1f)).height(6.dp)
                    .background(Color(0x66FFFFFF), RoundedCornerShape(3.dp)))
                // Drawn after the buffered fill so it paints on top. It turns white while seeking.
                Box(Modifier.fillMaxWidth((position / f).coerceIn(0f, 1f)).height(6.dp)
                    .background(if (seeking) Color.White else GS.blue, RoundedCornerShape(3.dp)))
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Text(clock(position), style = Type.body.copy(fontWeight = FontWeight.SemiBold))
            // Equal-weight spacers on both sides keep the key hint centred between the two times.
            Spacer(Modifier.weight(1f))
            Text("◀ ▶ skip  ·  OK pause  ·  ▼ options", style = Type.small.copy(fontSize = 13.sp))
            Spacer(Modifier.weight(1f))
            // Time remaining. It stays blank until the duration is known, matching the track.
            Text(if (duration > 0) "-" + clock(duration - position) else "",
                style = Type.body.copy(color = GS.soft))
        }
    }
}
