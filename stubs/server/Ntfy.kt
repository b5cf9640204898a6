/*
 * Stand-in server (not part of the app): the ntfy report endpoint. POST /<topic> publishes a message
 * (its Title and Tags headers kept); GET /<topic>/json?poll=1 lists the topic's messages, one JSON per
 * line, as ntfy does. The app's topic may be empty: then the paths are / and /json.
 */
package stubs

import org.json.JSONObject

object Ntfy {
    private val topics = HashMap<String, MutableList<JSONObject>>()

    fun handle(r: Req): Res? = synchronized(topics) {
        if (r.method == "POST" || r.method == "PUT") {
            val m = JSONObject().put("id", "m${System.nanoTime()}").put("time", System.currentTimeMillis() / 1000)
                .put("event", "message").put("topic", r.path.trim('/')).put("message", r.text)
                .put("title", r.headers["title"].orEmpty()).put("tags", r.headers["tags"].orEmpty())
            topics.getOrPut(r.path.trim('/')) { mutableListOf() }.add(m)
            System.setProperty("stubs.ntfy.last", "${r.path}\n${r.text}")  // the last one, for tests across class loaders
            Res(200, m.toString())
        } else if (r.path.endsWith("json")) {
            Res(200, topics[r.path.removeSuffix("json").trim('/')].orEmpty().joinToString("") { "$it\n" }, "application/x-ndjson")
        } else null
    }
}
