package app.lordalix

import java.security.GeneralSecurityException

/** Signals that the vault key can no longer be used. */
class VaultKeyUnusableException(message: String) : GeneralSecurityException(message)
