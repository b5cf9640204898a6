/*
 * Stand-in for the Knaben search API (not part of the app): POST api.knaben.org/v1 answers the
 * sample hits (sites/api.knaben.org/hits.json, "{year}" read as this year) whose title, lowercased
 * with dots as spaces, contains every word of the query, then applies "from" and "size".
 */
package stubs

import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object KnabenApi {
    fun handle(r: Req): Res? {
        if (r.method != "POST" || r.path != "/v1") return null
        val q = JSONObject(r.text)
        val words = q.optString("query").lowercase().split(' ').filter { it.isNotEmpty() }
        val all = JSONObject(File(StandIn.stubs, "sites/api.knaben.org/hits.json").readText()
            .replace("{year}", "${LocalDate.now().year}")).getJSONArray("hits")
        val hits = (0 until all.length()).map(all::getJSONObject).filter { h ->
            val t = h.getString("title").lowercase().replace('.', ' ')
            words.all { it in t }
        }.drop(q.optInt("from")).take(q.optInt("size", 300))
        return Res(200, JSONObject().put("hits", JSONArray(hits)).toString())
    }
}
