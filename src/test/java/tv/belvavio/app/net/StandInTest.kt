package tv.belvavio.app.net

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
        assertTrue(Http.textBlocking("https://access-list.example/access.json?t=1").contains("\"devices\": []"))
        assertTrue(Http.textBlocking("https://v3-cinemeta.strem.io/catalog/movie/top/search=harbour.json").contains("Quiet Harbour"))
    }
}
