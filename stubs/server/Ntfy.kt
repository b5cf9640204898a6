/*
 * Stand-in for ntfy.sh (not part of the app): takes a POSTed message, as the app's failure report
 * sends it, and keeps the last one in the system property stubs.ntfy.last (read by tests across
 * Robolectric's class loaders).
 */
package stubs

val ntfy: Handler = { r ->
    if (r.method == "POST") { System.setProperty("stubs.ntfy.last", "${r.path}\n${r.text}"); Res(200, "{}") } else null
}
