package tv.belvavio.app.net

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

/** The app's hosts reach the stand-in server over TLS through surefire's hosts file and trust store alone. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    @Test
    fun twoHostsAnswerOverHttps() {
        StandIn.start()
        val client = OkHttpClient()
        fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.string() }
        val (code, list) = get("https://access-list.example/access.json?t=1")
        assertEquals(200, code)
        assertTrue(list.contains("\"devices\": []"))
        assertTrue(get("https://site.example/config.json${System.currentTimeMillis() / 60000}").second.contains("\"moves\""))
    }
}
