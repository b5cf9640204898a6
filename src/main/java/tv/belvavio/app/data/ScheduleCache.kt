package tv.belvavio.app.data

import android.content.Context
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.belvavio.app.model.Game
import tv.belvavio.app.model.Source
import tv.belvavio.app.model.SourceRef
import tv.belvavio.app.model.Sport

/** The last fetched schedule, kept in the app's files so Home has games before the sources answer. */
object ScheduleCache {
    private fun file(context: Context) = File(context.filesDir, "schedule.json")

    /** The saved games; empty when nothing was saved or the copy can't be read. */
    suspend fun load(context: Context): List<Game> = withContext(Dispatchers.IO) {
        runCatching {
            val a = JSONArray(file(context).readText())
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val refs = o.getJSONArray("refs")
                Game(o.getString("id"), Sport.valueOf(o.getString("sport")), o.getString("home"),
                    o.optString("away").ifEmpty { null }, o.getString("competition"),
                    Instant.ofEpochMilli(o.getLong("start")), Instant.ofEpochMilli(o.getLong("end")),
                    (0 until refs.length()).map { refs.getJSONObject(it).let { r -> SourceRef(Source.valueOf(r.getString("source")), r.getString("url")) } })
            }
        }.getOrDefault(emptyList())
    }

    /** Saves [games] in place of the previous copy. */
    fun save(context: Context, games: List<Game>) {
        val a = JSONArray()
        for (g in games) a.put(JSONObject().put("id", g.id).put("sport", g.sport.name).put("home", g.home)
            .put("away", g.away ?: "").put("competition", g.competition)
            .put("start", g.start.toEpochMilli()).put("end", g.end.toEpochMilli())
            .put("refs", JSONArray(g.refs.map { JSONObject().put("source", it.source.name).put("url", it.url) })))
        file(context).writeText(a.toString())
    }
}
