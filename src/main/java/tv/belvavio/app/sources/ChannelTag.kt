package tv.belvavio.app.sources

import java.util.Locale

/**
 * Channel tags: one country where this can be told from the name at all
 * (US/UK/AU/CA/NZ). Channels that read as nothing in particular stay untagged
 * rather than being guessed at.
 *
 * [categories] sorts every channel into exactly one content bucket by name keyword -
 * deliberately coarse (sport/news/movies/...). Order matters: sport keywords are
 * checked before movie/general networks.
 */
object ChannelTag {
    /**
     * Alternatives must be whole words, so short codes like "es" or "de" never match inside a
     * longer word. "18+" sits outside the word boundaries and matches anywhere.
     */
    private val FOREIGN = Regex("\\b(mexico|méxico|argentina|brasil|brazil|colombia|chile|peru|perú|venezuela|ecuador|uruguay|bolivia|paraguay|espa[nñ]a|latino|latina|deportes|poland|polska|polski|portugal|portugu\\w*|deutschland|germany|deutsch|france|fran[cç]ais|francia|italia|italy|italiano|holland|nederland|türk\\w*|turkey|turkiye|russia|arabia|arabic|india|hindi|tamil|pinoy|filipino|romania|greece|sverige|norge|danmark|suomi|magyar|česk\\w*|hrvatska|srbija|bulgaria|ukraina|mx|nl|es|de|cz|sk|pk|bd|spain|spanish|espanol|español|denmark|sweden|norway|finland|netherlands?|israel|serbia|croatia|bih|uae|qatar|mena|malaysia|cyprus|afrique|hungary|austria|bundesliga|columbia|galavisi\\w*|univision|telemundo|unimas|universo|tudn|laliga|tva|rds|rds ?\\d|noovo|tfo|télé-québec|tele-quebec|s4c|esp)\\b|18\\+", RegexOption.IGNORE_CASE)

    fun foreign(name: String): Boolean = FOREIGN.containsMatchIn(name)

    /**
     * The country code a channel most plausibly belongs to (US/UK/AU/CA/NZ), or "" if
     * its name doesn't say so. "5 USA" on its own is a UK channel and is tagged UK.
     */
    fun country(name: String): String {
        // The padding spaces let space-delimited keywords match at the start or end of the name.
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val n = " ${name.lowercase(Locale.ROOT)} "
        // Must run before the US check, which would otherwise claim this name through "usa". Only
        // the exact name qualifies, so "5 USA HD" still reads as US.
        if (n.trim() == "5 usa") return "UK"
        // Explicit country words beat broadcaster names, so "ESPN UK" is tagged UK rather than US.
        if (Regex("\\b(usa|u\\.s\\.a|united states)\\b").containsMatchIn(n)) return "US"
        if (Regex("\\b(uk|u\\.k|united kingdom|british|ireland)\\b").containsMatchIn(n)) return "UK"
        if (Regex("\\b(australia|aussie|\\bau\\b|foxtel|kayo)\\b").containsMatchIn(n)) return "AU"
        if (Regex("\\b(canada|\\bca\\b|canadian)\\b").containsMatchIn(n)) return "CA"
        if (Regex("\\b(new zealand|\\bnz\\b)\\b").containsMatchIn(n)) return "NZ"
        // Broadcasters whose name implies their country.
        if (Regex("\\b(spectrum|sportsnet new york|sny|sportsnet pittsburgh|bbc america)\\b").containsMatchIn(n)) return "US"
        // "sky <word>" covers any Sky channel except those followed by "racing" or the singular
        // word "sport".
        if (Regex("\\b(bbc|itv|channel 4|channel 5|sky sports|tnt sports|bt sport|premier sports|dazn|sky (?!racing|sport\\b)\\w+|dave|e4|rte|lfc|liverpool tv|pdc tv)\\b").containsMatchIn(n)) return "UK"
        // Precedes the generic "fox" in the US list, so "Fox League" is AU.
        if (Regex("\\b(fox league|fox footy|fox cricket|fox sports 50|nine|seven network|10 bold|10 peach|optus)\\b").containsMatchIn(n)) return "AU"
        if (Regex("\\b(tsn\\d?|sportsnet|cbc|citytv|fight network)\\b").containsMatchIn(n)) return "CA"
        // The big US networks and their feeds.
        if (Regex("\\b(espn|abc|cbs|nbc|fox|hbo|cnn|msnbc|tnt|tbs|fx|syfy|usa network|bravo|hallmark|lifetime|showtime|starz|paramount|nickelodeon|disney|comedy central|adult swim|cartoon network|boomerang|a&e|history|discovery|tlc|hgtv|food network|freeform|cw|bet|vh1|mtv|cinemax|tcm|amc|cnbc|cmt|oxygen|sundance|ion|nfl network|nba tv|mlb network|nhl network|golf channel)\\b").containsMatchIn(n)) return "US"
        // The rest of the US channel vocabulary.
        if (Regex("\\b(nick|nick jr|nicktoons|teennick|animal planet|national geographic|nat geo|science channel|smithsonian|travel channel|tv ?land|weather channel|tennis channel|nfl redzone|espnews|e! entertainment|fyi|reelz|vice tv|game show network|headline news|oprah|magnolia|grit|cleo tv|c ?span|destination america|ahc|american heroes|law & crime|fx movie|fetv|great american family|altitude|chicago sports|fanduel|marquee sports|monumental sports|root sports|space city|nbc10|willow|wwe network)\\b").containsMatchIn(n)) return "US"
        return ""
    }

