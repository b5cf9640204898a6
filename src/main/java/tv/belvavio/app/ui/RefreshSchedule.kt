package tv.belvavio.app.ui

import java.time.Instant

import tv.belvavio.app.data.Repository
import tv.belvavio.app.model.Game

// Fetches the schedule as of now.
internal class RefreshSchedule {
    /**
     * The time is read on each call, not at construction.
     */
    suspend fun run(): List<Game> = Repository.schedule(Instant.now())
}
