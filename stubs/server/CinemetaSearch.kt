/*
 * Stand-in for Cinemeta's search (not part of the app): /catalog/<kind>/top/search=<query>.json answers
 * the titles of that kind's sample catalogues (sites/v3-cinemeta.strem.io/catalog/<kind>/) whose name
 * contains the query, ignoring case. Other paths fall through to the static documents.
 */
package stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CinemetaSearch {
    fun handle(r: Req): Res? {
        val m = Regex("/catalog/(movie|series)/top/search=(.+)\\.json").matchEntire(r.path) ?: return null
        val q = m.groupValues[2].lowercase()
        val found = JSONArray()
        val seen = HashSet<String>()
        File(StandIn.stubs, "sites/${r.host}/catalog/${m.groupValues[1]}").listFiles().orEmpty().sorted().forEach { f ->
            val metas = JSONObject(f.readText()).getJSONArray("metas")
            for (i in 0 until metas.length()) metas.getJSONObject(i).takeIf {
                q in it.getString("name").lowercase() && seen.add(it.getString(""))
            }?.let(found::put)
        }
        return Res(200, JSONObject().put("metas", found).toString())
    }
}
