/*
 * Opens playlist and guide sources from a content URI or an HTTP(S) URL and turns them into text,
 * a live-only playlist or a parsed guide index. Every reader goes through open, which follows
 * redirects by hand and returns a stream whose close also disconnects the HTTP connection, while
 * an optional callback learns where the data was really served from. The readers choose a charset
 * from a leading byte order mark, or a decompressor from leading signature bytes, and stop with
 * InterruptedIOException when the calling thread is interrupted.
 */
package app.lordalix

import android.content.Context
import android.net.Uri

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

object MetadataStreams {
    /**
     * Content URIs go through the resolver with no network checks, and anything else must be an
     * HTTP(S) URL. Up to five redirects are followed: the first response is attempt 0, a redirect
     * seen on attempt 5 fails the require, so the sixth response must be final.
     */
    fun open(
        context: Context,
        location: String,
        finalLocation: ((String) -> Unit)? = null
    ): InputStream {
        if (location.startsWith("content://")) {
            finalLocation?.invoke(location)
            return context.contentResolver.openInputStream(Uri.parse(location))
                ?: error("File is unavailable. Select it again.")
        }
        require(StreamFormats.isHttpUrl(location)) {
            "Select a file or enter a valid HTTP/HTTPS URL"
        }
        var url = java.net.URL(location)
        repeat(6) {
            // Checked on every hop, since a redirect may point to another scheme or carry user
            // information.
            require(url.protocol == "https" || url.protocol == "http") {
                "Use an HTTP or HTTPS URL"
            }
            require(url.userInfo == null) {
                "Embedded URL user information is not supported"
            }
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // Redirects are followed manually so each hop gets the scheme, user-info and
                // downgrade checks, and identity encoding asks the server not to compress the
                // body.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept-Encoding", "identity")
                val code = connection.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    require(it < 5) { "Too many redirects" }
                    val next = connection.getHeaderField("Location")
                        ?: error("Redirect has no destination")
                    // Resolved against the current URL, so a relative Location such as /list.m3u
                    // keeps the host; an http URL may redirect to https, but https to http is
                    // refused.
                    val nextUrl = java.net.URL(url, next)
                    require(url.protocol != "https" || nextUrl.protocol == "https") {
                        "HTTPS redirect downgrade is not allowed"
                    }
                    connection.disconnect()
                    url = nextUrl
                    return@repeat
                }
                if (code !in 200..299) error("Request failed (HTTP $code)")
                finalLocation?.invoke(url.toString())
                // On success the connection stays open, and the wrapper disconnects it when the
                // caller closes the stream, even if closing the stream throws.
                val disconnectConnection = connection
                return connection.inputStream.let { stream ->
                    object : java.io.FilterInputStream(stream) {
                        override fun close() {
                            try { super.close() } finally { disconnectConnection.disconnect() }
                        }
                    }
                }
            } catch (failure: Exception) {
                // Any failure, including the require checks above, releases the connection before
                // rethrowing.
                connection.disconnect()
                throw failure
            }
        }
        error("Too many redirects")
    }

    /**
     * The size check runs before each write, so with 15,999,000 bytes held a further 8,192-byte
     * read is rejected rather than stored. Leaving the loop without reaching end of stream means
     * the thread was interrupted.
     */
    fun text(context: Context, location: String, finalLocation: ((String) -> Unit)? = null): String =
        open(context, location, finalLocation).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var finished = false
            while (!Thread.currentThread().isInterrupted) {
                val read = input.read(buffer)
                if (read < 0) {
                    finished = true
                    break
                }
                require(output.size() + read <= 16_000_000) { "Playlist is too large" }
                output.write(buffer, 0, read)
            }
            if (!finished) throw InterruptedIOException("Read cancelled")
            val bytes = output.toByteArray()
            // Decoding with an explicit charset keeps a leading byte order mark as U+FEFF, which
            // is why it is removed from the result.
            when {
                bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
                    String(bytes, Charsets.UTF_16LE)
                bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
                    String(bytes, Charsets.UTF_16BE)
                else -> String(bytes, Charsets.UTF_8)
            }.removePrefix("\ufeff")
        }

    /**
     * The callback records the final URL after redirects, so the document keeps where the text was
     * actually served from, and use closes the stream once filtering ends.
     */
    fun playlist(context: Context, location: String): PlaylistDocument {
        var sourceUrl = location
        val source = open(context, location) { sourceUrl = it }.use { input ->
            liveOnly(input)
        }
        return PlaylistDocument(source, sourceUrl)
    }

    /** Removes movie/series VOD items while preserving the EXTM3U header and all live entries. */
    fun liveOnly(input: InputStream, limit: Int = 16_000_000): String {
        val source = BufferedInputStream(input)
        // Peeks at up to three bytes and rewinds so the reader still sees them; a single read may
        // return fewer, which falls back to UTF-8.
        source.mark(4)
        val bom = ByteArray(3)
        val bomLength = source.read(bom)
        source.reset()
        val encoding = when {
            bomLength >= 2 && bom[0] == 0xFF.toByte() && bom[1] == 0xFE.toByte() -> Charsets.UTF_16LE
            bomLength >= 2 && bom[0] == 0xFE.toByte() && bom[1] == 0xFF.toByte() -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }
        val reader = source.reader(encoding).buffered()
        val output = StringBuilder()
        // Holds comment and blank lines waiting for the next URL line, which decides whether they
        // are kept with it or dropped with it.
        val metadata = StringBuilder()
        while (!Thread.currentThread().isInterrupted) {
            // At end of input, trailing metadata with no URL after it is still kept.
            val line = reader.readLine() ?: return output.append(metadata).toString()
            val clean = line.removePrefix("\ufeff")
            val entry = clean.trim()
            if (entry.startsWith("#") || entry.isEmpty()) {
                // Only an #EXTM3U line seen before anything else goes straight to output; a later
                // one is treated as ordinary pending metadata.
                val target = if (entry.startsWith("#EXTM3U", true) &&
                    output.isEmpty() && metadata.isEmpty()
                ) output else metadata
                target.append(clean).append('\n')
                continue
            }
            val path = runCatching { java.net.URI(entry).path }.getOrNull().orEmpty().lowercase()
            // Movie and series entries are dropped together with their pending metadata lines.
            if ("/movie/" in path || "/series/" in path) {
                metadata.setLength(0)
                continue
            }
            output.append(metadata).append(clean).append('\n')
            metadata.setLength(0)
            // The limit counts characters of kept text and is checked after each kept entry.
            require(output.length <= limit) { "Playlist is too large" }
        }
        throw InterruptedIOException("Read cancelled")
    }

    fun guide(context: Context, location: String): XmltvGuide.Index {
        // Wrapped in a BufferedInputStream when needed so that mark and reset work for the
        // signature peek.
        val stream = open(context, location).let {
            if (it is BufferedInputStream) it else BufferedInputStream(it)
        }
        return stream.use { raw ->
            raw.mark(6)
            val signature = ByteArray(6)
            var read = 0
            // Loops because one read may return fewer than six bytes; a shorter stream leaves read
            // below six, which disables the checks needing more bytes.
            while (read < signature.size) {
                val count = raw.read(signature, read, signature.size - read)
                if (count < 0) break
                read += count
            }
            raw.reset()
            // gzip and xz are recognised by their magic bytes, and anything else is passed on as
            // it is. The xz limit of 64 * 1024 is in KiB for that library, capping decoder memory
            // at 64 MiB.
            val source = when {
                read >= 2 && signature[0] == 0x1F.toByte() &&
                    signature[1] == 0x8B.toByte() -> GZIPInputStream(raw)
                read >= 6 && signature.contentEquals(
                    byteArrayOf(0xFD.toByte(), '7'.code.toByte(), 'z'.code.toByte(),
                        'X'.code.toByte(), 'Z'.code.toByte(), 0)
                ) -> org.tukaani.xz.XZInputStream(raw, 64 * 1024)
                else -> raw
            }
            // The current time in Unix seconds is passed along with the stream.
            source.use { XmltvGuide.parse(it, System.currentTimeMillis() / 1000) }
        }
    }
}
