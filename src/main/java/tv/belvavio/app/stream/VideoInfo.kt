/*
 * Finds the coded picture height of an MPEG-TS capture. The packets are regrouped by PID into raw
 * payload streams, and only streams that start with a video PES header are kept. Each of those is
 * scanned for an SPS NAL unit, whose escape bytes are stripped before it is parsed. The first SPS
 * that parses gives the answer.
 */
package tv.belvavio.app.stream

import java.io.ByteArrayOutputStream

/** Reads the video height of an MPEG-TS stream from the H.264 SPS found in its video streams. */
object VideoInfo {
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /** The height (interlaced included, with the ×2 factor corrected), or null. */
    fun height(ts: ByteArray): Int? {
        for (es in videoStreams(ts)) {
            var i = 0
            while (true) {
                // The check on sc + 4 ensures at least one byte follows the NAL header. Scanning
                // resumes just past each start code, so the PES header bytes are skipped over as
                // ordinary data.
                val sc = startCode(es, i); if (sc < 0 || sc + 4 >= es.size) break
                i = sc + 3
                // Keeps NAL type 7 only when the top (forbidden) bit is clear. At most 400 bytes
                // are parsed, and any read past the end throws and is swallowed, so the next SPS
                // is tried.
                if (es[sc + 3].toInt() and 0x1F == 7 && es[sc + 3].toInt() and 0x80 == 0)
                    runCatching { sps(unescape(es.copyOfRange(sc + 4, minOf(es.size, sc + 404)))) }
                        .getOrNull()?.let { return it }
            }
        }
        return null
    }

    private fun videoStreams(ts: ByteArray): List<ByteArray> {
        val byPid = LinkedHashMap<Int, ByteArrayOutputStream>()
        var off = 0
        while (off + 188 <= ts.size) {
            if (ts[off].toInt() == 0x47) {
                val pid = ((ts[off + 1].toInt() and 0x1F) shl 8) or (ts[off + 2].toInt() and 0xFF)
                val afc = (ts[off + 3].toInt() shr 4) and 3
                var p = 4
                // The adaptation field length byte plus its own byte moves the payload start. If
                // the payload start reaches 188, the payload is dropped.
                if (afc == 2 || afc == 3) p = 5 + (ts[off + 4].toInt() and 0xFF)
                if (afc == 1 || afc == 3) {
                    if (p < 188)
                        byPid.getOrPut(pid) { ByteArrayOutputStream() }
                            .write(ts, off + p, 188 - p)
                }
            }
            off += 188
        }
        // The first bytes, 00 00 01 and then a stream id of 0xE0–0xEF, mark a video PES.
        return byPid.values.map { it.toByteArray() }.filter { es ->
            es.size > 4 && es[0].toInt() == 0 && es[1].toInt() == 0 && es[2].toInt() == 1 &&
                es[3].toInt() and 0xF0 == 0xE0
        }
    }

    private fun startCode(b: ByteArray, from: Int): Int {
        var i = from
        while (i + 2 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) return i
            i++
        }
        return -1
    }

    private fun unescape(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size)
        var zeros = 0
        for (x in b) {
            // Drops a 03 byte that follows two or more zeros. For example, 00 00 03 01 becomes 00
            // 00 01.
            if (zeros >= 2 && x.toInt() == 3) { zeros = 0; continue }
            out.write(x.toInt()); zeros = if (x.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun sps(b: ByteArray): Int {
        val r = Bits(b)
        val profile = r.readBits(8); r.readBits(16); r.readUnsignedExpGolomb()
        var cf = 1
        if (profile in HIGH_PROFILES) {
            cf = r.readUnsignedExpGolomb()
            if (cf == 3) r.readBits(1)
            r.readUnsignedExpGolomb(); r.readUnsignedExpGolomb(); r.readBits(1)
            // The scaling lists are read only to move past them.
            if (r.readBits(1) == 1) for (i in 0 until (if (cf != 3) 8 else 12)) if (r.readBits(1) == 1) {
                val n = if (i < 6) 16 else 64; var last = 8; var next = 8
                for (j in 0 until n) { if (next != 0) next = (last + r.readSignedExpGolomb() + 256) % 256; last = if (next == 0) last else next }
            }
        }
        r.readUnsignedExpGolomb()
        val pocType = r.readUnsignedExpGolomb()
        if (pocType == 0) r.readUnsignedExpGolomb()
        else if (pocType == 1) { r.readBits(1); r.readSignedExpGolomb(); r.readSignedExpGolomb(); repeat(r.readUnsignedExpGolomb()) { r.readSignedExpGolomb() } }
        r.readUnsignedExpGolomb(); r.readBits(1)
        val mbW = r.readUnsignedExpGolomb() + 1
        val mbH = r.readUnsignedExpGolomb() + 1
        val frameMbs = r.readBits(1)
        if (frameMbs == 0) r.readBits(1)
        r.readBits(1)
        var cropV = 0
        if (r.readBits(1) == 1) { r.readUnsignedExpGolomb(); r.readUnsignedExpGolomb(); cropV = r.readUnsignedExpGolomb() + r.readUnsignedExpGolomb() }
        // Height in macroblock units, with crop units of two lines doubled again for field coding.
        // For example, progressive mbH = 68 with crop 4 gives 1088 − 8 = 1080. Interlaced mbH = 34
        // with crop 2 gives 34·2·16 − 2·2·2 = 1080.
        return mbH * (2 - frameMbs) * 16 - cropV * 2 * (2 - frameMbs)
    }

    private class Bits(private val bytes: ByteArray) {
        private var bitPos = 0
        fun readBits(n: Int): Int {
            var v = 0
            // Reads bits MSB first.
            repeat(n) { v = (v shl 1) or ((bytes[bitPos shr 3].toInt() shr (7 - (bitPos and 7))) and 1); bitPos++ }
            return v
        }
        /**
         * For example, 00101 has two leading zeros, so the value is 3 + 0b01 = 4.
         */
        fun readUnsignedExpGolomb(): Int { var lz = 0; while (readBits(1) == 0) lz++; return ((1 shl lz) - 1) + readBits(lz) }
        /**
         * Odd codes map to positive values and even codes to negative ones: 3 → 2, 4 → −2.
         */
        fun readSignedExpGolomb(): Int { val v = readUnsignedExpGolomb(); return if (v and 1 == 1) (v + 1) / 2 else -(v / 2) }
    }
}
