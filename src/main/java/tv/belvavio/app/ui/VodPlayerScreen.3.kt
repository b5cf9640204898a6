package tv.belvavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Lays out the playback option buttons in a row; the first button shown gets initial focus.
@Composable
private fun OptionsRow(
    hasSubs: Boolean,
    hasAudioChoice: Boolean,
    onAudio: () -> Unit,
    onSubs: () -> Unit,
    onPrevPart: (() -> Unit)?,
    onNextPart: (() -> Unit)?,
    onRestart: () -> Unit,
    others: String,
    onVersions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The short wait lets the row compose and attach the requester before focus is asked for.
        delay(50)
        // requestFocus throws if no node holds the requester, so a failure is dropped rather than
        // crashing.
        runCatching { focusRequester.requestFocus() }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xF2000814))
            .padding(horizontal = 40.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Exactly one button carries the requester: each later candidate takes it only when every
        // earlier candidate is absent.
        if (hasSubs) GsButton("Subtitles", onSubs, modifier = Modifier.focusRequester(focusRequester))
        if (hasAudioChoice) GsButton("Audio", onAudio, modifier = if (!hasSubs) Modifier.focusRequester(focusRequester) else Modifier)
        if (onNextPart != null) GsButton("Next part", onNextPart, modifier = if (!hasSubs && !hasAudioChoice) Modifier.focusRequester(focusRequester) else Modifier)
        // Previous part never takes initial focus.
        if (onPrevPart != null) GsButton("Previous part", onPrevPart)
        // Start over is always shown, so the requester always has a target.
        GsButton(
            "Start over", onRestart,
            modifier = if (!hasSubs && !hasAudioChoice && onNextPart == null) Modifier.focusRequester(focusRequester) else Modifier
        )
        GsButton(others, onVersions)
    }
}
