/*
 * Keeps app preferences in a private SharedPreferences file: an EPG toggle, a content strategy,
 * per-scope hidden and locked category sets, and a PIN stored only as a salted PBKDF2 hash.
 * Changes to hidden categories pass through authorizeGlobalChange, which asks for the PIN only
 * once one exists, while changes to locked categories always go through verifyPin. verifyPin
 * counts wrong attempts and writes a cooldown deadline, which retryAfterMillis reads and clamps.
 * PIN and category writes hold a lock shared by every instance and save with commit, throwing if
 * that fails. Scopes must be the 64-character lowercase hex strings that sourceScope produces.
 */
package app.lordalix

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * clock gives the current time in milliseconds and is used only for the cooldown arithmetic in
 * verifyPin and retryAfterMillis.
 */
class AppSettings(
    context: Context,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // Reads true when the key is absent; the setter uses apply, so unlike persist it neither
    // blocks nor reports a failed write.
    var epgEnabled: Boolean
        get() = prefs.getBoolean(KEY_EPG_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_EPG_ENABLED, value).apply()
        }

    // A missing value, or a stored name that matches no constant (valueOf throws), falls back to
    // RUNTIME.
    var contentStrategy: ContentStrategy
        get() = runCatching {
            ContentStrategy.valueOf(
                prefs.getString(KEY_CONTENT_STRATEGY, ContentStrategy.RUNTIME.name)!!,
            )
        }.getOrDefault(ContentStrategy.RUNTIME)
        set(value) = prefs.edit().putString(KEY_CONTENT_STRATEGY, value.name).apply()

    // Either key alone counts as configured, so a half-written record still needs verifyPin, which
    // then fails to decode it and counts a failure.
    fun hasPin(): Boolean = prefs.contains(KEY_PIN_HASH) || prefs.contains(KEY_PIN_SALT)

    fun hiddenCategories(scope: String): Set<String> = readSet(hiddenKey(scope))

    fun lockedCategories(scope: String): Set<String> = readSet(lockedKey(scope))

    fun isCategoryLocked(scope: String, category: String): Boolean =
        category in lockedCategories(scope)

    // Scope and categories are checked before the PIN, so bad input throws
    // IllegalArgumentException without using up an attempt.
    fun setHiddenCategories(
        scope: String,
        categories: Set<String>,
        pin: String? = null,
    ): PinResult = synchronized(LOCK) {
        val key = hiddenKey(scope)
        validate(categories)
        authorizeGlobalChange(pin).also { result ->
            if (result == PinResult.SUCCESS) {
                prefs.edit().putStringSet(key, categories.toSet()).persist()
            }
        }
    }

    // Every scope and category is checked before authorization, and all sets are written in one
    // commit, so nothing is stored partly; a map with four entries throws at once.
    fun setHiddenCategorySections(
        sections: Map<String, Set<String>>,
        pin: String? = null,
    ): PinResult = synchronized(LOCK) {
        require(sections.size <= 3) { TOO_MANY_SECTIONS_MESSAGE }
        val entries = sections.map { (scope, categories) ->
            validate(categories)
            hiddenKey(scope) to categories.toSet()
        }
        authorizeGlobalChange(pin).also { result ->
            if (result == PinResult.SUCCESS) {
                prefs.edit().apply {
                    entries.forEach { (key, categories) -> putStringSet(key, categories) }
                    persist()
                }
            }
        }
    }

    // Works only when a PIN exists, because verifyPin returns NOT_CONFIGURED otherwise. Under the
    // lock it reads, edits and rewrites the set: with {a}, locking b stores {a, b}, and unlocking
    // an absent category rewrites the set unchanged.
    fun setCategoryLocked(
        scope: String,
        category: String,
        locked: Boolean,
        pin: String,
    ): PinResult = synchronized(LOCK) {
        val key = lockedKey(scope)
        validate(setOf(category))
        verifyPin(pin).also { result ->
            if (result == PinResult.SUCCESS) {
                val categories = readSet(key).toMutableSet()
                if (locked) categories += category else categories -= category
                prefs.edit().putStringSet(key, categories).persist()
            }
        }
    }

    fun setLockedCategories(
        scope: String,
        categories: Set<String>,
        pin: String,
    ): PinResult = synchronized(LOCK) {
        val key = lockedKey(scope)
        validate(categories)
        verifyPin(pin).also { result ->
            if (result == PinResult.SUCCESS) {
                prefs.edit().putStringSet(key, categories.toSet()).persist()
            }
        }
    }

    // The new PIN's format is checked first, so a malformed new PIN costs no attempt. When a PIN
    // already exists, a null currentPin becomes "" and counts as a wrong attempt.
    fun setPin(newPin: String, currentPin: String? = null): PinResult = synchronized(LOCK) {
        if (!newPin.isValidPin()) return PinResult.INVALID_PIN
        val authorization = if (hasPin()) verifyPin(currentPin.orEmpty()) else PinResult.SUCCESS
        if (authorization != PinResult.SUCCESS) return authorization

        // A fresh salt on each change means the same PIN gives a different stored hash; the
        // failure counter and deadline are cleared as well.
        val salt = ByteArray(SALT_BYTES).also(RANDOM::nextBytes)
        val hash = derive(newPin, salt)
        prefs.edit()
            .putString(KEY_PIN_SALT, Base64Compat.encode(salt))
            .putString(KEY_PIN_HASH, Base64Compat.encode(hash))
            .putInt(KEY_PIN_ITERATIONS, ITERATIONS)
            .remove(KEY_PIN_FAILURES)
            .remove(KEY_PIN_BLOCKED_UNTIL)
            .persist()
        hash.fill(0)
        PinResult.SUCCESS
    }

    fun verifyPin(pin: String): PinResult = synchronized(LOCK) {
        if (!hasPin()) return PinResult.NOT_CONFIGURED
        // While the cooldown runs, no attempt is counted and the PIN is not checked.
        if (retryAfterMillis() > 0) return PinResult.LOCKED_OUT
        // A deadline that has passed but is still stored clears the counter, so the next wrong PIN
        // counts as 1 of MAX_FAILURES again.
        if (prefs.getLong(KEY_PIN_BLOCKED_UNTIL, 0L) != 0L) {
            prefs.edit().remove(KEY_PIN_FAILURES).remove(KEY_PIN_BLOCKED_UNTIL).persist()
        }

        // A bad Base64 string, a wrong salt or hash length, or an unexpected iteration count
        // throws inside runCatching and ends as false, so it counts as a failure.
        val accepted = runCatching {
            val salt = Base64Compat.decode(prefs.getString(KEY_PIN_SALT, "").orEmpty())
            val expected = Base64Compat.decode(prefs.getString(KEY_PIN_HASH, "").orEmpty())
            val iterations = prefs.getInt(KEY_PIN_ITERATIONS, ITERATIONS)
            require(salt.size == SALT_BYTES && expected.size == HASH_BYTES)
            require(iterations == ITERATIONS)
            if (!pin.isValidPin()) return@runCatching false
            val actual = derive(pin, salt)
            // MessageDigest.isEqual compares the bytes in time that does not depend on where they
            // differ.
            val valid = MessageDigest.isEqual(expected, actual)
            actual.fill(0)
            valid
        }.getOrDefault(false)

        if (accepted) {
            prefs.edit().remove(KEY_PIN_FAILURES).remove(KEY_PIN_BLOCKED_UNTIL).persist()
            PinResult.SUCCESS
        } else {
            // The fifth failure sets the deadline to clock() + 30000 and returns LOCKED_OUT right
            // away instead of INCORRECT.
            val failures = prefs.getInt(KEY_PIN_FAILURES, 0) + 1
            val edit = prefs.edit().putInt(KEY_PIN_FAILURES, failures)
            if (failures >= MAX_FAILURES) edit.putLong(KEY_PIN_BLOCKED_UNTIL, clock() + COOLDOWN_MILLIS)
            edit.persist()
            if (failures >= MAX_FAILURES) PinResult.LOCKED_OUT else PinResult.INCORRECT
        }
    }

    // Removing the PIN also clears every locked set in every scope, because locked sets are only
    // changed with a PIN; hidden sets stay.
    fun removePin(pin: String): PinResult = synchronized(LOCK) {
        val authorization = verifyPin(pin)
        if (authorization != PinResult.SUCCESS) return authorization
        val edit = prefs.edit()
            .remove(KEY_PIN_SALT)
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_ITERATIONS)
            .remove(KEY_PIN_FAILURES)
            .remove(KEY_PIN_BLOCKED_UNTIL)
        prefs.all.keys.filter { it.startsWith(KEY_LOCKED_PREFIX) }.forEach(edit::remove)
        edit.persist()
        PinResult.SUCCESS
    }

    // A deadline more than one cooldown ahead, as after the clock moves backwards, is cut back and
    // saved: with now 1000 and a stored 100000, it writes 31000 and returns 30000. Otherwise it
    // returns the time left, or 0.
    fun retryAfterMillis(): Long = synchronized(LOCK) {
        val now = clock()
        val blockedUntil = prefs.getLong(KEY_PIN_BLOCKED_UNTIL, 0L)
        if (blockedUntil > now + COOLDOWN_MILLIS) {
            prefs.edit().putLong(KEY_PIN_BLOCKED_UNTIL, now + COOLDOWN_MILLIS).persist()
            COOLDOWN_MILLIS
        } else {
            (blockedUntil - now).coerceAtLeast(0L)
        }
    }

    // The copy keeps callers from changing the set that SharedPreferences returns.
    private fun readSet(key: String): Set<String> = prefs.getStringSet(key, emptySet())!!.toSet()

    private fun authorizeGlobalChange(pin: String?): PinResult =
        if (hasPin()) verifyPin(pin.orEmpty()) else PinResult.SUCCESS

    // Hidden and locked selections are stored per source scope.
    private fun hiddenKey(scope: String): String = KEY_HIDDEN_PREFIX + validScope(scope)

    private fun lockedKey(scope: String): String = KEY_LOCKED_PREFIX + validScope(scope)

    // Uppercase hex or any other length throws IllegalArgumentException.
    private fun validScope(scope: String): String {
        require(scope.matches(SCOPE_PATTERN)) { SOURCE_SCOPE_MESSAGE }
        return scope
    }

    // An empty set passes, which clears the stored selection.
    private fun validate(categories: Set<String>) {
        require(categories.all { it.isNotBlank() && it.length <= MAX_CATEGORY_ID_LENGTH }) {
            "Invalid category identifier"
        }
    }

    // Four to twelve ASCII digits: "0123" passes, "12a4" fails.
    private fun String.isValidPin(): Boolean = length in MIN_PIN_LENGTH..MAX_PIN_LENGTH &&
        all { it in '0'..'9' }

    // Asks for a 256-bit key over 120000 iterations; the finally block clears the char copy and
    // the spec password even if the factory throws.
    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val secret = pin.toCharArray()
        val spec = PBEKeySpec(secret, salt, ITERATIONS, HASH_BYTES * 8)
        return try {
            SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).encoded
        } finally {
            secret.fill('\u0000')
            spec.clearPassword()
        }
    }

    // commit writes synchronously while the lock is held; a false result becomes an
    // IllegalStateException carrying SAVE_FAILURE.
    private fun SharedPreferences.Editor.persist() {
        if (!commit()) error(SAVE_FAILURE)
    }

    enum class PinResult { SUCCESS, INCORRECT, LOCKED_OUT, NOT_CONFIGURED, INVALID_PIN }

    enum class ContentStrategy { RUNTIME, PREFETCH }

    companion object {
        const val PREFERENCES = "app_settings"
        private const val KEY_EPG_ENABLED = "epg_enabled"
        private const val KEY_CONTENT_STRATEGY = "content_strategy"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_PIN_ITERATIONS = "pin_iterations"
        private const val KEY_PIN_FAILURES = "pin_failures"
        private const val KEY_PIN_BLOCKED_UNTIL = "pin_blocked_until"
        private const val KEY_HIDDEN_PREFIX = "hidden_"
        private const val KEY_LOCKED_PREFIX = "locked_"
        private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val ITERATIONS = 120_000
        private const val HASH_BYTES = 32
        private const val SALT_BYTES = 16
        private const val MIN_PIN_LENGTH = 4
        private const val MAX_PIN_LENGTH = 12
        const val MAX_FAILURES = 5
        const val COOLDOWN_MILLIS = 30_000L
        private const val MAX_CATEGORY_ID_LENGTH = 1024
        private const val SAVE_FAILURE = "Settings could not be saved. Please try again."
        private const val TOO_MANY_SECTIONS_MESSAGE = "Too many category sections"
        private const val SOURCE_SCOPE_MESSAGE = "Source scope must be a SHA-256 identifier"
        private val SCOPE_PATTERN = Regex("[a-f0-9]{64}")
        private val RANDOM = SecureRandom()
        /**
         * Kept in the companion, so every AppSettings instance in the process takes this same
         * lock.
         */
        private val LOCK = Any()

        /**
         * "and 0xff" turns each signed byte into 0..255, so -1 prints as "ff"; the 32 digest bytes
         * give 64 lowercase hex characters that match SCOPE_PATTERN.
         */
        fun sourceScope(stableIdentifier: String): String {
            require(stableIdentifier.isNotBlank()) { "Source identifier required" }
            return MessageDigest.getInstance("SHA-256")
                .digest(stableIdentifier.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
