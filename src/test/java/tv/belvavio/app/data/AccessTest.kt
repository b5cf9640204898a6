package tv.belvavio.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn
import tv.belvavio.app.net.RemoteConfig

/** The access check against the stand-in list, which never lists this device. */
@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theListRefusesAndAListOutOfReachIsSaidSo() = runBlocking {
        StandIn.start()
        val access = Access(ctx)
        assertEquals(Access.Result.NOT_LISTED, access.check("ABCD-EFGH"))
        // The list's URL (this 30 s slot's) moved to a host that does not resolve.
        if (System.currentTimeMillis() % 30_000 > 28_000) Thread.sleep(2_500)
        val url = "https://access-list.example/access.json?t=${System.currentTimeMillis() / 30_000}"
        ctx.getSharedPreferences("gs_config", 0).edit()
            .putString("json", """{"moves":{"$url":"https://nowhere.invalid/"}}""").commit()
        RemoteConfig.init(ctx)
        try {
            assertEquals(Access.Result.UNREACHABLE, access.check())
        } finally {
            RemoteConfig.refresh(force = true)
        }
    }

    @Test
    fun codesAreNormalizedBeforeHashing() {
        assertEquals(Access.hash("abcd-efgh", "5f3c", 10), Access.hash("ABCDEFGH", "5f3c", 10))
        assertNotEquals(Access.hash("ABCDEFGH", "5f3c", 10), Access.hash("ABCDEFGJ", "5f3c", 10))
        assertEquals(64, Access.hash("ABCDEFGH", "5f3c", 10).length)
        assertNull(Access.hashOrNull("--", "5f3c", 10))
    }
}
