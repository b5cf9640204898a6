package tv.belvavio.app.ui

import tv.belvavio.app.data.Cinemeta

/**
 * Loads one movie-and-show row and adds it to the model's rows.
 */
internal class MovieRowLoader(private val row: Cinemeta.Row, private val model: AppViewModel) {
    suspend fun load() {
        try {
            val list = Cinemeta.row(row)
            model.movieRows = model.movieRows + (row to list)
        } catch (e: Exception) {
            // This is zeroed on any failure, even when other rows already loaded.
            model.movieRowsAt = 0L
            // The message is set only when no row has loaded.
            if (model.movieRows.isEmpty()) model.movieRowsError = "Couldn't load movies and shows (${e.message}). Check the internet connection."
        }
    }
}
