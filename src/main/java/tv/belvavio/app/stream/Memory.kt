package tv.belvavio.app.stream

import android.app.ActivityManager
import android.content.Context

/** Latches a "low-memory" device once, at startup, so the rest of the app can branch on it
 * without re-querying the system: true when the OS reports a low-RAM device or total RAM is
 * below ~1.5 GB. */
object Memory {
    /**
     * Volatile so a value set by init on one thread is seen on others. It reads false until init
     * runs.
     */
    @Volatile var low: Boolean = false
        private set

    fun init(context: Context) {
        // Without the service, low stays false.
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // The threshold is in bytes: 1.5 × 10⁹.
        low = am.isLowRamDevice || mi.totalMem < 1_500_000_000L
    }
}
