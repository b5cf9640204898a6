package tv.belvavio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan

/**
 * Torrentio: fetch torrents for a title via the IMDB id, parse them, drop junk/foreign
 * releases, and rank. Single request.
 */
object Torrentio {

    /**
     * Ranks sort ascending in rank(), so 1080p comes first, then 4K, 720p and SD. The labels are
     * only for display.
     */
    enum class Res(val label: String, val rank: Int) {
        UHD("4K", 1), FHD("1080p", 0), HD("720p", 2), SD("SD", 3)
    }

    data class Version(
        val hash: String,
        val fileIdx: Int?,      // which file in a multi-file pack to stream
        val filename: String?,  // explicit filename of that file when known
        val release: String,
        val res: Res,
        val hdr: Boolean,
        val dvOnly: Boolean,
        val remux: Boolean,
        val bytes: Long?,
        val seeders: Int,
        val site: String?,
        val foreign: Boolean,
        val hardAudio: Boolean,
        val namedSource: Boolean,
    ) {
        val label: String get() = buildList {
            add(res.label)
            // dvOnly is never true when hdr is, so a release shows at most one of "Dolby Vision"
            // or "HDR".
            if (dvOnly) add("Dolby Vision") else if (hdr) add("HDR")
            if (remux) add("Remux")
        }.joinToString(" ")

        val sizeLabel: String? get() = bytes?.let {
            // Decimal units with the MB figure truncated: 1_500_000_000 gives "1.5 GB" and
            // 850_400_000 gives "850 MB".
            if (it >= 1_000_000_000L) "%.1f GB".format(it / 1_000_000_000.0) else "${it / 1_000_000} MB"
        }
    }

    private const val BASE =
        "https://torrentio.strem.fun/qualityfilter=scr,cam,unknown,480p,other"

    private val SEEDERS = Regex("""👤\s*(\d+)""")
    private val SIZE = Regex("""💾\s*([\d.]+)\s*(GB|MB|KB)""")
    private val SITE = Regex("""⚙️\s*(\S+)""")
    private val CYRILLIC = Regex("[\\u0400-\\u04FF]")
    private val FLAG = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")

    private val FOREIGN = Regex(
        "\\b(ita|esp|spa|spanish|latino?|lat|castellano|subtitulado|vf[f2iq]?|vostfr|truefrench|" +
            "french|german|deu|ger|nordic|swe|dan|nor|fin|multi\\d*|dual|dublado|dubbing|lektor|" +
            "napisy|hindi|tam|tamil|tel|telugu|mal|malayalam|kan|kannada|rus|ukr|pol|polish|cz|czech|sk|" +
            "hun|tur|kor|chs|cht|chinese|por|pt-br|dub|mvo|dvo|avo)\\b",
        RegexOption.IGNORE_CASE
    )
    // A release only qualifies if it's actually titled with a source word (e.g. "Blu-ray",
    // "WEB-DL").
    private val SOURCE = Regex(
        "blu-?ray|\\bbd(rip|remux)?\\b|brrip|remux|\\bweb|hdtv|\\buhd|\\b(amzn|nf|dsnp|hmax|" +
            "atvp|pcok|pmtp|hulu|stan|itunes|ma|bcore|crav|dsny)\\b",
        RegexOption.IGNORE_CASE
    )
    private val JUNK = Regex(
        "\\b(hd|hq)?cam(rip)?\\b|\\b(hd)?ts(rip)?\\b|telesync|\\b(hd)?tc\\b|telecine|" +
            "\\bscr(eener)?\\b|dvdscr|\\br5\\b|workprint|\\bpre(hd|dvd|-?rip)?\\b|\\bhq\\b|" +
            "\\bhc\\b|\\bline\\b|s\\.?print|\\b3d\\b|\\bsample\\b",
        RegexOption.IGNORE_CASE
    )

    /** Versions for a movie (imdb) or one episode of a show (season/episode). */
    suspend fun versions(
        imdb: String,
        season: Int? = null,
        episode: Int? = null,
        title: String? = null,
    ): List<Version> = withContext(Dispatchers.IO) {
        val url = if (season != null && episode != null)
            "$BASE/stream/series/$imdb:$season:$episode.json"
        else "$BASE/stream/movie/$imdb.json"
        // The blocking request runs on the IO dispatcher. A response without "streams" yields an
        // empty list.
        val raw = JSONObject(Http.textBlocking(url)).optJSONArray("streams") ?: return@withContext emptyList()
        val wantMovie = season == null
        buildList {
            // Entries that are not objects, or that parse() rejects, are skipped.
            for (i in 0 until raw.length()) raw.optJSONObject(i)?.let(::parse)?.let(::add)
        }.distinctBy { it.hash }
            .filter { keep(it, wantMovie, title) }
            .let { rank(it, wantMovie) }
    }

