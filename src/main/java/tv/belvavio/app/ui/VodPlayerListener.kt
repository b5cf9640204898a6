/*
 * Reacts to ExoPlayer events during VOD playback by updating Compose state shared with the screen
 * and by recording progress and navigation through the view model. Reaching READY marks playback
 * as started and captures the duration. Ending saves the position and then either plays the next
 * episode or goes back. Item transitions track which part of a multi-item playlist is playing.
 * Errors lead to a limited reconnect, to reporting the version as failed before start, or to a
 * readable error message.
 */
package tv.belvavio.app.ui

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import tv.belvavio.app.data.Cinemeta

internal class VodPlayerListener(
    private val player: ExoPlayer,
    private val playingState: MutableState<Boolean>,
    private val movie: Screen.MovieInfo?,
    private val vm: AppViewModel,
    private val screen: Screen.VodPlayer,
    private val bufferingState: MutableState<Boolean>,
    private val startedState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val items: List<MediaItem>,
    private val nextEpisodeState: MutableState<Cinemeta.Episode?>,
    private val upNextCancelledState: MutableState<Boolean>,
    private val partState: MutableIntState,
    private val noticeState: MutableState<String?>,
    private val tracksVersionState: MutableIntState,
    private val what: String,
    private val lastRecoveryState: MutableLongState,
    private val recoveriesState: MutableIntState,
    private val errorState: MutableState<String?>,
) : Player.Listener {
    /**
     * Mirrors playWhenReady rather than isPlaying, so a stall while the user wants playback still
     * counts as playing.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) { playingState.value = player.playWhenReady }
    override fun onPlaybackStateChanged(state: Int) {
        bufferingState.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) {
            // progress.started fires only on the first READY, and only when movie info is present.
            if (!startedState.value && movie != null) vm.progress.started(movie.title, movie.episode)
            startedState.value = true
            durationState.longValue = player.duration
        }
        if (state == Player.STATE_ENDED) {
            // The duration is passed for both values, so the finished part is saved at its end.
            vm.progress.save(partKey(items, screen, player.currentMediaItemIndex), player.duration, player.duration)
            val next = nextEpisodeState.value
            if (next != null && !upNextCancelledState.value) vm.playNext(screen, next) else vm.back()
        }
    }
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val i = player.currentMediaItemIndex
        // On an automatic advance, the previous part is saved with 1 and 1; for example, moving to
        // index 2 saves part index 1.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && i > 0)
            vm.progress.save(partKey(items, screen, i - 1), 1, 1)
        // The notice appears only when the index changes; for example, index 1 of 3 items reads
        // "Part 2 of 3".
        if (i != partState.intValue) noticeState.value = "Part ${i + 1} of ${items.size}"
        partState.intValue = i
        // The duration stays 0 until the new item reaches READY and supplies its own.
        durationState.longValue = 0L
    }
    override fun onTracksChanged(tracks: Tracks) {
        // Bumping a counter lets readers of the state notice track changes without holding the
        // Tracks object.
        tracksVersionState.intValue++
    }
    override fun onPlayerError(e: PlaybackException) {
        Log.w("BelvaVio", "VOD error ${e.errorCodeName}: ${e.cause?.message}")
        // Only STREAM trouble is worth a quiet retry.
        val streamHiccup = e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            e.errorCode in 2000..2999
        // Codes 2000–2999 are Media3 input/output errors; together with malformed containers they
        // count as stream hiccups.
        val now = System.currentTimeMillis()
        // The retry budget refills after 90 s without a recovery; for example, if the last
        // reconnect was 100 s ago, the count restarts at 0.
        if (now - lastRecoveryState.longValue > 90_000) recoveriesState.intValue = 0
        // A count below 6 allows six reconnects per window, so the seventh hiccup falls through.
        // Before start with no movie info, the version is reported as failed. Otherwise errorState
        // gets a message, and the fallback message turns ERROR_CODE_IO_BAD_HTTP_STATUS into "io
        // bad http status".
        if (startedState.value && streamHiccup && recoveriesState.intValue < 6) {
            recoveriesState.intValue++
            lastRecoveryState.longValue = now
            noticeState.value = "Reconnecting…"
            reopen(player, items)
        } else if (!startedState.value && movie == null) {
            // Failed before playback began: report this version as unplayable.
            vm.versionFailed(screen, unsupported = true)
        } else errorState.value =
            if (e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
                "This $what is in a format the Firestick can't play."
            else "This $what stopped working (${e.errorCodeName.removePrefix("ERROR_CODE_").lowercase().replace('_', ' ')})."
    }
}
