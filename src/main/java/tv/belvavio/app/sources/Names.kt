package tv.belvavio.app.sources

/**
 * Cleans site text and pulls labels and team names out of match lines.
 */
internal object Names {
    private val SYMBOLS = Regex("")

    private val LABEL = Regex("", RegexOption.IGNORE_CASE)

    /** strips symbols, turns non-breaking spaces into spaces, normalizes the rest and trims it. */
    fun clean(s: String) =
        s.replace(SYMBOLS, "").replace('\u00A0', ' ').replace(Regex(""), " ").trim().trim(*charArrayOf())

    /** the label of a match line, cleaned, or null if it has none. */
    fun label(raw: String): String? = LABEL.find(clean(raw))?.groupValues?.get(1)?.let(::clean)

    /**
     * split a match line into its two names, or the whole line and null if it won't split.
     * Team sports may also split on the plain separator.
     */
    fun teams(raw: String, teamSport: Boolean): Pair<String, String?> {
        val cleaned = clean(raw)
        val line = (if ("" in cleaned) cleaned.substringAfter("").trim() else cleaned).replace(LABEL, "")
        Regex("", RegexOption.IGNORE_CASE).split(line).let { p ->
            if (p.size == 2 && p.all(String::isNotBlank)) return p[0].trim() to p[1].trim()
        }
        if (teamSport) line.split("").let { w ->
            if (w.size == 2 && w.all(String::isNotBlank)) return w[0].trim() to w[1].trim()
        }
        return line to null
    }
}
