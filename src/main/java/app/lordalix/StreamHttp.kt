/*
 * Builds Media3 data sources with timeouts chosen for live or on-demand playback, and turns
 * playback exceptions into short user-facing messages. mediaSourceFactory wraps the HTTP factory
 * from factory(live) in a DefaultDataSource.Factory, which also serves non-HTTP URIs. cause walks
 * an exception's cause chain and returns the first message it can match.
 */
package app.lordalix

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Media3 HTTP data sources and readable descriptions of playback network errors. */
object StreamHttp {
    /**
     * Each call builds a new factory. A live stream gets 2.5 s to connect and 15 s to read, and
     * other content gets 8 s and 20 s.
     */
    fun factory(live: Boolean): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            // Follow redirects between http and https.
            .setAllowCrossProtocolRedirects(true)
            // Live streams use shorter connect and read timeouts.
            .setConnectTimeoutMs(if (live) 2_500 else 8_000)
            .setReadTimeoutMs(if (live) 15_000 else 20_000)

    fun mediaSourceFactory(
        context: Context,
        live: Boolean,
    ): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context, factory(live)),
        )

    /** Describes the first recognized failure among [error] and up to five of its causes, or null. */
    fun cause(error: Throwable?): String? {
        var cursor = error
        // This checks at most six throwables, the error and five nested causes. It returns null
        // early if the chain ends sooner.
        repeat(6) {
            val current = cursor ?: return null
            val text = current.message.orEmpty()
            // The message checks run before the type checks on each throwable, so a matching
            // message wins over that throwable's class.
            if (text.contains("cross-protocol redirect", ignoreCase = true)) {
                return "Provider redirected the stream between http and https"
            }
            if (text.contains("protocol: rtmp", ignoreCase = true) ||
                text.contains("RTMP extension", ignoreCase = true)
            ) {
                return "RTMP streams are not supported; ask the provider for an HTTP/HLS link"
            }
            if (text.contains("Unsupported protocol redirect", ignoreCase = true)) {
                return "Provider redirected the stream to an unsupported address"
            }
            if (text.contains("Too many redirects", ignoreCase = true)) {
                return "Too many redirects from the provider"
            }
            // ConnectException is a subclass of SocketException, so it must be tested first or a
            // refused connection would read as a reset.
            when (current) {
                is UnknownHostException -> return "Server name could not be found (DNS)"
                is SocketTimeoutException -> return "Server did not answer in time"
                is ConnectException -> return "Server refused the connection"
                is SSLException -> return "Secure connection (TLS) failed"
                is EOFException -> return "Server closed the connection"
                is SocketException -> return "Connection was reset"
            }
            // If nothing matches at this level, the next cause is examined.
            cursor = current.cause
        }
        return null
    }
}
