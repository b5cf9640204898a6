/*
 * Recovers MPEG-TS bytes from a downloaded segment. The segment may carry them in a WebP EXIF
 * chunk, after a PNG's IEND chunk, behind an ASCII marker, or inside PNG pixel data. unwrap tries
 * these in a fixed order and returns the first hit: WebP, then markers for non-PNG input, then
 * trailing bytes after IEND, then pixels decoded by Android, then its own PNG decoder. Decoded
 * pixels are first checked for a length-prefixed header that may be gzip-compressed, and then
 * scanned for TS sync bytes. Non-PNG data with no marker is returned unchanged.
 */
package tv.belvavio.app.stream

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.min

/** Pulls MPEG-TS out of PNG, WebP and marker-wrapped segments. */
object PngUnwrap {
    /**
     * The eight-byte PNG file signature that isPng compares byte by byte.
     */
    private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)
    /**
     * Eight-character header that payload expects at pixel offset 0, followed by a 4-byte
     * big-endian length.
     */
    private const val TS_MAGIC = "TIKTIKPX"

    fun isPng(b: ByteArray): Boolean {
        // More than eight bytes are required, so a bare signature with no chunks is rejected.
        if (b.size <= 8) return false
        for (i in 0 until 8) if (b[i] != PNG_MAGIC[i]) return false
        return true
    }

    /**
     * Looks for the 0x47 sync byte at at and again one 188-byte packet later, so at least 189
     * bytes must exist from at; a 376-byte buffer passes at 0 by checking b[0] and b[188].
     */
    private fun isTs(b: ByteArray, at: Int): Boolean =
        at + 188 < b.size && b[at] == 0x47.toByte() && b[at + 188] == 0x47.toByte()

    /** Return the inner MPEG-TS bytes. */
    fun unwrap(data: ByteArray): ByteArray {
        // WebP is checked first because a RIFF file never matches the PNG signature and would
        // otherwise go to the marker search.
        webpExif(data)?.let { return it }
        // Input that already starts with TS packets gets null from markedPayload and so passes
        // through as-is.
        if (!isPng(data)) return markedPayload(data) ?: data
        // Trailing TS after IEND needs no pixel decoding, so it is tried before either decoder.
        afterIend(data)?.let { return it }
        // Failures inside payload, such as a bad gzip body, are swallowed so that the hand-written
        // decoder still gets a chance.
        nativePixels(data)?.let { px ->
            runCatching { payload(px) }.getOrNull()?.let { return it }
        }
        // pixels throws IOException for PNGs it cannot handle, and that exception leaves unwrap.
        val px = pixels(data)
        payload(px)?.let { return it }
        // Look for five TS sync bytes spaced one packet apart.
        val start = min(px.size, 4096)
        for (i in 0 until start) {
            var ok = true
            for (k in 0 until 5) {
                val p = i + k * 188
                // Positions past the end count as matches, so fewer checks apply near the end:
                // with 500 bytes, offset 400 needs only px[400] to be 0x47.
                if (p < px.size && px[p] != 0x47.toByte()) { ok = false; break }
            }
            // Everything from the match to the end is returned, including any trailing pixel
            // bytes.
            if (ok) return px.copyOfRange(i, px.size)
        }
        throw IOException("no MPEG-TS inside PNG segment")
    }

    /**
     * Walks RIFF chunks after the 12-byte RIFF/WEBP header. Each chunk has a 4-character type and
     * a little-endian 32-bit size. Only the first EXIF chunk is examined, and it is returned only
     * if its body starts with TS packets.
     */
    private fun webpExif(b: ByteArray): ByteArray? {
        if (b.size < 16 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WEBP") return null
        var p = 12
        while (p + 8 <= b.size) {
            val type = String(b, p, 4)
            val size = (b[p + 4].toInt() and 0xff) or
                ((b[p + 5].toInt() and 0xff) shl 8) or
                ((b[p + 6].toInt() and 0xff) shl 16) or
                ((b[p + 7].toInt() and 0xff) shl 24)
            // A size with the top bit set reads as negative and ends the walk.
            if (size < 0) break
            val body = p + 8
            // Odd sizes are padded by one byte: a 5-byte chunk at p=12 puts the next header at
            // 12+8+5+1=26.
            val next = p + 8 + size + (size and 1)
            // A chunk whose body runs past the buffer ends the walk.
            if (body + size > b.size) break
            if (type == "EXIF") {
                if (isTs(b, body)) return b.copyOfRange(body, body + size)
                break
            }
            p = next
        }
        return null
    }

    /**
     * Walks PNG chunks after the signature. Each chunk is a big-endian length, a 4-character type,
     * the body and a 4-byte CRC. If the bytes just after IEND's CRC start TS packets, everything
     * from there to the end is returned.
     */
    private fun afterIend(b: ByteArray): ByteArray? {
        val n = b.size
        var p = 8
        while (p + 8 <= n) {
            val length = readInt(b, p)
            // Rejects a chunk whose body plus CRC would overrun the buffer; with n=100 and p=8 the
            // largest accepted length is 80.
            if (length < 0 || length > n - p - 12) break
            val type = String(b, p + 4, 4)
            // q is the start of the next chunk; for IEND, whose length is 0, it lies 12 bytes past
            // p.
            val q = p + 8 + length + 4
            if (type == "IEND") {
                if (isTs(b, q)) return b.copyOfRange(q, n)
                break
            }
            p = q
        }
        return null
    }

    /**
     * Reads a big-endian 32-bit value, the byte order of PNG lengths and of the pixel header
     * length.
     */
    private fun readInt(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 24) or ((b[at + 1].toInt() and 0xff) shl 16) or
            ((b[at + 2].toInt() and 0xff) shl 8) or (b[at + 3].toInt() and 0xff)

    /**
     * Returns null when the data already begins with TS packets. The raw marker's data is accepted
     * only if sync bytes follow its 9 bytes. Everything after the 10-byte gzip marker is
     * decompressed with no check, and a malformed gzip body throws out of unwrap.
     */
    private fun markedPayload(b: ByteArray): ByteArray? {
        if (isTs(b, 0)) return null
        indexOf(b, "TIKTIKRAW".toByteArray())?.let { at ->
            if (isTs(b, at + 9)) return b.copyOfRange(at + 9, b.size)
        }
        indexOf(b, "TIKTIKTSGZ".toByteArray())?.let { at ->
            return GZIPInputStream(ByteArrayInputStream(b.copyOfRange(at + 10, b.size)), 65536).use { it.readBytes() }
        }
        return null
    }

    /**
     * Linear search that returns the offset of the first match, or null if there is none.
     */
    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int? {
        val last = haystack.size - needle.size
        if (last < 0) return null
        var i = 0
        while (i <= last) {
            var ok = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) { ok = false; break }
            }
            if (ok) return i
            i++
        }
        return null
    }

    /**
     * Expects 8 marker bytes, a 4-byte length, then data. The length is clamped to what is
     * present: with 1000 pixel bytes and a stated length of 5000, it returns 988 bytes.
     */
    private fun payload(px: ByteArray): ByteArray? {
        if (px.size < 12 || String(px, 0, 8) != TS_MAGIC) return null
        val length = readInt(px, 8)
        val out = px.copyOfRange(12, min(12 + length, px.size))
        // A body that starts with the gzip magic bytes 1f 8b is decompressed; any other body is
        // returned as is.
        if (out.size > 2 && out[0] == 0x1f.toByte() && out[1] == 0x8b.toByte()) {
            return GZIPInputStream(ByteArrayInputStream(out), 65536).use { it.readBytes() }
        }
        return out
    }

    /**
     * Uses BitmapFactory only for 8-bit truecolor PNGs. Bit depth and color type sit at bytes 24
     * and 25: signature 8, chunk header 8, then width and height 4 each. The result is packed RGB,
     * the same layout pixels produces for color type 2.
     */
    private fun nativePixels(data: ByteArray): ByteArray? {
        try {
            val colorType = data[25].toInt() and 0xff
            val bitDepth = data[24].toInt() and 0xff
            if (colorType != 2 || bitDepth != 8) return null
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                // Unpremultiplied output keeps colour bytes from being scaled by alpha.
                inPremultiplied = false
                // Disabling density scaling keeps the bitmap from being resampled, which would
                // alter the bytes.
                inScaled = false
            }
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                ?: return null
            try {
                val rgba = ByteBuffer.allocate(bitmap.width * bitmap.height * 4)
                bitmap.copyPixelsToBuffer(rgba)
                val bytes = rgba.array()
                val rgb = ByteArray(bitmap.width * bitmap.height * 3)
                var out = 0
                var input = 0
                // Keeps the first three bytes of each 4-byte pixel and skips the fourth.
                while (out < rgb.size) {
                    rgb[out++] = bytes[input]
                    rgb[out++] = bytes[input + 1]
                    rgb[out++] = bytes[input + 2]
                    input += 4
                }
                return rgb
            } finally {
                // Releases the bitmap's pixel memory even when copying fails.
                bitmap.recycle()
            }
        } catch (_: Throwable) {
            return null
        }
    }

    /**
     * Collects IHDR fields and joins all IDAT bodies, then inflates them as one zlib stream. It
     * then reverses the per-row filters and returns the scanline bytes without a palette lookup.
     */
    private fun pixels(data: ByteArray): ByteArray {
        var width = 0
        var height = 0
        var depth = 0
        var colorType = 0
        var interlace = 0
        val idat = ByteArrayOutputStream(data.size)
        var position = 8
        while (position + 8 <= data.size) {
            val length = readInt(data, position)
            if (length < 0 || length > data.size - position - 12) break
            val type = String(data, position + 4, 4)
            val body = position + 8
            when (type) {
                "IHDR" -> {
                    width = readInt(data, body)
                    height = readInt(data, body + 4)
                    depth = data[body + 8].toInt() and 0xff
                    colorType = data[body + 9].toInt() and 0xff
                    interlace = data[body + 12].toInt() and 0xff
                }
                "IDAT" -> idat.write(data, body, min(length, data.size - body))
                "IEND" -> break
            }
            // The 12 extra bytes are the length, type and CRC fields.
            position += 12 + length
        }
        // A PNG with no IHDR keeps the zero defaults and is rejected here.
        if (depth != 8 || interlace != 0 || width <= 0 || height <= 0) {
            throw IOException("unsupported PNG depth=$depth interlace=$interlace")
        }
        // Bytes per pixel for 8-bit gray, RGB, gray plus alpha and RGBA. Palette and other types
        // count as one byte, so palette images yield raw indices.
        val channels = when (colorType) {
            0 -> 1
            2 -> 3
            4 -> 2
            6 -> 4
            else -> 1
        }
        val rowBytes = width.toLong() * channels
        // Each row is one filter byte plus rowBytes, and the total is computed as a Long:
        // 30000×30000 RGB gives 90001×30000, about 2.7 billion, and throws.
        if ((rowBytes + 1) * height > Int.MAX_VALUE - 8) {
            throw IOException("PNG too large ${width}x$height")
        }
        val rowLength = rowBytes.toInt()
        // inflate must deliver exactly this many bytes or it throws.
        val raw = inflate(idat.toByteArray(), (rowLength + 1) * height)
        val out = ByteArray(rowLength * height)
        var source = 0
        var target = 0
        // Offset of the previous unfiltered row in out; -1 on the first row makes b and c zero.
        var previous = -1
        for (y in 0 until height) {
            val filter = raw[source++].toInt() and 0xff
            val hasPrevious = previous >= 0
            for (i in 0 until rowLength) {
                val x = raw[source + i].toInt() and 0xff
                // a is the same channel one pixel to the left, and 0 within the first pixel.
                val a = if (i >= channels) out[target + i - channels].toInt() and 0xff else 0
                val b = if (hasPrevious) out[previous + i].toInt() and 0xff else 0
                val c = if (hasPrevious && i >= channels) out[previous + i - channels].toInt() and 0xff else 0
                val value = when (filter) {
                    0 -> x
                    1 -> x + a
                    2 -> x + b
                    // Kotlin's infix shr binds looser than +, so this is (a+b)/2: a=200, b=101
                    // gives 150.
                    3 -> x + (a + b shr 1)
                    4 -> {
                        // Paeth predictor, where ties prefer a, then b: a=10, b=20, c=15 gives
                        // p=15 and distances 5, 5, 0, so c is chosen.
                        val p = a + b - c
                        val pa = abs(p - a)
                        val pb = abs(p - b)
                        val pc = abs(p - c)
                        x + if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
                    }
                    else -> throw IOException("bad PNG filter")
                }
                // Sums wrap modulo 256, as PNG filtering requires.
                out[target + i] = (value and 0xff).toByte()
            }
            previous = target
            source += rowLength
            target += rowLength
        }
        return out
    }

    /**
     * Inflates in 64 KiB steps and never asks for more than is still expected, so any output
     * beyond expected is ignored. end in finally frees the native zlib state.
     */
    private fun inflate(input: ByteArray, expected: Int): ByteArray {
        val inflater = Inflater()
        try {
            inflater.setInput(input)
            val output = ByteArrayOutputStream(min(expected, 65536))
            val buffer = ByteArray(65536)
            while (output.size() < expected && !inflater.finished()) {
                val count = inflater.inflate(buffer, 0, min(buffer.size, expected - output.size()))
                output.write(buffer, 0, count)
                // When no progress is made and more input or a dictionary is needed, the loop
                // stops instead of spinning forever; the size check below then throws.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
            }
            if (output.size() < expected) throw IOException("truncated PNG data")
            return output.toByteArray()
        } finally {
            inflater.end()
        }
    }
}
