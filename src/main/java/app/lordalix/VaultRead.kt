/*
 * Vault.read result: opened text, no usable entry, or a failure kept for the caller.
 */
package app.lordalix

sealed class VaultRead {
    class Value(val text: String) : VaultRead()
    object Missing : VaultRead()
    class Unavailable(val error: Throwable) : VaultRead()
}
