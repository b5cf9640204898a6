/*
 * Serves an HLS stream from memory to Media3 playback. GsDataSource.open asks the StreamSession
 * for a URI's full bytes and keeps the slice the DataSpec asks for; read then copies it out in
 * chunks until it is used up, and close drops the buffer. The companion builds an ExoPlayer tuned
 * for live playback and an HLS source whose gs-scheme master URI sends every playlist and segment
 * load through a new GsDataSource.
 */
package tv.belvavio.app.stream

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

/**
 * Serves the session's playlists and segments from memory.
 */
class GsDataSource(private val session: StreamSession) : BaseDataSource(true) {

    private var uri: Uri? = null
    private var data: ByteArray? = null
    private var readPos = 0
    private var bytesLeft = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        // opened is set before serve runs, so if serve throws, close still ends the started
        // transfer exactly once.
        transferInitializing(dataSpec)
        opened = true
        transferStarted(dataSpec)
        val bytes = session.serve(dataSpec.uri)
        // A start equal to the byte count gives zero bytes, and a larger one throws. Example: 1000
        // bytes, position 400, length 100 gives len = min(600, 100) = 100.
        val start = dataSpec.position.toInt()
        if (start > bytes.size) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        var len = bytes.size - start
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) len = minOf(len, dataSpec.length.toInt())
        data = bytes
        readPos = start
        bytesLeft = len
        return len.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // End of input is reported only once the requested range has been fully copied.
        if (bytesLeft == 0) return C.RESULT_END_OF_INPUT
        val n = minOf(length, bytesLeft)
        // data is set only in open, so read must not run before open or after close.
        System.arraycopy(data!!, readPos, buffer, offset, n)
        readPos += n
        bytesLeft -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        data = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    companion object {
        const val SCHEME = "gs"

        fun player(context: Context): ExoPlayer {
            // Time thresholds take priority over size, and on low memory the buffer is also capped
            // at 32 MiB.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    20_000,  // min
                    50_000,  // max
                    2_500,   // start playback
                    6_000,   // resume after stall
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .also { b ->
                    if (Memory.low) b.setTargetBufferBytes(32 * 1024 * 1024)
                }
                .build()
            // A 12 Mbps starting estimate makes the first variant choice aim high before any
            // bandwidth is measured.
            val bw = DefaultBandwidthMeter.Builder(context)
                .setInitialBitrateEstimate(12_000_000L)
                .build()
            val speedControl = DefaultLivePlaybackSpeedControl.Builder()
                .setFallbackMinPlaybackSpeed(0.97f)
                .setFallbackMaxPlaybackSpeed(1.05f)
                .setTargetLiveOffsetIncrementOnRebufferMs(1500)
                .build()
            return ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bw)
                .setLivePlaybackSpeedControl(speedControl)
                .build()
        }

        fun mediaSource(session: StreamSession, key: Int): MediaSource {
            // Each load gets its own data source, and all of them share one session.
            val factory = DataSource.Factory { GsDataSource(session) }
            // The minimum live offset is 1.5 target durations, so a 6000 ms target duration gives
            // 9000 ms.
            val item = MediaItem.Builder()
                .setUri(Uri.parse("$SCHEME://stream/$key/master.m3u8"))
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(session.liveTargetMs)
                        .setMinOffsetMs(session.targetDurationMs * 3 / 2)
                        .setMaxOffsetMs(45_000)
                        .setMinPlaybackSpeed(0.97f)
                        .setMaxPlaybackSpeed(1.05f)
                        .build()
                )
                .build()
            // A failed load is retried up to 8 times before the error reaches the player.
            return HlsMediaSource.Factory(factory)
                .setAllowChunklessPreparation(true)
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(8))
                .createMediaSource(item)
        }
    }
}
