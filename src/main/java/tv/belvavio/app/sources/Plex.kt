package tv.belvavio.app.sources

import org.json.JSONObject
import tv.belvavio.app.model.Source
import tv.belvavio.app.net.Http
import tv.belvavio.app.stream.Resolved

/**
 * Plex live movie channels for AU, listed from the public {@code i.mjh.nz} channel index and played
 * through the {@code jmp2.uk} resolver like [SamsungTv]. The channel key is the guide id that
 * [FreeGuide] reads from the Plex XMLTV feed.
 */
object Plex {
    private const val LIST = "https://i.mjh.nz/Plex/.channels.json"

    suspend fun channels(): List<FtaChannel> {
        val list = JSONObject(Http.text(LIST, headers = mapOf("User-Agent" to SamsungTv.UA))).optJSONObject("channels")
            ?: return emptyList()
        var n = 3000  // Plex channels are numbered from 3000
        // Only movie channels are kept, in index order; numbers are only spent on kept channels.
        return list.keys().asSequence().mapNotNull { key ->
            val c = list.optJSONObject(key) ?: return@mapNotNull null
            val name = c.optString("name").trim()
            if (name.isEmpty() || ChannelTag.foreign(name)) return@mapNotNull null
            val category = FreeCategories.of(name, c.optString("description"))
            if (category != ChCategory.MOVIES) return@mapNotNull null
            FtaChannel("plex-$key", n++, name, "AU", setOf(category), c.optString("logo").ifEmpty { null },
                "https://jmp2.uk/plex-$key", emptyList(), Source.PLEX, guideId = key)
        }.toList()
    }

    /** Resolve a Plex channel URL to its HLS master, the same way as a Samsung one. */
    fun resolve(url: String): Resolved = SamsungTv.resolve(url)
}
