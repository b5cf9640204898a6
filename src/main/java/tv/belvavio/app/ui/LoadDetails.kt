package tv.belvavio.app.ui

import tv.belvavio.app.data.Cinemeta

/** Fetch Cinemeta's details for a [Screen.Title], then default its season selection to the first season above zero, or else the first one. */
internal suspend fun loadDetails(screen: Screen.Title) {
    try {
        val fetched = Cinemeta.details(screen.title.id, screen.title.kind)
        screen.details = fetched
        // A season already chosen is kept; seasons [0, 1, 2] give 1, and [0] alone gives 0.
        if (screen.season == null) {
            screen.season = fetched.seasons.firstOrNull { it > 0 } ?: fetched.seasons.firstOrNull()
        }
    } catch (e: Exception) {
        screen.error = "Couldn't load the details (${e.message})."
    }
}
