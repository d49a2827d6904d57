/*
 * Keeps each Xtream account's live stream format, either "ts" or "m3u8", in one preferences file,
 * and uses a second file to flag accounts whose choice was made explicitly or migrated. resolve()
 * returns a stored choice, or probes the server's capabilities at most once per key for this
 * instance and saves an automatically declared format. get() is the fallback, returning the stored
 * value or "ts". choose() saves only explicit choices the server declares. Keys are SHA-256 hex
 * digests of a length-prefixed account identity.
 */
package app.lordalix

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Collections

/** Stores each Xtream account's Live format choice. */
class LiveFormatPreferences(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val defaults =
        context.getSharedPreferences(DEFAULTS, Context.MODE_PRIVATE)
    /**
     * This holds keys that were already probed, including failed probes. It is a synchronized set
     * because resolve() may run on several threads.
     */
    private val inspected = Collections.synchronizedSet(mutableSetOf<String>())

    fun resolve(
        source: Source,
        readCapabilities: () -> XtreamOutputPolicy.Capabilities
    ): String {
        val key = key(source)
        val stored = preferences.getString(key, null)
            ?.takeIf { it == "ts" || it == "m3u8" }
        // A stored "m3u8" without the flag in the defaults file may still be switched to "ts" if
        // the server declares ts.
        val migrateLegacy =
            stored == "m3u8" && !defaults.getBoolean(key, false)
        if (stored != null && !migrateLegacy) return stored
        // A key that was already inspected is never probed again; it falls back to the stored
        // value or "ts".
        if (key in inspected) return get(source)
        val capabilities = try {
            readCapabilities()
        } catch (e: Exception) {
            // An interrupt is restored and rethrown. Any other failure marks the key as inspected
            // so the failing probe is not repeated.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
                throw e
            }
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            inspected.add(key)
            return get(source)
        }
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        // When the server declares "ts", it is passed in as the preferred format.
        val selection = XtreamOutputPolicy.select(
            capabilities,
            preferred = if ("ts" in capabilities.supported) "ts" else null
        )
        // The stored value is read again under the lock, because another call may have written it
        // while capabilities were being read.
        synchronized(this) {
            val current = preferences.getString(key, null)
                ?.takeIf {
                    it == "ts" || it == "m3u8"
                }
            // With nothing stored, only an AUTO_DECLARED or PREFERRED_DECLARED selection is saved;
            // any other outcome returns "ts" through get() without writing anything.
            if (current == null) {
                inspected.add(key)
                val selected = selection.format
                if (
                    selected != null && selection.reason in setOf(
                        XtreamOutputPolicy.Reason.AUTO_DECLARED,
                        XtreamOutputPolicy.Reason.PREFERRED_DECLARED
                    )
                ) {
                    // commit() writes synchronously, and check() throws IllegalStateException with
                    // this message if the write fails.
                    check(preferences.edit().putString(key, selected).commit()) {
                        "Live format could not be saved. Please try again."
                    }
                    return selected
                }
                return get(source)
            }
            // Migration is re-checked under the lock so that a concurrent explicit choice, which
            // sets the flag, is not overwritten.
            if (
                migrateLegacy && current == "m3u8" &&
                !defaults.getBoolean(key, false) &&
                "ts" in capabilities.supported
            ) {
                check(preferences.edit().putString(key, "ts").commit()) {
                    "Live format could not be saved. Please try again."
                }
                check(defaults.edit().putBoolean(key, true).commit()) {
                    "Live default could not be saved. Please try again."
                }
                inspected.add(key)
                return "ts"
            }
            inspected.add(key)
            return current
        }
    }

    /**
     * Any value other than the two formats, including null, reads as "ts".
     */
    fun get(source: Source): String {
        val stored = preferences.getString(key(source), null)
        return if (
            stored == "ts" ||
            stored == "m3u8"
        ) stored else "ts"
    }

    @Synchronized
    fun choose(
        source: Source,
        capabilities: XtreamOutputPolicy.Capabilities,
        format: String
    ): XtreamOutputPolicy.Selection {
        val key = key(source)
        val selection = XtreamOutputPolicy.select(
            capabilities,
            explicitChoice = format
        )
        // An explicit choice the server does not declare is neither saved nor returned; it is
        // reported as UNKNOWN_CAPABILITIES with a null format.
        if (
            selection.reason == XtreamOutputPolicy.Reason.EXPLICIT_UNVERIFIED
        ) {
            return XtreamOutputPolicy.Selection(
                format = null,
                reason = XtreamOutputPolicy.Reason.UNKNOWN_CAPABILITIES
            )
        }
        // Setting the flag in the defaults file stops resolve() from later migrating this explicit
        // choice.
        if (
            selection.reason == XtreamOutputPolicy.Reason.EXPLICIT_DECLARED &&
            selection.format in setOf(
                "ts",
                "m3u8"
            )
        ) {
            check(preferences.edit().putString(key, selection.format).commit()) {
                "Live format could not be saved. Please try again."
            }
            check(defaults.edit().putBoolean(key, true).commit()) {
                "Live default could not be saved. Please try again."
            }
        }
        return selection
    }

    private fun key(source: Source): String {
        require(source.type == "xtream") {
            "Live format selection requires an Xtream source."
        }
        // Length prefixes keep the fields apart: a server "ab" with username "c" gives "2:ab1:c",
        // which differs from server "a" with username "bc".
        val identity = listOf(
            source.type,
            source.server,
            source.username,
            source.id
        ).joinToString("") { "${it.length}:$it" }
        // The digest is written as 64 lowercase hex characters, so no raw account details appear
        // in the key.
        return MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PREFERENCES = "live_format_preferences"
        const val DEFAULTS = "live_format_defaults_v2"
    }
}