    /**
     * This is plain substring matching. A leading space in a keyword only matches at a word start,
     * because the name is padded.
     */
    private fun has(s: String, vararg ks: String) = ks.any { s.contains(it) }

    /**
     * Always returns exactly one category, with ENTERTAINMENT as the fallback.
     */
    fun categories(name: String): Set<ChCategory> {
        val n = " ${name.lowercase(Locale.ROOT)} "
        // Sky Cinema / Cinemax are unambiguously Movies, so these run before the sport list.
        if (has(n, "sky cinema", "cinemax")) return setOf(ChCategory.MOVIES)
        return when {
            // The first matching branch wins. "Sky Sports News" and "ESPN News" become SPORT, and
            // "NBC Sports" never reaches GENERAL.
            has(n, "sport", "espn", "fox sport", "sky sport", "bein", "bt sport", "tnt sport", "nba", " nfl", " nhl", " mlb", "golf", "tennis", "racing", "football", "soccer", " ufc", " wwe", "dazn", "fight", "boxing", "cricket", "rugby", "motogp", "formula", " f1 ", "premier", "nascar", "eurosport", "willow", "optus sport", " tsn", "redzone", "darts", " pdc", " lfc", "liverpool tv", "mutv", "space city", "laliga", "racer tv", "acc network", "big ten", "sec network", "pac-12", " msg ", " nesn", " masn", "yes network") -> setOf(ChCategory.SPORT)
            has(n, "news", "cnn", "msnbc", "cnbc", "bloomberg", "al jazeera", "sky news", "gb news", "newsmax", "euronews", "weather", "c span", " hln", "fox business", "cp24") -> setOf(ChCategory.NEWS)
            has(n, "crime", "court tv", "investigation discovery", " id usa", "oxygen", "law & crime", "sky witness") -> setOf(ChCategory.CRIME)
            has(n, " mtv", "vh1", "music", "vevo", " cmt", "kerrang", "clubland") -> setOf(ChCategory.MUSIC)
            // Comes before the movies branch, so "Disney Movies" is KIDS.
            has(n, "kids", "cartoon", "nick", "disney", "boomerang", "cbeebies", "baby", "pbs kids", "junior", "cocomelon", " ytv") -> setOf(ChCategory.KIDS)
            has(n, "movie", "cinema", "hbo", "starz", "showtime", " tcm", "epix", "film", "sony movie", " tmc ") -> setOf(ChCategory.MOVIES)
            has(n, "cooking", "food network", "hgtv", "magnolia", "travel channel", "destination america", " tlc ", "outdoor channel") -> setOf(ChCategory.LIFESTYLE)
            // "Investigation Discovery" was already taken as CRIME above.
            has(n, "discovery", "nat geo", "national geographic", "history", "animal planet", "smithsonian", "science", "pbs ", "documentary") -> setOf(ChCategory.DOCUMENTARY)
            has(n, "abc", "cbs", "nbc", "itv", "bbc one", "bbc two", "channel 4", "channel 5", "cw ", "network ten", "seven", "nine", " rte ", " fox usa ", " foxny ") -> setOf(ChCategory.GENERAL)
            else -> setOf(ChCategory.ENTERTAINMENT)
        }
    }
}
