/*
 * Picks the wait before retrying a failed media load. HTTP 4xx responses other than 408 and 429
 * are never retried, and loads the default policy refuses stay refused. Every other load waits
 * LiveRecoveryPolicy.retryDelay.
 */
package app.lordalix

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class FastLiveLoadPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception = info.exception
        val httpError = exception as? HttpDataSource.InvalidResponseCodeException
        // Client errors other than timeout and rate limiting are not worth retrying.
        if (httpError != null &&
            httpError.responseCode in 400..499 &&
            httpError.responseCode !in setOf(408, 429)
        ) return C.TIME_UNSET
        val vendorDelay = super.getRetryDelayMsFor(info)
        if (vendorDelay == C.TIME_UNSET) return vendorDelay
        // errorCount includes the current failure, so the first retry asks for index 0.
        return LiveRecoveryPolicy.retryDelay(info.errorCount - 1)
    }
}
