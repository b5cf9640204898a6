package tv.belvavio.app.ui

import tv.belvavio.app.data.Twitch

// Loads a Twitch category's streams; on failure the error is set on the category screen.
suspend fun loadTwitchCategory(category: Screen.TwitchCategory) {
    try {
        val streams = Twitch.category(category.category.name)
        category.streams = streams
    } catch (e: Exception) {
        // On failure, streams keeps its earlier value and only error is set.
        category.error = "Couldn't load ${category.category.title} (${e.message})."
    }
}
