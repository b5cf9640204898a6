package tv.belvavio.app.data

import java.time.Duration
import java.time.Instant

/** Debrid account status: subscription health and the date it lapses. */
data class DebridAccount(
    val username: String,
    val premium: Boolean,
    val expiration: Instant?,
    val checkedAt: Long,
) {
    /**
     * Null without an expiration; toDays truncates, so 36 hours left gives 1, and after expiry the
     * result is negative.
     */
    fun daysLeft(now: Instant = Instant.now()): Long? {
        val end = expiration ?: return null
        return Duration.between(now, end).toDays()
    }
}
