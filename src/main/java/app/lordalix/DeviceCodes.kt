package app.lordalix

import java.security.SecureRandom

import kotlin.text.Regex

object DeviceCodes {
    private val hex = Regex("[0-9A-F]{12}")

    /** True when the trimmed, uppercased code matches the device-code pattern. */
    fun isMac(code: String): Boolean = hex.matches(code.trim().uppercase())

    /** Trims, uppercases and strips ignored characters; null when the result is not a valid code. */
    fun normalize(code: String): String? {
        val c = code.trim().uppercase().replace(Regex("[:\\-\\s.]"), "")
        return c.takeIf { it.matches(hex) }
    }

    /** Generates a device code from six secure random bytes. */
    fun generate(): String {
        val bytes = ByteArray(6)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02X".format(it) }
    }
}
