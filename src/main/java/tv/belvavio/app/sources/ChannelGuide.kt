/*
 * Fetches a set of JSON guide feeds and one gzipped XMLTV feed in parallel, turns each listed
 * channel into an Entry of up to ten upcoming programmes, and files each entry under every
 * normalised key that keys() derives from its name. While the JSON feeds are read, listings of
 * known anchor programmes are collected. lateBy then votes per region on how far those listings
 * sit from the anchor's real local time, and around() subtracts that shift from every slot before
 * windowing. The finished map is cached with its build time, and match() later resolves a stream
 * name, through aliases and looser key variants, to an entry of a preferred country.
 */
package tv.belvavio.app.sources

import android.util.JsonReader
import android.util.JsonToken
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import tv.belvavio.app.net.Http
import tv.belvavio.app.net.scan
import tv.belvavio.app.stream.Memory

/**
 * Programme data from magnetic.website's JSON guide feeds plus an XMLTV feed for Sky Sport NZ,
 * indexed by normalised channel-name keys.
 */
object ChannelGuide {

    /** Logo, upcoming programmes and country of one guide channel. */
    class Entry(val logo: String?, val programmes: List<Programme>, val country: String)

    private const val BASE = "https://magnetic.website/jet/TVGUIDE/TVGUIDE_"

    private val FEEDS = listOf(
        "Sports Aus Fox", "Sports Networks", "Sports Networks  Regional",
        "Sports Networks  Other", "Sports Networks  beIN", "Sports Fan Duel",
        "US Entertainment", "US LOCAL", "US Movies", "US Music",
        "UK Entertainment", "UK Sports", "UK Movies", "UK Music",
        "News",
    )

    // Gzipped XMLTV feed for Sky Sport NZ.
    private const val SKY_NZ = "https://epg.example/SkySportNow/epg.xml.gz"

    @Volatile private var cache: Pair<Long, Map<String, List<Entry>>>? = null
    /**
     * Returns whatever was last stored, or an empty map before the first successful build; it
     * never starts a fetch.
     */
    fun cached(): Map<String, List<Entry>> = cache?.second.orEmpty()

    // Extra margin, in seconds, kept around the programme window while reading feeds, so
    // slots still fall inside it once a region's lateness is taken off.
    private const val SLACK = 14 * 3600L
    private val NEW_YORK = ZoneId.of("America/New_York")
    private val LONDON = ZoneId.of("Europe/London")
    private val BRISBANE = ZoneId.of("Australia/Brisbane") // no daylight saving

    /** A programme known to start at a fixed local time on a given channel; where a feed
     *  lists it shows how far that region's feed is shifted. */
    class Anchor(val region: String, channel: String, val label: Regex, val at: LocalTime, val zone: ZoneId) {
        // Stored as the first, most specific key of the name, the same form readItem compares a
        // sighted channel's key against.
        val channel: String = keys(channel).first()
    }
    /**
     * Lazy because building an Anchor calls keys(), whose regexes are declared further down the
     * object; initialised eagerly here, those properties would still be null.
     */
    private val ANCHORS: List<Anchor> by lazy {
        listOf(
            Anchor("US", "ABC 7 (WABC) New York", Regex("^Good Morning America$"), LocalTime.of(7, 0), NEW_YORK),
            Anchor("US", "ABC 7 (WABC) New York", Regex("^Jeopardy!$"), LocalTime.of(19, 0), NEW_YORK),
            Anchor("US", "Fox News Channel HD", Regex("^Live: Hannity$"), LocalTime.of(21, 0), NEW_YORK),
            Anchor("UK", "ITV1 HD", Regex("^ITV Evening News$"), LocalTime.of(18, 30), LONDON),
            Anchor("UK", "BBC One Lon HD", Regex("^BBC News at One\\b"), LocalTime.of(13, 0), LONDON),
        )
    }

