package tv.belvavio.app.stream

/** Stream URL, the headers the player must send, and an optional playlist transform. */
data class Resolved(
    val url: String,
    val headers: Map<String, String>,
    val playlist: ((String) -> String)? = null,
)
