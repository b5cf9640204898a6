/*
 * Fetches Pluto TV's channel guide and turns each usable entry into an FtaChannel. pluto first
 * parses a boot session for a token and country, then requests the guide with a bearer header, and
 * builds each channel's logo and category with the two private helpers. A missing session or data
 * array yields an empty list.
 */
package tv.belvavio.app.sources

import org.json.JSONObject
import tv.belvavio.app.data.PlutoApi
import tv.belvavio.app.model.Source
import tv.belvavio.app.net.Http

/**
 * Pluto TV channels. Country is read from the Pluto boot session,
 * falling back to AU when it is empty.
 */
object FastChannels {

    suspend fun pluto(): List<FtaChannel> {
        // If the boot response cannot be parsed, the call returns an empty list before any guide
        // request is made.
        val session = PlutoApi.parseBoot(Http.text(PlutoApi.bootUrl())) ?: return emptyList()
        val country = session.country.ifEmpty { "AU" }
        val auth = mapOf("Authorization" to "Bearer ${session.token}")

        val json = JSONObject(
            Http.text(
                "https://service-channels.clusters.pluto.tv/v2/guide/channels" +
                    "?offset=0&limit=1000&sort=number%3Aasc",
                headers = auth,
            )
        )
        val data = json.optJSONArray("data") ?: return emptyList()
        // numbers are assigned consecutively from 2000 to kept channels only
        var number = 2000
        // Skipped entries never reach number++, so with entries A, B without a path, and C, A gets
        // 2000 and C gets 2001.
        return (0 until data.length()).mapNotNull { i ->
            val c = data.optJSONObject(i) ?: return@mapNotNull null
            val path = c.optJSONObject("stitched")?.optString("path").orEmpty()
            // An entry is kept only when it has both a stitched stream path and a name.
            if (path.isEmpty() || c.optString("name").isEmpty()) return@mapNotNull null
            FtaChannel(
                slug = "pluto-${c.optString("id")}",
                number = number++,
                name = c.optString("name"),
                country = country,
                categories = setOf(category(c.optString("category"))),
                logo = logo(c),
                master = path,
                programmes = emptyList(),
                source = Source.PLUTO,
            )
        }
    }

    private fun logo(c: JSONObject): String? {
        val images = c.optJSONObject("images") ?: return null
        // first non-empty image, in order of preference
        for (k in listOf("colorLogoPNG", "solidLogoPNG", "tile", "thumbnail")) {
            // takeIf turns an empty string into null, so the loop moves on to the next key.
            images.optString(k).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun category(raw: String): ChCategory {
        // Lowercasing makes every keyword match case-insensitive.
        val r = raw.lowercase()
        // Branches are tested in order, so "Sports News" maps to SPORT, and both empty and
        // unmatched text end as ENTERTAINMENT.
        return when {
            r.contains("sport") -> ChCategory.SPORT
            r.contains("news") -> ChCategory.NEWS
            r.contains("movie") || r.contains("cinema") -> ChCategory.MOVIES
            r.contains("kid") || r.contains("family") || r.contains("cartoon") -> ChCategory.KIDS
            r.contains("music") -> ChCategory.MUSIC
            r.contains("documentar") || r.contains("science") ||
                r.contains("history") || r.contains("nature") -> ChCategory.DOCUMENTARY
            raw.isEmpty() -> ChCategory.ENTERTAINMENT
            else -> ChCategory.ENTERTAINMENT
        }
    }
}
