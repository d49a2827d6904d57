/*
 * Vault treats a null from read as an absent entry and uses names to find entries to set aside.
 */
package app.lordalix

import java.io.IOException

/** Persistence for sealed string values. */
interface VaultStore {
    fun names(): Set<String>
    fun read(name: String): String?

    @Throws(IOException::class)
    fun write(name: String, value: String)

    @Throws(IOException::class)
    fun delete(name: String)
}
