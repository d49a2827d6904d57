/*
 * Normalizes a portal address to an https URL, adding https when no scheme is given and throwing
 * IllegalArgumentException for other schemes, user info, queries, fragments, bad ports or a
 * missing host.
 */
package app.lordalix

import java.net.URI

object PortalAddress {
	fun normalize(input: String): String {
		val value = input.trim().trimEnd('/')
		val withScheme = when {
			value.isEmpty() -> throw IllegalArgumentException("Use an HTTPS portal URL.")
			value.startsWith("//") -> "https:$value"
			"://" !in value -> "https://$value"
			else -> value
		}
		val uri = try { URI(withScheme) } catch (_: Exception) {
			throw IllegalArgumentException("Use an HTTPS portal URL.")
		}
		val scheme = uri.scheme?.lowercase()
		if (scheme != "https" || uri.host.isNullOrBlank() ||
			uri.rawUserInfo != null || uri.rawQuery != null ||
			uri.rawFragment != null || uri.port !in listOf(-1) + (1..65535))
			throw IllegalArgumentException("Use an HTTPS portal URL.")
		return scheme + withScheme.substring(withScheme.indexOf(':')).trimEnd('/')
	}
}
