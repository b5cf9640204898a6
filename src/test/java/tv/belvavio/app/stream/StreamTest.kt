package tv.belvavio.app.stream

import android.net.Uri
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.model.LinkSupport
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.StreamLink

/** A live HLS stream through StreamSession and GsDataSource, link probing, and PNG-wrapped segments. */
@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private fun link(url: String) = StreamLink("Harbour TV", "HD", url, Source.FTA, LinkSupport.SUPPORTED, isChannel = true)

    /**
     * Opens the URI, copies 64 KiB reads until read returns a negative count, then closes, so each
     * call opens and closes the source once.
     */
    private fun GsDataSource.all(uri: String): ByteArray {
        open(DataSpec(Uri.parse(uri)))
        val out = ByteArrayOutputStream(); val b = ByteArray(1 shl 16)
        while (true) { val n = read(b, 0, b.size); if (n < 0) break; out.write(b, 0, n) }
        close()
        return out.toByteArray()
    }

    @Test
    fun liveStreamIsServedThroughTheDataSource() {
        StandIn.start()
        val s = StreamSession.open(link("https://i.mjh.nz/hls/master.m3u8"))
        try {
            val src = GsDataSource(s)
            val master = String(src.all("gs://stream/1/master.m3u8"))
            // The master's first non-comment line is a variant under the session's gs scheme, so
            // it is fetched through the data source too.
            val variant = master.lines().first { !it.startsWith("#") }
            assertTrue(variant.startsWith("gs://stream/1/v/"))
            val seg = String(src.all(variant)).lines().first { !it.startsWith("#") && it.isNotBlank() }
            assertTrue(seg.startsWith("https://i.mjh.nz/hls/"))
            val ts = src.all(seg)
            // Transport-stream check: more than one 188-byte packet, with the 0x47 sync byte at
            // offsets 0 and 188.
            assertTrue(ts.size > 188 && ts[0] == 0x47.toByte() && ts[188] == 0x47.toByte())
            assertEquals(40_000L, s.liveTargetMs)
        } finally { s.close() }
    }

    @Test
    fun probedLinksRankWhatPlaysFirst() = runBlocking {
        StandIn.start()
        val good = link("https://i.mjh.nz/hls/master.m3u8")
        val gone = link("https://i.mjh.nz/gone/master.m3u8")
        // Unmeasured links keep their input order, so the broken one stays first; after measure
        // probes both, the playable one moves ahead.
        assertEquals(listOf(gone, good), LinkRanker.sort(listOf(gone, good), english = { true }))
        LinkRanker.measure(listOf(gone, good))
        assertEquals(listOf(good, gone), LinkRanker.sort(listOf(gone, good), english = { true }))
        assertTrue(LinkRanker.play(good).height > 0)
    }

    @Test
    fun wrappedSegmentsAreUnwrapped() {
        // 0x47 starts each packet and index bytes fill the rest, so a dropped or shifted byte
        // fails the comparison.
        val ts = ByteArray(188 * 3) { if (it % 188 == 0) 0x47 else it.toByte() }
        // Each chunk is a length as 4 big-endian bytes (only the low one set, so bodies stay under
        // 256), the type, the body, then the CRC32 of type and body, big-endian.
        fun chunk(type: String, body: ByteArray) = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, 0, 0, body.size.toByte())); write(type.toByteArray()); write(body)
            write(ByteArray(4).also { val c = CRC32().apply { update(type.toByteArray()); update(body) }.value
                for (i in 0..3) it[i] = (c shr (24 - 8 * i)).toByte() })
        }.toByteArray()
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) +
            chunk("IHDR", byteArrayOf(0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0)) + chunk("IEND", ByteArray(0)) + ts
        assertTrue(PngUnwrap.isPng(png))
        assertArrayEquals(ts, PngUnwrap.unwrap(png))
        assertArrayEquals(ts, PngUnwrap.unwrap("junkTIKTIKRAW".toByteArray() + ts))
        assertArrayEquals(ts, PngUnwrap.unwrap(ts))
    }
}
