/*
 * Declares how vault values are sealed, opened and rekeyed, with `@Throws` so Java callers see the
 * checked exceptions. Vault.put and Vault.read retry other failures once. They treat
 * VaultKeyUnusableException, or a keystore invalidation in the cause chain, as permanent and then
 * call resetKey.
 */
package app.lordalix

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Seals and opens vault values and can replace its key. */
interface VaultCipher {
    @Throws(
        VaultKeyUnusableException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun seal(plain: String): String

    /**
     * Throw VaultValueUnreadableException only when this one value is lost; Vault.read then sets
     * just that entry aside and reports Missing.
     */
    @Throws(
        VaultKeyUnusableException::class,
        VaultValueUnreadableException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(sealed: String): String

    /**
     * If this throws, replaceUnusableKey returns false and the caller reports failure instead of
     * setting entries aside.
     */
    @Throws(KeyStoreException::class)
    fun resetKey()
}