    /**
     * Matches a channel element whose display-name directly follows the opening tag, with an
     * optional icon; group 3 is an empty string when no icon is present.
     */
    private val XML_CHANNEL = Regex("<channel id=\"([^\"]+)\">\\s*<display-name>([^<]+)</display-name>(?:\\s*<icon src=\"([^\"]*)\")?")
    /**
     * Captures channel id, start and stop text and the title up to the first '<'; the attributes
     * must appear in exactly this order to match.
     */
    private val XML_PROGRAMME = Regex("<programme channel=\"([^\"]+)\" start=\"([^\"]+)\" stop=\"([^\"]+)\">\\s*<title[^>]*>([^<]*)<")

    /**
     * One source's parse result: channels as read, plus (anchor, epoch-second start) pairs for
     * anchor programmes listed on their own channel.
     */
    class Feed(
        val channels: MutableList<Raw> = mutableListOf(),
        val sightings: MutableList<Pair<Anchor, Long>> = mutableListOf(),
    )

    class Raw(val name: String, val logo: String?, val slots: List<Slot>, val country: String)

    /**
     * Start is in epoch seconds and dur in seconds, as read from the feed before any regional
     * shift.
     */
    class Slot(val start: Long, val dur: Long, val title: String)

    suspend fun guide(maxAgeMs: Long = 30 * 60_000L): Map<String, List<Entry>> = coroutineScope {
        cache?.takeIf { System.currentTimeMillis() - it.first < maxAgeMs }?.let { return@coroutineScope it.second }
        // Taken once so every feed and the final windowing use the same reference time.
        val now = Instant.now().epochSecond
        // At most six feeds are fetched and read at once, three when memory is low.
        val gate = Semaphore(if (Memory.low) 3 else 6)
        // Each feed is its own async task on Http.background; an exception in a fetch or parse
        // becomes null through runCatching and is dropped, so one failing feed only removes its
        // own channels.
        val parts = (FEEDS.map { f -> async(Http.background) { gate.withPermit { runCatching { parseFeed(f, now) }.getOrNull() } } } +
            async(Http.background) { gate.withPermit { runCatching { parseSkyNz(now) }.getOrNull() } })
            .awaitAll().filterNotNull()
        val sightings = parts.flatMap { it.sightings }
        // Computed from all parts' sightings before any Entry is built, because every channel's
        // slots are shifted by its region's value.
        val late = lateBy(sightings)
        val byChannel = HashMap<String, MutableList<Entry>>()
        for (part in parts) for (c in part.channels) add(byChannel, c.name, Entry(c.logo, around(c.slots, lateness(c.country, late), now), c.country))
        // An empty result leaves the older cache in place for cached() and match(), though this
        // caller still gets the empty map.
        if (byChannel.isNotEmpty()) cache = System.currentTimeMillis() to byChannel
        byChannel
    }

