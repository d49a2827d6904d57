package app.lordalix

import android.content.Context

/**
 * A named key-value vault that keeps values sealed by a [VaultCipher] in a [VaultStore].
 * It hides its storage behind interfaces so callers never branch on where a value came
 * from or where a new one went.
 *
 * When the cipher's key can no longer be used, the key is replaced and the stored entries
 * are moved aside under [ORPHAN_PREFIX] instead of being deleted.
 */
class Vault(
    /** Where sealed values are persisted. */
    private val store: VaultStore,
    /** How values are sealed and opened; exposes the ability to replace its key. */
    private val cipher: VaultCipher,
) {

    /**
     * Default wiring: a private preferences file named "vault" and the Android Keystore cipher.
     */
    constructor(context: Context) : this(
        PrefsVaultStore(context.getSharedPreferences("vault", Context.MODE_PRIVATE)),
        AndroidKeystoreCipher(),
    )

    /** Stores [value] under [name], ciphered at rest. True on success, false rather than throws. */
    fun put(name: String, value: String): Boolean {
        var error: Throwable? = null
        var attempts = 0
        // One retry for transient failures; a permanent key failure breaks out at once, since
        // resealing with the same key cannot succeed.
        while (attempts < 2) {
            try {
                store.write(name, cipher.seal(value))
                return true
            } catch (e: Exception) {
                error = e
                if (e.isPermanentKeyFailure()) break
            }
            attempts++
        }
        // Replacing the key first sets aside every existing entry, including any earlier value for
        // name, then this value is written under the new key.
        if (error.isPermanentKeyFailure() && replaceUnusableKey()) {
            try {
                store.write(name, cipher.seal(value))
                return true
            } catch (_: Exception) {
                // Fall through to the explicit save-failure path below.
            }
        }
        saveFailureListener?.invoke(name)
        return false
    }

    /**
     * Reads a vault value, telling a missing value apart from one that cannot be read
     * right now.
     */
    fun read(name: String): VaultRead {
        val sealed = try {
            store.read(name)
        } catch (e: Exception) {
            return VaultRead.Unavailable(e)
        } ?: return VaultRead.Missing

        var error: Throwable? = null
        var attempts = 0
        while (attempts < 2) {
            try {
                return VaultRead.Value(cipher.open(sealed))
            } catch (e: Exception) {
                error = e
                // A single bad value is moved aside and reads as missing; the key and other
                // entries stay as they are.
                if (e.isUnreadableValue()) {
                    val count = setAside(listOf(name))
                    if (count > 0) dataLossListener?.invoke(count)
                    return VaultRead.Missing
                }
                if (e.isPermanentKeyFailure()) break
            }
            attempts++
        }
        // The key was replaced and this entry set aside with all others, so it now reads as
        // missing, not unavailable.
        if (error.isPermanentKeyFailure() && replaceUnusableKey()) return VaultRead.Missing
        return VaultRead.Unavailable(error ?: IllegalStateException("unreadable"))
    }

    /** Opens the sealed value for [name], or returns null when it is absent or cannot be opened. */
    operator fun get(name: String): String? = (read(name) as? VaultRead.Value)?.text

    /** Removes [name]; a failed delete is reported to [saveFailureListener]. */
    fun remove(name: String) {
        try {
            store.delete(name)
        } catch (_: Exception) {
            saveFailureListener?.invoke(name)
        }
    }

    /**
     * Replaces the vault key that can no longer be used, then sets aside every stored
     * name that is not already an orphan entry. Returns false when the key could not
     * be replaced.
     */
    private fun replaceUnusableKey(): Boolean {
        try {
            cipher.resetKey()
        } catch (_: Exception) {
            return false
        }
        // Entries already set aside are skipped so they are not moved again under a new prefix.
        val names = store.names().filterNot { it.startsWith(ORPHAN_PREFIX) }
        val count = setAside(names)
        if (count > 0) dataLossListener?.invoke(count)
        return true
    }

    /**
     * Moves each name to `"$ORPHAN_PREFIX{timestampMs}/$name"` under one shared timestamp,
     * copying the stored value unchanged. Returns how many entries were moved.
     */
    private fun setAside(names: List<String>): Int {
        // One timestamp per call groups all entries moved together.
        val prefix = "$ORPHAN_PREFIX${System.currentTimeMillis()}/"
        var count = 0
        names.forEach { name ->
            val raw = try {
                store.read(name)
            } catch (_: Exception) {
                null
            } ?: return@forEach
            try {
                // Copy before delete: a failure between the two leaves the value under its name
                // rather than losing it. Only full moves are counted.
                store.write("$prefix$name", raw)
                store.delete(name)
                count++
            } catch (_: Exception) {
            }
        }
        return count
    }

    /**
     * These listeners are shared by every Vault instance and read without locking.
     */
    companion object {
        /** Prefix marking entries that were set aside — see [replaceUnusableKey]. */
        const val ORPHAN_PREFIX = "orphaned/"

        /** Called with the name whose value could not be saved or removed. */
        @Volatile var saveFailureListener: ((String) -> Unit)? = null

        /** Called with how many entries were set aside because they could no longer be opened. */
        @Volatile var dataLossListener: ((Int) -> Unit)? = null

        /**
         * Matches by class name along the superclass chain, so subclasses count too.
         */
        private fun Throwable.isKeyPermanentlyInvalidated(): Boolean =
            generateSequence(javaClass as Class<*>?) { it.superclass }
                .any { it.name == "android.security.keystore.KeyPermanentlyInvalidatedException" }

        /** True when this error or one of its causes shows the key can no longer be used. */
        fun Throwable?.isPermanentKeyFailure(): Boolean = errorCauses().any {
            it is VaultKeyUnusableException ||
                (it.isKeyPermanentlyInvalidated())
        }

        /** True when this error or one of its causes marks the stored value as unreadable. */
        fun Throwable?.isUnreadableValue(): Boolean = errorCauses().any {
            it is VaultValueUnreadableException
        }

        /**
         * Capped at ten causes and deduplicated, so a cyclic cause chain still ends.
         */
        private fun Throwable?.errorCauses(): List<Throwable> =
            generateSequence(this) { it.cause }.take(10).distinct().toList()
    }
}
