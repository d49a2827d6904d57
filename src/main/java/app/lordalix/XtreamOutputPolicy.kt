/*
 * Picks the stream output format to request for an Xtream account. parse() turns the account's
 * allowed_output_formats into Capabilities, and select() checks an explicit or preferred choice
 * against them. It returns at most ts or m3u8, or a null format, with a Reason either way.
 */
package app.lordalix

import org.json.JSONArray
import org.json.JSONObject

object XtreamOutputPolicy {
    enum class Reason {
        AUTO_DECLARED,
        PREFERRED_DECLARED,
        EXPLICIT_DECLARED,
        EXPLICIT_UNVERIFIED,
        UNKNOWN_CAPABILITIES,
        INVALID_METADATA,
        NO_SUPPORTED_FORMAT,
        NOT_DECLARED,
        UNSUPPORTED_REQUEST
    }

    /**
     * present is false when user_info or the key is missing; valid is false when the key exists
     * but is malformed, and then both lists are empty.
     */
    data class Capabilities(
        val present: Boolean,
        val declared: List<String>,
        val supported: List<String>,
        val valid: Boolean = true
    )

    data class Selection(val format: String?, val reason: Reason)

    private val supportedFormats = setOf("ts", "m3u8")
    private fun normalize(value: String) = value.trim().lowercase()

    fun parse(account: JSONObject): Capabilities {
        val userInfo = account.optJSONObject("user_info")
        if (userInfo == null || !userInfo.has("allowed_output_formats")) {
            return Capabilities(false, emptyList(), emptyList())
        }
        val array = userInfo.opt("allowed_output_formats") as? JSONArray
            ?: return Capabilities(true, emptyList(), emptyList(), valid = false)
        val declared = mutableListOf<String>()
        for (index in 0 until array.length()) {
            // One non-string or badly formed entry voids the whole list instead of being skipped.
            val value = array.opt(index) as? String
                ?: return Capabilities(true, emptyList(), emptyList(), valid = false)
            val format = normalize(value)
            if (!format.matches(Regex("[a-z0-9_-]{1,32}"))) {
                return Capabilities(true, emptyList(), emptyList(), valid = false)
            }
            // Entries are trimmed and lowercased, and a repeat keeps only its first position: ["
            // TS ", "m3u8", "ts", "mp4"] gives declared [ts, m3u8, mp4] and supported [ts, m3u8].
            if (format !in declared) declared.add(format)
        }
        return Capabilities(
            present = true,
            declared = declared.toList(),
            supported = declared.filter { it in supportedFormats }
        )
    }

    fun select(
        capabilities: Capabilities,
        preferred: String? = null,
        explicitChoice: String? = null
    ): Selection {
        val requested = explicitChoice ?: preferred
        val normalized = requested?.let(::normalize)
        // An explicit choice overrides the preferred one, and an unsupported request fails before
        // the metadata is checked: explicit "MP4" gives UNSUPPORTED_REQUEST.
        if (normalized != null && normalized !in supportedFormats) {
            return Selection(null, Reason.UNSUPPORTED_REQUEST)
        }
        if (!capabilities.valid) return Selection(null, Reason.INVALID_METADATA)
        if (!capabilities.present) {
            // When nothing is declared, only an explicit choice goes through, as unverified; a
            // preferred format alone gives no format.
            return if (explicitChoice != null && normalized != null) {
                Selection(normalized, Reason.EXPLICIT_UNVERIFIED)
            } else {
                Selection(null, Reason.UNKNOWN_CAPABILITIES)
            }
        }
        if (normalized != null) {
            if (normalized !in capabilities.declared) {
                return Selection(null, Reason.NOT_DECLARED)
            }
            return Selection(
                normalized,
                if (explicitChoice != null) Reason.EXPLICIT_DECLARED else Reason.PREFERRED_DECLARED
            )
        }
        // Falls back to the first declared format, in the account's order, that is ts or m3u8.
        val automatic = capabilities.declared.firstOrNull { it in supportedFormats }
            ?: return Selection(null, Reason.NO_SUPPORTED_FORMAT)
        return Selection(automatic, Reason.AUTO_DECLARED)
    }
}
