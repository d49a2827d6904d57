/*
 * Holds raw playlist text together with a base URL string.
 */
package app.lordalix

data class PlaylistDocument(val raw: String, val baseUrl: String)
