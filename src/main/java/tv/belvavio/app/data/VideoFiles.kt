package tv.belvavio.app.data

/**
 * Picks which file of a torrent to play: an exact filename first, then the preferred file id
 * (only when it also matches the requested season/episode), then the largest video that looks
 * like the requested episode, or the largest video when no episode is requested.
 */
object VideoFiles {
    /**
     * id is what step 2 compares against preferredId, and bytes decides the largest-file fallback.
     */
    data class File(val id: Int, val path: String, val bytes: Long)

    private val VIDEO = listOf(".mkv", ".mp4", ".m4v", ".avi", ".mov", ".webm", ".ts", ".m2ts")

    /**
     * Lowercased first, so "Movie.MKV" counts as video. Only the ending is checked.
     */
    fun isVideo(path: String) = VIDEO.any { path.lowercase().endsWith(it) }

    fun pick(
        files: List<File>,
        filename: String?,
        preferredId: Int?,
        season: Int?,
        episode: Int?,
    ): File? {
        val videos = files.filter { isVideo(it.path) }
        val se = if (season != null && episode != null) {
            // For season 1, episode 2 this matches "S01E02", "s1.e2" and "1x02". The (?!\d) keeps
            // it from also matching "S01E20".
            Regex("(?i)s0?$season[ ._-]?e0?$episode(?!\\d)|\\b${season}x0?$episode(?!\\d)")
        } else null
        // With no season and episode requested, every file passes.
        fun matchesEpisode(f: File) = se == null || se.containsMatchIn(f.path)

        // 1. an exact filename (most precise)
        if (filename != null) videos.firstOrNull { it.path.endsWith(filename) }?.let { return it }
        // 2. the preferred file id, but never a file that obviously isn't this episode
        if (preferredId != null) {
            // If the id is missing or isn't a video, this falls through to step 3 instead of
            // failing.
            videos.firstOrNull { it.id == preferredId }?.takeIf(::matchesEpisode)?.let { return it }
        }
        // 3. a video that looks like the requested episode, else the largest video
        return if (se != null) videos.filter { se.containsMatchIn(it.path) }.maxByOrNull { it.bytes }
        else videos.maxByOrNull { it.bytes }
    }
}