    fun parseFeed(feed: String, now: Long): Feed? {
        // Spaces in feed names, including the doubled ones, are each encoded as %20 before .json
        // is appended.
        val req = Request.Builder().url(BASE + feed.replace(" ", "%20") + ".json")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()
        // Runs synchronously; guide() calls it inside Http.background. A non-2xx response or
        // missing body yields null, which guide() drops.
        return Http.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val body = resp.body ?: return@use null
            val out = Feed()
            JsonReader(body.charStream()).use { r ->
                r.isLenient = true
                // The channel list may be the top-level array or an "items" array inside a
                // top-level object; any other top-level value yields an empty Feed.
                when (r.peek()) {
                    JsonToken.BEGIN_OBJECT -> { r.beginObject(); while (r.hasNext()) { if (r.nextName() == "items") readItems(r, now, out) else r.skipValue() }; r.endObject() }
                    JsonToken.BEGIN_ARRAY -> readItems(r, now, out)
                    else -> r.skipValue()
                }
            }
            out
        }
    }

    /** Reads the channels one at a time out of the stream. */
    private fun readItems(r: JsonReader, now: Long, out: Feed) { r.beginArray(); while (r.hasNext()) readItem(r, now, out); r.endArray() }

    /**
     * Fields may arrive in any order, so values are gathered first and the channel is only judged
     * after endObject; sightings stay in a local list until the channel's key is known.
     */
    private fun readItem(r: JsonReader, now: Long, out: Feed) {
        var slots: List<Slot> = emptyList()
        val sightings: MutableList<Pair<Anchor, Long>> = mutableListOf()
        var channel: String? = null; var id: String? = null
        var logo: String? = null
        // title2 is the preferred name; ch_id only fills in while no non-empty name has been seen,
        // so a title2 coming later still overrides it.
        r.beginObject(); while (r.hasNext()) when (r.nextName()) {
            "guidedata" -> if (r.peek() == JsonToken.BEGIN_ARRAY) slots = readGuide(r, now, sightings) else r.skipValue()
            "title2" -> channel = str(r)
            "id" -> id = str(r)
            "ch_id" -> { val v = str(r); if (channel.isNullOrEmpty()) channel = v }
            // Generic placeholder and SVG thumbnails are dropped.
            "thumbnail" -> logo = str(r)?.takeIf { it.isNotEmpty() && "/generic/" !in it && !it.endsWith(".svg") }
            else -> r.skipValue()
        }
        r.endObject()
        // Region from the id suffix.
        val country = regionOf(id) ?: return
        if (channel.isNullOrBlank()) return
        out.channels.add(Raw(channel, logo, slots, country))
        // A sighting only counts on the anchor's own channel.
        if (sightings.isNotEmpty()) {
            // Only the name's first key is compared, matching the form Anchor stores.
            keys(channel).firstOrNull()?.let { key -> out.sightings.addAll(sightings.filter { it.first.channel == key }) }
        }
    }

    private fun regionOf(id: String?): String? {
        // Example: id "x.us2" gives suffix "us2" and region US; an id with no dot gives an empty
        // suffix and so null.
        val suffix = id?.substringAfterLast('.', "")?.lowercase() ?: return null
        return when {
            suffix == "au" -> "AU"
            suffix == "uk" -> "UK"
            suffix == "nz" -> "NZ"
            suffix.startsWith("us") -> "US"
            suffix.startsWith("ca") -> "CA"
            else -> null
        }
    }

    /**
     * Every valid listing is checked against the anchors before the window and count limits, so a
     * sighting can come from a slot that is not kept.
     */
    private fun readGuide(r: JsonReader, now: Long, sightings: MutableList<Pair<Anchor, Long>>): List<Slot> {
        val out = mutableListOf<Slot>()
        r.beginArray(); while (r.hasNext()) {
            var start = 0L; var dur = 0L; var label: String? = null
            r.beginObject(); while (r.hasNext()) when (r.nextName()) {
                "starttime" -> start = lng(r); "duration" -> dur = lng(r); "label" -> label = str(r)
                else -> r.skipValue()
            }
            r.endObject()
            // A listing with no positive start or a blank label is neither kept nor checked for
            // sightings.
            if (start <= 0 || label.isNullOrBlank()) continue
            ANCHORS.forEach { a -> if (a.label.containsMatchIn(label!!)) sightings.add(a to start) }
            // Slots kept: the programme window widened by SLACK, at most 60 per channel.
            if (start + dur <= now - SLACK - 3600 || start >= now + SLACK + 86400 || out.size >= 60) continue
            // With SLACK at 14 hours, a slot stays if it ends after now minus 15 hours and starts
            // before now plus 38 hours; once 60 are kept, every later one in feed order is
            // skipped.
            out.add(Slot(start, dur, label))
        }
        r.endArray()
        return out
    }

    /**
     * Shifts each start back by the region's lateness, keeps slots ending after an hour ago and
     * starting within the next 24 hours, and returns the earliest ten by start. Example: with late
     * 3600, a slot listed at now + 90000 moves to now + 86400 and is excluded, since that bound is
     * strict.
     */
    fun around(slots: List<Slot>, late: Long, now: Long): List<Programme> =
        slots.asSequence()
            .map { Slot(it.start - late, it.dur, it.title) }
            .filter { it.start + it.dur > now - 3600 && it.start < now + 86400 }
            .sortedBy { it.start }.take(10).map { Programme(Instant.ofEpochSecond(it.start), it.title) }.toList()

    /** Per region, the most common rounded gap between where anchors were listed and
     *  their scheduled wall-clock time. */
    fun lateBy(sightings: List<Pair<Anchor, Long>>): Map<String, Long> {
        // Example: US gaps of 18000, 18000 and 0 count as {18000: 2, 0: 1}, so US lateness is
        // 18000 seconds; a region with no sightings gets no key here.
        val votes = sightings.groupBy { it.first.region }
            .mapValues { (_, v) -> v.groupingBy { gap(it.first, it.second) }.eachCount() }
        return votes.mapValues { (_, v) -> v.maxBy { it.value }.key }
    }

    fun gap(a: Anchor, start: Long): Long {
        // The listing's local date in the anchor's zone is the middle of the three candidate days,
        // so a listing just past midnight still finds the nearest scheduled time.
        val day = Instant.ofEpochSecond(start).atZone(a.zone).toLocalDate()
        // Nearest of the scheduled times on the previous, same and next local day.
        val offset = (-1L..1L).map { start - day.plusDays(it).atTime(a.at).atZone(a.zone).toEpochSecond() }
            .minBy { abs(it) }
        // Rounded to the nearest half hour.
        val units = (offset / 1800.0).roundToLong()
        // Example: an anchor due at 07:00 listed at 07:20 local gives offset 1200, 0.67 units,
        // rounded to 1, so 1800 is returned; a listing five hours late returns 18000.
        return units * 1800
    }

    /**
     * Regions without a vote get 0, which always applies to NZ since no anchor is NZ. AU uses
     * Brisbane's fixed UTC+10, so those slots move back 36000 seconds all year.
     */
    fun lateness(country: String, late: Map<String, Long>): Long = when (country) {
        // Canada follows the US feeds.
        "CA" -> late["US"] ?: 0L
        // Australian slots are shifted by Brisbane's UTC offset.
        "AU" -> BRISBANE.rules.getOffset(Instant.now()).totalSeconds.toLong()
        else -> late[country] ?: 0L
    }

    /**
     * Downloads and fully decompresses the XMLTV file into memory, collects slots per channel id,
     * then builds an NZ Raw for each non-UHD channel element.
     */
    fun parseSkyNz(now: Long): Feed? {
        val req = Request.Builder().url(SKY_NZ)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()
        val text = Http.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body ?: return null
            GZIPInputStream(body.byteStream()).bufferedReader(Charsets.UTF_8).readText()
        }
        val programmes = HashMap<String, MutableList<Slot>>()
        // Programmes are gathered before channels, so slots attach by id whatever order the two
        // element kinds appear in.
        for (m in XML_PROGRAMME.scan(text)) {
            val (channel, startText, stopText, title) = m.destructured
            val start = FreeToAir.xmltvTime(startText)?.epochSecond ?: continue
            val stop = FreeToAir.xmltvTime(stopText)?.epochSecond ?: continue
            val list = programmes.getOrPut(channel) { mutableListOf() }
            // Only the first ten in-window programmes per channel id are kept, in document order;
            // the window here is already the final one, since NZ lateness is 0.
            if (stop > now - 3600 && start < now + 86400 && list.size < 10) {
                list.add(Slot(start, stop - start, FreeToAir.unescape(title.trim())))
            }
        }
        val feed = Feed()
        // UHD duplicates of channels are skipped.
        for (m in XML_CHANNEL.scan(text).filter { !it.groupValues[2].contains("UHD") }) {
            val (id, name, icon) = m.destructured
            // A channel without programmes still gets a Raw with an empty slot list, and an empty
            // icon group becomes a null logo.
            feed.channels.add(Raw(FreeToAir.unescape(name.trim()), icon.ifEmpty { null }, programmes[id] ?: emptyList(), "NZ"))
        }
        return feed
    }

    /**
     * Accepts a number or numeric string; anything else is consumed and read as 0, which readGuide
     * treats as a missing start.
     */
    private fun lng(r: JsonReader): Long = when (r.peek()) {
        JsonToken.NUMBER -> r.nextLong()
        JsonToken.STRING -> r.nextString().toLongOrNull() ?: 0L
        JsonToken.NULL -> { r.nextNull(); 0L }
        else -> { r.skipValue(); 0L }
    }

    /**
     * An object or array value here makes nextString throw, and guide() then drops the whole feed
     * through runCatching.
     */
    private fun str(r: JsonReader): String? = if (r.peek() == JsonToken.NULL) { r.nextNull(); null } else r.nextString()

    /** A name carrying an explicit country only takes an entry of that country. */
    private val EXPLICIT = Regex(
        "\\b(usa|uk|united kingdom|australia|au|canada|ca|nz|new zealand|ireland)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val PAREN = Regex("\\([^)]*\\)")
    /**
     * Expands "skysp" not followed by "ort" into "sky sports".
     */
    private val SKYSP = Regex("\\bskysp(?!ort)")
    private val SKY_CINEMA = Regex("\\bsky cinema\\b")
    /**
     * Drops "hd" glued to the end of a word, so "onehd" becomes "one"; it runs after NON_ALNUM and
     * STRIP, so it only sees lowercase tokens.
     */
    private val GLUED_HD = Regex("(?<=[a-z0-9])hd\\b")
    private val NON_ALNUM = Regex("[^a-z0-9]+")
    private val STRIP = Regex(
        "\\b(usa|us|uk|au|ca|nz|australia|canada|new zealand|ireland|" +
            "hd|fhd|uhd|4k|sd|national|feed|stream|streaming|live)\\b",
    )
    private val FILLER = setOf("the", "channel", "network", "television", "and")

    /**
     * Example: "The Sports Channel East HD" loses "hd" to STRIP, leaving tokens the, sports,
     * channel, east, and gives keys "thesportschanneleast", "thesportschannel" and "sports"; the
     * fourth variant equals "sports" and is not added again. A name that normalises to nothing
     * yields an empty list.
     */
    fun keys(name: String): List<String> {
        var s = name.lowercase()
            .replace(PAREN, " ")
            .replace("&", " and ").replace("+", " plus ")
            .replace(SKYSP, " sky sports ")
            .replace(SKY_CINEMA, "sky").replace(NON_ALNUM, " ").replace(STRIP, " ")
        s = s.replace(GLUED_HD, "")
        // Tokens with consecutive repeats collapsed.
        val toks = ArrayList<String>()
        // Only adjacent duplicates are removed; the same token further along is kept.
        for (t in s.split(' ')) if (t.isNotEmpty() && toks.lastOrNull() != t) toks.add(t)
        val glued = toks.joinToString("")
        val noReg = toks.filter { it != "east" && it != "west" }
        return buildList {
            // The full glued form is always first, whatever its length; the looser variants must
            // be at least three characters long and not already present.
            if (glued.isNotEmpty()) add(glued)
            // Looser variants: without east/west, then without filler words, then also without "tv".
            listOf(noReg.joinToString(""),
                   noReg.filter { it !in FILLER }.joinToString(""),
                   noReg.filter { it !in FILLER && it != "tv" }.joinToString(""))
                .forEach { if (it.length >= 3 && it !in this) add(it) }
        }
    }

    // Stream name to the name the guide lists the channel under.
    private val ALIASES = listOf(
        "Fox Sports 507" to "Fox Sports More",
        "Sky Sport 8 NZ" to "Sky Sport Premier League",
        "Fox Sports 1 USA" to "FS1 Fox Sports 1",
        "Fox Sports 2 USA" to "FS2 Fox Sports 2",
        "ABC USA" to "ABC 7 (WABC) New York",
        "CBS USA" to "CBS 2 (WCBS) New York",
        "FOX USA" to "FOX 5 (WNYW) New York",
        "FOXNY USA" to "FOX 5 (WNYW) New York",
        "ABC NY USA" to "ABC 7 (WABC) New York",
        "CBSNY USA" to "CBS 2 (WCBS) New York",
        "NBCNY USA" to "NBC 4 (WNBC) New York",
        "BBC One UK" to "BBC One Lon", "E4 Channel" to "E4", "Dave" to "U and Dave",
        "Liverpool TV (LFC TV)" to "LFCTV", "Adult Swim" to "AdultSwim com Cartoon Network",
        "NICK" to "Nickelodeon", "Disney JR" to "Disney Junior",
        "Nat Geo Wild USA" to "National Geographic Wild",
        "AHC (American Heroes Channel)" to "American Heroes Channel",
        "FETV - Family Entertainment Television" to "Family Entertainment Television",
        "Headline News" to "HLN", "HGTV" to "Home and Garden Television",
        "Hallmark Movies & Mysterie" to "Hallmark Mystery",
        "Crime+ Investigation USA" to "Crime and Investigation Network",
        "MGM+ USA / Epix" to "MGM+", "Showtime USA" to "Paramount+ with Showtime",
        "TMC Channel USA" to "The Movie Channel",
        "TCM USA" to "Turner Classic Movies", "Lifetime Movies Network" to "LMN",
        "MTV USA" to "MTV - Music Television", "Starz Kids & Family" to "Starz Kids",
        "Sky Cinema Sci-Fi Horror UK" to "Sky ScFi/HorHD",
        "MSG USA" to "MSG National",
        "MASN USA" to "MASN - Mid Atlantic Sports Network",
        "SportsNet New York (SNY)" to "SNY SportsNet New York",
        "Spectrum SportsNet USA" to "Spectrum SportsNet Lakers",
        "Spectrum Sportsnet LA" to "Spectrum SportsNet LA Dodgers",
        "Chicago Sports Network" to "CHSN Chicago Sports Network",
        "FanDuel Sports Network Midwest" to "FanDuel Sports Network Midwest St. Louis",
        "FanDuel Sports Network Ohio" to "FanDuel Sports Network Ohio - Cincinnati",
    )

    /**
     * Both sides are reduced to their first key, the form match() looks up; a pair where either
     * side normalises to nothing is dropped.
     */
    private val aliases: Map<String, String> by lazy { ALIASES.mapNotNull { (k, v) ->
        val kk = keys(k).firstOrNull(); val kv = keys(v).firstOrNull(); if (kk != null && kv != null) kk to kv else null }.toMap() }

    /** Stream name → guide entry. An entry of the requested country wins; a name with an
     *  explicit country tag gets nothing else, any other name takes the first entry found. */
    fun match(name: String, country: String, guide: Map<String, List<Entry>> = cached()): Entry? {
        // The default guide is the cache, so before any successful guide() call every lookup
        // returns null.
        if (guide.isEmpty()) return null
        val k = keys(name)
        // The alias target, if any, is tried before the name's own keys, which run from most to
        // least specific.
        val cands = listOfNotNull(k.firstOrNull()?.let { aliases[it] }) + k
        cands.forEach { c ->
            guide[c]?.firstOrNull { it.country == country }?.let { return it }
        }
        // Example: "News UK" asked for country US finds no US entry and stops here, while plain
        // "News" falls through to an entry of any country.
        if (EXPLICIT.containsMatchIn(name)) return null
        return cands.firstNotNullOfOrNull { guide[it]?.firstOrNull() }
    }

    /**
     * Example: a second UK entry under a key is ignored unless the stored UK entry has no
     * programmes and the new one has some.
     */
    private fun add(map: MutableMap<String, MutableList<Entry>>, name: String, e: Entry) =
        keys(name).forEach { k ->
            val lst = map.getOrPut(k) { ArrayList(1) }
            // One entry per country under each key; a later one only replaces an entry
            // that has no programmes.
            val i = lst.indexOfFirst { it.country == e.country }
            if (i < 0) lst.add(e)
            else if (lst[i].programmes.isEmpty() && e.programmes.isNotEmpty()) lst[i] = e
        }
}
