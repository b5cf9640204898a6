package tv.belvavio.app.sources

/**
 * Infers a category for channels without genre text: first from keywords in
 * the channel name, then from a smaller set of stricter phrases in its
 * summary. Anything unmatched is ENTERTAINMENT.
 */
object FreeCategories {

    fun of(name: String, summary: String = ""): ChCategory {
        // Padding with spaces lets keywords with a leading space, such as " ski", match a name's
        // first word while skipping mid-word hits like "asking".
        val n = " ${name.lowercase()} "
        return byWords(n, strict = false)
            ?: byWords(" ${summary.lowercase()} ", strict = true)
            ?: ChCategory.ENTERTAINMENT
    }

    // true when any of the given substrings occurs in the text
    private fun has(n: String, vararg w: String) = w.any { n.contains(it) }

    // `strict` = summary text: only the unambiguous phrases are checked.
    private fun byWords(n: String, strict: Boolean): ChCategory? {
        // Summary is read only when the name matched nothing, so broad single words are left out
        // here.
        if (strict) {
            return when {
                has(n, "movie channel", "feature films", "hollywood movies",
                    "classic movies", "movies 24/7", "blockbuster") -> ChCategory.MOVIES
                has(n, "true crime", "murder", "detective") -> ChCategory.CRIME
                has(n, "cooking", "recipes", "home improvement", "travel") -> ChCategory.LIFESTYLE
                has(n, "for kids", "preschool") -> ChCategory.KIDS
                else -> null
            }
        }
        // First match wins: "Movie News" is NEWS and "Home Movies" is MOVIES.
        return when {
            has(n, "news", "weather", "bloomberg", "cbs 24", "sky news", "cnn") -> ChCategory.NEWS
            has(n, "movie", "cinema", "film", "flix", "western",
                "cinevault", "hollywood", "thriller", "action hits", "comedy hits") -> ChCategory.MOVIES
            has(n, "kids", "cartoon", "toon", "baby", "junior", "cocomelon",
                "pokemon", "teletubbies", "blippi", "anime") -> ChCategory.KIDS
            has(n, "crime", "mystery", "detective", "court", "forensic", "cops",
                "unsolved", "murder", "csi", "law & order", "dateline", "48 hours") -> ChCategory.CRIME
            has(n, "sport", "fight", "golf", "fishing", "outdoor", "racing", "poker",
                "wrestling", "billiards", "surf", " ski", "motor", "pickleball") -> ChCategory.SPORT
            has(n, "food", "cook", "kitchen", "chef", "home", "garden", "travel",
                "design", "diy", "antiques", "pawn", "cake", "lifestyle", "house") -> ChCategory.LIFESTYLE
            // "Action Hits" and "Comedy Hits" were already taken as MOVIES, so only other " hits"
            // names, such as "Country Hits", reach here.
            has(n, "music", "vevo", " mtv", "karaoke", "radio", "stingray",
                "concert", " hits") -> ChCategory.MUSIC
            has(n, "history", "nature", "wild", "animal", "science", "documentar",
                "planet", "space", "discovery", "nat geo", "smithsonian",
                "curiosity") -> ChCategory.DOCUMENTARY
            else -> null
        }
    }
}
