package tv.belvavio.app.ui

import androidx.media3.common.Tracks

// A pickable video track: a track index within a Tracks group.
class QualityOption(val label: String, val height: Int, val group: Tracks.Group, val track: Int)
