/*
 * Turns the user_info of a provider account response into a State, classifies it as expired or
 * blocked, and renders it as a status Line or a user-facing Problem. Both line and problem test
 * expiry before blocking, so an account that is both expired and banned reads as expired.
 * xtreamFromM3u separately rebuilds a get.php link that carries username and password as an xtream
 * Source.
 */
package app.lordalix

import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PlaylistAccounts {
    data class State(val status: String, val expiresAt: Long?, val checkedAt: Long) {
        fun json(): JSONObject = JSONObject()
            .put("status", status)
            .put("expiresAt", expiresAt ?: JSONObject.NULL)
            .put("checkedAt", checkedAt)

        companion object {
            fun from(j: JSONObject) = State(
                j.optString("status"),
                if (j.isNull("expiresAt")) null else j.optLong("expiresAt"),
                j.optLong("checkedAt")
            )
        }
    }

    data class Line(val main: String, val extra: String, val bad: Boolean) {
        override fun toString() = "Line(main=$main, extra=$extra, bad=$bad)"
    }

    data class Problem(val title: String, val text: String)

    fun parse(account: JSONObject, now: Long): State? {
        val userInfo = account.optJSONObject("user_info") ?: return null
        val raw = userInfo.optString("status").trim()
        val status = when {
            // The literal text "null" counts as empty. Then an auth of 0 marks the account
            // Disabled, while a missing auth defaults to 1 and gives Active.
            raw.isNotEmpty() && raw != "null" -> raw
            userInfo.optInt("auth", 1) == 0 -> "Disabled"
            else -> "Active"
        }
        /**
         * exp_date may arrive as a number or a numeric string. Anything unparsable, zero or
         * negative becomes null, meaning no expiry.
         */
        val exp = when (val v = userInfo.opt("exp_date")) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }?.takeIf { it > 0 }
        return State(status, exp, now)
    }

    /**
     * A null state is never expired. Otherwise expiry holds on an Expired status in any case, or
     * on an expiry at or before now, e.g. expiresAt 1000 with now 1000.
     */
    fun expired(state: State?, now: Long) = state?.let {
        it.status.equals("Expired", true) || (it.expiresAt != null && it.expiresAt <= now)
    } == true

    fun blocked(state: State?) = state?.status?.lowercase(Locale.ROOT) in setOf("banned", "disabled")

    /**
     * Input is epoch seconds, scaled to milliseconds for Date, and the day is taken in the
     * device's default time zone.
     */
    fun date(epochSeconds: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT)
        .apply { timeZone = TimeZone.getDefault() }
        .format(Date(epochSeconds * 1000))

    fun line(state: State?, now: Long): Line? {
        state ?: return null
        val exp = state.expiresAt
        return when {
            expired(state, now) -> Line(exp?.let { "Expired ${date(it)}" } ?: "Expired", "", true)
            blocked(state) -> Line("Account ${state.status.lowercase(Locale.ROOT)}", "", true)
            exp == null -> Line("No expiry date", "", false)
            else -> {
                // Whole days come from floor division: 90000 seconds left gives 1 and "1 day
                // left", while 86399 gives "0 days left".
                val days = ((exp - now) / 86400).coerceAtLeast(0)
                Line("Expires ${date(exp)}", if (days == 1L) "1 day left" else "$days days left", false)
            }
        }
    }

    /**
     * Picks one message in priority order: expired, blocked, a 4xx code in the message, a 5xx
     * code, the network flag, then generic text.
     */
    fun problem(name: String, message: String?, network: Boolean, state: State?, now: Long): Problem {
        val exp = state?.expiresAt
        return when {
            expired(state, now) -> Problem(
                "$name is not working",
                (exp?.let { "Subscription expired on ${date(it)}." } ?: "The subscription has expired.") +
                    " Renew it with your provider or choose another playlist."
            )
            // state!! holds here because blocked returns false for a null state.
            blocked(state) -> Problem("$name is not working", "The account is ${state!!.status.lowercase(Locale.ROOT)}. Contact your provider or choose another playlist.")
            // Matches the first "HTTP " followed by three digits. "HTTP 403 Forbidden" lands here,
            // while "HTTP 503" falls through to the next branch.
            message?.let { Regex("HTTP (\\d{3})").find(it) }?.groupValues?.get(1)?.toIntOrNull()
                ?.takeIf { it in 400..499 } != null -> {
                val code = Regex("HTTP (\\d{3})").find(message)!!.groupValues[1]
                Problem("$name could not be loaded", "The server refused the request (HTTP $code). The account may be blocked, expired or used on too many devices. Check the playlist or contact your provider.")
            }
            message?.let { Regex("HTTP (\\d{3})").find(it) }?.groupValues?.get(1)?.toIntOrNull()
                ?.let { it >= 500 } == true -> {
                val code = Regex("HTTP (\\d{3})").find(message)!!.groupValues[1]
                Problem("$name could not be loaded", "The server has a problem (HTTP $code). Try again later or choose another playlist.")
            }
            network -> Problem("$name could not be loaded", "The server could not be reached. Check the internet connection and the server address.")
            else -> Problem(
                "$name could not be loaded",
                (message?.takeIf { it.isNotBlank() && !it.contains("http", true) && !it.contains("password", true) }
                    ?.let { "$it. " } ?: "") + "Check the playlist or choose another one."
            )
        }
    }

    /**
     * Any parse failure, such as a malformed URI or bad percent-encoding, yields null rather than
     * throwing.
     */
    fun xtreamFromM3u(link: String, name: String): Source? = try {
        val uri = URI(link.trim())
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https") ||
            uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
            !(uri.rawPath ?: "").lowercase(Locale.ROOT).endsWith("/get.php")
        ) null
        else {
            // Keys are decoded and lowercased, while values are only decoded. Parameters without a
            // key are skipped, and a repeated key keeps its last value.
            val query = (uri.rawQuery ?: return null).split('&').mapNotNull {
                val key = it.substringBefore('=', "")
                if (key.isEmpty()) null else URLDecoder.decode(key, "UTF-8").lowercase(Locale.ROOT) to
                    URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }.toMap()
            val user = query["username"]?.takeIf { it.isNotBlank() } ?: return null
            val pass = query["password"]?.takeIf { it.isNotBlank() } ?: return null
            // Server base path: the raw path without its last 8 characters
            val prefix = (uri.rawPath ?: "").dropLast(8).trimEnd('/')
            val origin = "$scheme://${uri.host}${if (uri.port == -1) "" else ":${uri.port}"}$prefix"
            Source(name, "xtream", origin, user, pass)
        }
    } catch (_: Throwable) {
        null
    }
}
