/*
 * Loads remote logo images through the shared HTTP client, downsamples them by powers of two, and
 * keeps the decoded bitmaps in a size-bounded LRU cache keyed by URL.
 */
package tv.belvavio.app.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import okhttp3.Request
import tv.belvavio.app.net.Http

/** Remote logo loader with a bounded in-memory cache. */
internal object Logos {
    /**
     * The cache limit is 24 MiB, counted at 4 bytes per pixel.
     */
    private val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    /** A previously-decoded logo, if we have it (no network). */
    fun cached(url: String): ImageBitmap? = cache.get(url)

    fun load(url: String, maxPx: Int): ImageBitmap? {
        cache.get(url)?.let { return it }
        // This is a blocking network call. A failed response or a missing body returns null, and
        // nothing is cached for it.
        val bytes = Http.client.newCall(
            Request.Builder().url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                )
                .build(),
        ).execute().use { if (it.isSuccessful) it.body?.bytes() else null } ?: return null
        // A bounds-only decode reads the width and height without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // For example, with a 1000x400 image and maxPx 200, sample goes 1 to 2 to 4 and stops at 8
        // because 125 < 200, so the decoded image is 250x100.
        while (opts.outWidth / (sample * 2) >= maxPx && opts.outHeight / (sample * 2) >= maxPx / 2) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val img = bmp.asImageBitmap()
        // The key is the URL alone, so a later call with a different maxPx gets the bitmap decoded
        // for the first call.
        cache.put(url, img)
        return img
    }
}
