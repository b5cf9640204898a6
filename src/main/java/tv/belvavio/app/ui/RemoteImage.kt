package tv.belvavio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads a remote image into an [ImageBitmap], using the app-wide [Logos] cache/loader. */
@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    maxPx: Int = 256,
) {
    // Seed from the cache when present.
    val cached = url?.let { Logos.cached(it) }
    val image by produceState(initialValue = cached, key1 = url) {
        // A null url or an image already taken from the cache needs no network load.
        if (url == null || value != null) return@produceState
        // runCatching turns any load exception into null, so a failure leaves the empty
        // placeholder instead of crashing.
        value = withContext(Dispatchers.IO) { runCatching { Logos.load(url, maxPx) }.getOrNull() }
        // Retry once after a short pause if the first load failed.
        if (url != null && value == null) {
            // The wait is cancelled if this leaves composition or url changes.
            delay(2500)
            value = withContext(Dispatchers.IO) { runCatching { Logos.load(url, maxPx) }.getOrNull() }
        }
    }
    // With no bitmap, an empty Box keeps the modifier's size and placement.
    image?.let {
        Image(bitmap = it, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    } ?: Box(modifier)
}
