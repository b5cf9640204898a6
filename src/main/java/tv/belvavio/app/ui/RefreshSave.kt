package tv.belvavio.app.ui

import android.app.Application

import tv.belvavio.app.data.ScheduleCache
import tv.belvavio.app.model.Game

// Writes freshly fetched games to the schedule cache.
internal class RefreshSave(
    private val model: AppViewModel,
    private val games: List<Game>,
) {
    fun run() {
        // Uses the application context, so the write is tied to no screen.
        ScheduleCache.save(model.getApplication<Application>(), games)
    }
}
