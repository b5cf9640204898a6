package tv.belvavio.app.ui

import androidx.media3.common.Tracks

/** A labelled track option: the track group and the track's index within it. */
private class TrackChoice(val label: String, val group: Tracks.Group?, val index: Int)
