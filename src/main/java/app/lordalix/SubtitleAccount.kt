package app.lordalix

import android.content.Context
import org.json.JSONException
import java.io.IOException
import java.net.URISyntaxException

/**
 * LORDALIX's OpenSubtitles API key, optional account and subtitle preferences.
 * Secrets are kept in the vault, the rest in shared preferences.
 */
class SubtitleAccount(context: Context) {
    /**
     * Secrets (API keys, login, session token) go here; only non-secret preferences and timestamps
     * go in prefs.
     */
    private val vault = Vault(context)
    private val prefs = context.getSharedPreferences("subtitles", Context.MODE_PRIVATE)

    // ---- API key ----
    var apiKey: String
        // Saved data is never rewritten from a fallback value by merely reading it.
        get() = vault["os_api_key"]?.trim().orEmpty()
        set(v) {
            // A blank key is removed only when the vault can be read, so an unreadable entry is
            // never overwritten. Any key change drops the cached session.
            if (v.isBlank()) removeIfReadable("os_api_key") else vault.put("os_api_key", v.trim())
            clearSession()
        }

    // ---- account (all or nothing: user needs a password) ----
    val username: String get() = vault["os_user"].orEmpty()
    /**
     * Both a non-blank username and a non-empty password are required for a login.
     */
    val hasLogin: Boolean get() = username.isNotBlank() && !vault["os_pass"].isNullOrEmpty()

    fun setLogin(user: String, pass: String) {
        if (user.isBlank()) {
            // Clearing the account removes user and password together, and only when the vault can
            // be read.
            if (vault.read("os_user") !is VaultRead.Unavailable) {
                vault.remove("os_user")
                vault.remove("os_pass")
            }
        }
        else {
            vault.put("os_user", user.trim())
            // An empty password keeps the saved one, which matches the dialog's "leave empty to
            // keep" hint.
            if (pass.isNotEmpty()) vault.put("os_pass", pass)
        }
        clearSession()
    }

    // ---- language preferences ----
    var languages: List<String>
        get() = prefs.getString("languages", null)
            ?.split(',')?.map { it.trim() }
            ?.filter { it in OpenSubtitles.LANGUAGES }
            ?.takeIf { it.isNotEmpty() }
            ?: OpenSubtitles.defaultLanguages()
        set(v) {
            // Stored comma-joined. The getter drops codes not in OpenSubtitles.LANGUAGES and falls
            // back to the defaults when none remain.
            prefs.edit().putString("languages", v.joinToString(",")).apply()
        }

    // ---- Claude (Anthropic) for AI translation of subtitles ----
    var aiKey: String
        get() = vault["ai_api_key"]?.trim().orEmpty()
        set(v) {
            if (v.isBlank()) removeIfReadable("ai_api_key") else vault.put("ai_api_key", v.trim())
        }
    var aiModel: String
        get() = prefs.getString("ai_model", null)?.trim()?.takeIf { it.isNotEmpty() }
            ?: "claude-haiku-5-5"
        set(v) {
            prefs.edit().putString("ai_model", v.trim()).apply()
        }

    /** "" = off, else a target language key in [SubtitleTranslator.TARGETS]. */
    var translateTo: String
        get() = prefs.getString("translate_to", "").orEmpty()
            .let { if (it.isEmpty() || it in SubtitleTranslator.TARGETS) it else "" }
        set(v) {
            // The getter turns any value not in TARGETS back into "" (off).
            prefs.edit().putString("translate_to", v).apply()
        }

    /**
     * This is true only when every secret can be read. Callers can then save without wiping data
     * they failed to load.
     */
    fun storageReadable(): Boolean =
        listOf("os_api_key", "os_user", "os_pass", "ai_api_key")
            .all { vault.read(it) !is VaultRead.Unavailable }

    private fun removeIfReadable(name: String) {
        if (vault.read(name) !is VaultRead.Unavailable) vault.remove(name)
    }

    // ---- session token cache (reused for 23h) ----
    fun clearSession() {
        vault.remove("os_token")
        prefs.edit().remove("os_token_time").remove("os_base").apply()
    }

    /** Cached or fresh session; null when there is no account to hold one. */
    @Throws(OpenSubtitles.ApiException::class, IOException::class, URISyntaxException::class, JSONException::class)
    fun session(client: OpenSubtitles.Client, now: Long = System.currentTimeMillis()): OpenSubtitles.Session? {
        if (!hasLogin) return null
        val token = vault["os_token"]
        val age = now - prefs.getLong("os_token_time", 0)
        // 23h is 82,800,000 ms. With no stored time, age equals now, so a missing timestamp forces
        // a login.
        if (token.isNullOrEmpty() || age >= 23L * 60 * 60 * 1000) {
            val fresh = client.login(username, vault["os_pass"].orEmpty())
            // The cache is written only after login returns. A thrown failure leaves the old cache
            // as it was.
            vault.put("os_token", fresh.token)
            prefs.edit().putLong("os_token_time", now).putString("os_base", fresh.baseUrl).apply()
            return fresh
        }
        return OpenSubtitles.Session(token, prefs.getString("os_base", "").orEmpty())
    }
}