    fun parse(j: JSONObject): Version? {
        // Only a 40-character hash is accepted, lowercased so duplicates match regardless of case.
        val hash = j.optString("infoHash").lowercase().takeIf { it.length == 40 } ?: return null
        val name = j.optString("name")
        val title = j.optString("title")
        val lines = title.lines()
        val filename = j.optJSONObject("behaviorHints")?.optString("filename").orEmpty()
        val release = lines.firstOrNull().orEmpty().trim()
        // Resolution and HDR are read only from the name after its first newline, e.g.
        // "Torrentio\n4k HDR" gives "4k HDR".
        val metaLine = if (name.contains('\n')) name.substringAfter('\n') else name
        val ml = metaLine.lowercase()
        val meta = "$ml $title".lowercase()

        val res = when {
            ml.contains("4k") || ml.contains("2160") -> Res.UHD
            ml.contains("1080") -> Res.FHD
            ml.contains("720") -> Res.HD
            else -> Res.SD
        }
        val hdr = ml.contains("hdr")
        // Also searches the title text, but never counts as DV-only when the meta line says HDR.
        val dvOnly = Regex("""\bdv\b|dolby.?vision""").containsMatchIn(meta) && !hdr
        val bytes = SIZE.find(title)?.let {
            val n = it.groupValues[1].toDoubleOrNull() ?: return@let null
            // Decimal multipliers, so "1.5 GB" gives 1_500_000_000. Any unit other than GB or MB
            // is taken as KB.
            val mul = when (it.groupValues[2]) { "GB" -> 1e9; "MB" -> 1e6; else -> 1e3 }
            (n * mul).toLong()
        }
        val descLines = lines.drop(1)
        // No flag emoji on a line = English by convention; otherwise the line counts as English
        // only with the 🇬🇧 flag among five or more flags. A "multi audio" / "dual audio" line
        // always counts as foreign.
        val flagged = descLines.any { l ->
            FLAG.scan(l).map { it.value }.toList().let {
                // && binds tighter than ||, so this is "no flags" or "🇬🇧 plus at least four other
                // flags".
                val subs = it.isEmpty() || "🇬🇧" in it && it.size >= 5
                Regex("(?i)multi audio|dual audio").containsMatchIn(l) || !subs
            }
        }
        // The release line plus the second title line, unless that one is the 👤 seeders line.
        val named = listOfNotNull(release, lines.getOrNull(1)?.takeUnless { "👤" in it })
        // Foreign even when flag-free: Cyrillic text or a " / " in those lines.
        val foreign = flagged || named.any { CYRILLIC.containsMatchIn(it) || it.contains(" / ") }
        // Source-titled anywhere (release, second title line, or filename) = qualifies.
        val namedSource = (named + filename).any { SOURCE.containsMatchIn(it) }
        val audio = release.lowercase()
        // True only when DTS or TrueHD is the sole audio named, with no lossy or Dolby Digital
        // track listed as well.
        val hardAudio = Regex("""dts|truehd""").containsMatchIn(audio) &&
            !Regex("""\baac\b|\bac3\b|\bdd\b|ddp|eac3|dd5|dd\+|ddp5|opus""").containsMatchIn(audio)

        return Version(
            hash = hash,
            fileIdx = if (j.has("fileIdx")) j.optInt("fileIdx") else null,
            filename = j.optJSONObject("behaviorHints")?.optString("filename")?.takeIf { it.isNotBlank() },
            release = release,
            res = res, hdr = hdr, dvOnly = dvOnly,
            remux = "remux" in meta,
            bytes = bytes,
            seeders = SEEDERS.find(title)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            site = SITE.find(title)?.groupValues?.get(1),
            foreign = foreign, hardAudio = hardAudio, namedSource = namedSource,
        )
    }

    fun keep(v: Version, movie: Boolean, title: String? = null): Boolean {
        if (v.res == Res.SD) return false
        if (v.foreign) return false
        if (!v.namedSource) return false
        // A release named with Latin-Extended letters that the title itself lacks is taken
        // for a foreign-language release.
        val latinExtended = Regex("[\\u00C0-\\u024F]")
        // With no title given, any Latin-Extended letter in the release drops it.
        if (latinExtended.containsMatchIn(v.release) && (title == null || !latinExtended.containsMatchIn(title))) return false
        // Language words that are part of the title itself don't count as foreign.
        val tokens = title?.lowercase()?.split(Regex("[^a-z0-9]+"))?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet()
        // A title such as "The French Dispatch" puts "french" into tokens, so that word is not
        // counted as foreign.
        val foreign = { s: String ->
            FOREIGN.scan(s).any { it.value.lowercase() !in tokens }
        }
        if (foreign(v.release) || foreign(v.filename ?: "")) return false
        if (JUNK.containsMatchIn(v.release) || JUNK.containsMatchIn(v.filename ?: "")) return false
        // Size floors; a missing size passes.
        val floor = if (movie) 400_000_000L else 80_000_000L
        // A missing size falls back to the floor itself, which is not below it, so it passes.
        if ((v.bytes ?: floor) < floor) return false
        return true
    }

    fun rank(list: List<Version>, movie: Boolean): List<Version> {
        // Releases above the size cap, Dolby-Vision-only releases and remuxes sort last.
        val cap = if (movie) 25_000_000_000L else 6_000_000_000L
        // sortedWith is stable and false sorts before true, so equal keys keep their fetch order.
        return list.sortedWith(
            compareBy(
                { it.dvOnly || it.remux || (it.bytes ?: 0L) > cap }, // oversized, DV-only or remux last
                { it.hardAudio },                                    // DTS/TrueHD-only audio last
                { it.res.rank },                                     // 1080p > 4k > 720p
                { -it.seeders },
            )
        )
    }
}
