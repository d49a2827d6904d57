package app.lordalix

import java.security.GeneralSecurityException

/** A stored value cannot be opened by the vault. */
class VaultValueUnreadableException(message: String, cause: Throwable? = null) :
    GeneralSecurityException(message, cause)
