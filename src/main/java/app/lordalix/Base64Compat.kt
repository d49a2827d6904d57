/*
 * Encodes without line breaks and, when decoding, rejects strings that android.util.Base64 would
 * accept.
 */
package app.lordalix

import android.util.Base64

/** Base64 over Android's implementation that rejects malformed input strictly. */
internal object Base64Compat {
    private val STRICT = Regex("[A-Za-z0-9+/]*={0,2}")

    fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * A body of length 1 mod 4, such as "A", fails; unpadded input is padded again, so "QQ"
     * becomes "QQ==".
     */
    fun decode(value: String): ByteArray {
        require(STRICT.matches(value)) { "Illegal base64 character" }
        val body = value.trimEnd('=')
        require(body.length % 4 != 1) { "Last unit does not have enough valid bits" }
        val padding = value.length - body.length
        require(padding == 0 || value.length % 4 == 0) { "Input byte array has wrong 4-byte ending unit" }
        return Base64.decode(body + "=".repeat((4 - body.length % 4) % 4), Base64.NO_WRAP)
    }
}
