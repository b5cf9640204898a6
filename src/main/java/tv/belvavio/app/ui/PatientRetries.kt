package tv.belvavio.app.ui

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Patient retries, fail-fast on permanent errors: allows at least 8 retries
 * with short, capped backoff for 5xx/429, while 401/403/404/410 are not
 * retried at all.
 */
@OptIn(UnstableApi::class)
internal class PatientRetries : DefaultLoadErrorHandlingPolicy(8) {
    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val ex = info.exception
        val code = (ex as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        if (code != null && code in setOf(429, 500, 502, 503, 504)) {
            // Linear backoff, capped: errorCount 1 gives 500 ms, 2 gives 1000 ms, 6 or more gives
            // 3000 ms.
            return minOf(info.errorCount * 500L, 3_000L)
        }
        if (code != null && code in setOf(401, 403, 404, 410)) {
            // TIME_UNSET means no retry, so the load error is reported at once.
            return C.TIME_UNSET
        }
        // Other failures, including non-HTTP errors, keep the default delay.
        return super.getRetryDelayMsFor(info)
    }
}
