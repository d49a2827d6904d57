/*
 * Builds the Xtream account endpoint address, turns the account JSON into output-format
 * capabilities, and reduces those to usable choices and a readable summary. Callers fetch
 * accountUrl, pass the response to parse, then feed the resulting Capabilities to choices or
 * display, which calls choices itself.
 */
package app.lordalix

import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

internal object ProviderFormats {
    fun accountUrl(source: Source): String {
        require(source.type == "xtream") { "Provider formats require an Xtream source" }
        val base = source.server.trim().trimEnd('/')
        val uri = runCatching { URI(base) }.getOrNull()
        // Only an absolute http or https address with a host and no user info, query or fragment
        // passes, because the player_api query is appended directly to the base.
        require(uri != null && (uri.scheme == "https" || uri.scheme == "http") &&
            !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null &&
            (uri.port == -1 || uri.port in 1..65535)) { "The provider server address is not supported" }
        // URLEncoder turns spaces into "+", so they become %20; a literal "+" is already %2B and
        // is left alone, e.g. "a b+c" gives "a%20b%2Bc".
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        return "$base/player_api.php?username=${enc(source.username)}&password=${enc(source.password)}"
    }

    fun parse(account: JSONObject): XtreamOutputPolicy.Capabilities {
        val formats = account.optJSONObject("user_info")?.optJSONArray("allowed_output_formats")
        // More than 128 declared formats returns a fixed Capabilities value without calling
        // XtreamOutputPolicy.parse.
        if (formats != null && formats.length() > 128) {
            return XtreamOutputPolicy.Capabilities(true, emptyList(), emptyList(), false)
        }
        return XtreamOutputPolicy.parse(account)
    }

    fun choices(capabilities: XtreamOutputPolicy.Capabilities): List<String> =
        if (!capabilities.present || !capabilities.valid) emptyList() else
            capabilities.declared.asSequence().map { it.lowercase(Locale.ROOT) }
                .filter { it == "ts" || it == "m3u8" }.distinct().toList()

    fun display(capabilities: XtreamOutputPolicy.Capabilities): String {
        if (!capabilities.present) {
            return "Provider formats: Unknown\nThe provider did not declare allowed_output_formats. No format support is assumed."
        }
        if (!capabilities.valid) {
            return "Provider formats: Invalid\nThe declaration was malformed or exceeded the supported metadata limit. No format is selected."
        }
        if (capabilities.declared.isEmpty()) {
            return "Provider formats: Empty declaration\nThe provider returned no allowed output formats. No format is selected."
        }
        // Only the first 12 entries are shown; entries failing the identifier pattern are masked,
        // and valid ones longer than 24 characters are cut to 24 plus an ellipsis.
        val labels = capabilities.declared.take(12).map { declared ->
            when {
                !Regex("[a-zA-Z0-9_-]{1,32}").matches(declared) -> "[invalid identifier]"
                declared.length > 24 -> declared.take(24) + "\u2026"
                else -> declared
            }
        }
        val declared = labels.joinToString(", ") +
            if (capabilities.declared.size > 12) " … (more formats omitted)" else ""
        val usable = choices(capabilities)
        return "Provider formats: Declared\n$declared\n\n" +
            (if (usable.isEmpty()) "None of the declared formats are supported by this player."
            else "Supported choices: ${usable.joinToString(", ")}") +
            "\nA declaration does not guarantee playback or account access."
    }
}
