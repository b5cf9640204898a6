package tv.belvavio.app.ui

import android.app.Application

import tv.belvavio.app.data.ScheduleCache
import tv.belvavio.app.model.Game

/** Loads the saved schedule from the cache. */
internal class SavedScheduleLoader(private val app: Application) {
    /**
     * Returns whatever the cache holds; the Application reference outlives any single screen.
     */
    suspend fun load(): List<Game> = ScheduleCache.load(app)
}
