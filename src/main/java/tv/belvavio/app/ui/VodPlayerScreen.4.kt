package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.max

// Track selection menu (audio / subtitles) and the label builder for its entries.
private data class TrackChoice(val label: String, val group: Tracks.Group?, val index: Int)

@Composable
private fun TrackMenu(
    player: ExoPlayer,
    type: Int,
    tracksVersion: Int,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    /**
     * Rebuilt only when the type or tracksVersion changes, since reading player.currentTracks here
     * does not trigger recomposition by itself.
     */
    val choices = remember(type, tracksVersion) {
        val out = mutableListOf<TrackChoice>()
        // For subtitles, "Off" always sits at index 0 with no group, which the selection fallback
        // below relies on.
        if (type == C.TRACK_TYPE_TEXT) out.add(TrackChoice("Off", null, -1))
        player.currentTracks.groups.filter { it.type == type }.forEach { group ->
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) out.add(TrackChoice(trackLabel(group.getTrackFormat(i), type), group, i))
            }
        }
        out
    }
    val current = choices.indexOfFirst { it.group?.isTrackSelected(it.index) == true }
        .let { if (it >= 0) it else if (type == C.TRACK_TYPE_TEXT) 0 else -1 }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The short delay gives the buttons time to attach the requester; runCatching covers the
        // case where it never attaches, such as an empty list.
        delay(50)
        runCatching { firstFocus.requestFocus() }
    }
    Column(
        modifier
            .padding(28.dp)
            .widthIn(min = 260.dp, max = 420.dp)
            .background(GS.rail, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            if (type == C.TRACK_TYPE_TEXT) "Subtitles" else "Audio",
            style = Type.h2,
        )
        choices.forEachIndexed { idx, choice ->
            GsButton(
                choice.label,
                onClick = {
                    val params = player.trackSelectionParameters.buildUpon()
                    if (choice.group == null) {
                        params.setTrackTypeDisabled(type, true)
                    } else {
                        // Re-enables the type in case "Off" disabled it earlier; the override
                        // replaces any previous override for this type.
                        params.setTrackTypeDisabled(type, false)
                            .setOverrideForType(TrackSelectionOverride(choice.group.mediaTrackGroup, choice.index))
                    }
                    player.trackSelectionParameters = params.build()
                    onDone()
                },
                modifier = if (idx == max(current, 0)) Modifier.fillMaxWidth().focusRequester(firstFocus)
                    else Modifier.fillMaxWidth(),
                selected = idx == current,
            )
        }
    }
}

private fun trackLabel(f: Format, type: Int): String {
    // "und" is the BCP 47 code for an undetermined language, so it counts as having no language.
    val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
    val langName = lang?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
    val parts = mutableListOf<String>()
    parts.add(f.label?.takeIf { it.isNotBlank() } ?: langName ?: "Unknown")
    // The language is added only when the label does not already name it, so "Commentary" with
    // "en" becomes "Commentary · English".
    if (f.label != null && langName != null && !f.label!!.contains(langName)) parts.add(langName)
    if (type == C.TRACK_TYPE_AUDIO) {
        when (f.channelCount) {
            1 -> parts.add("mono")
            2 -> parts.add("stereo")
            6 -> parts.add("5.1")
            8 -> parts.add("7.1")
        }
        // "audio/eac3-joc" becomes "Atmos" and "audio/vnd.dts" becomes "DTS". For example, no
        // label, "de", 2 channels and "audio/ac3" give "German · stereo · AC3".
        f.sampleMimeType?.let { m ->
            val tag = m.substringAfter('/').uppercase()
            parts.add(tag.replace("VND.DTS", "DTS").replace("EAC3-JOC", "Atmos"))
        }
    }
    return parts.joinToString(" \u00b7 ")
}
