/*
 * Shows a settings dialog for the OpenSubtitles API key, an optional username and password, and
 * the Claude key used for translation, all stored through SubtitleAccount. It first checks that
 * the vault can be read, and shows a toast and stops if it cannot. Save writes the three entries
 * to the account and calls done. Test sign-in writes the same entries, then tries to get a session
 * on a worker thread and reports the result in a toast before calling done.
 */
package app.lordalix

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** The "Subtitles: OpenSubtitles + AI" settings dialog. */
object SubtitleAccountDialog {
    fun show(context: Context, done: (() -> Unit)? = null) {
        val a = SubtitleAccount(context)
        // Stopping here when any of the four vault entries is unavailable keeps the form from
        // being prefilled with empty values that Save would then write back.
        if (!a.storageReadable()) {
            Toast.makeText(
                context,
                L10n.text(context, "Saved data could not be read right now. Nothing was changed. Please restart LORDALIX."),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val dp = context.resources.displayMetrics.density
        fun field(hint: String, value: String, secret: Boolean = false) = EditText(context).apply {
            this.hint = hint
            setText(value)
            setSingleLine(true)
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT
        }
        val apiKey = field("API key", vaultKeyOrEmpty(a), secret = true)
        val user = field("Username (optional)", a.username)
        // The password is never prefilled; setLogin keeps the saved password when this field is
        // left empty, so only a non-empty entry replaces it.
        val pass = field(
            if (a.hasLogin) "Password (saved — leave empty to keep)" else "Password (optional)", "", secret = true
        )
        val aiKey = field("Claude API key for AI translation (optional)", a.aiKey, secret = true)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (10 * dp).toInt(), (20 * dp).toInt(), 0)
            addView(TextView(context).apply {
                text = "Create a free account and an API consumer key at opensubtitles.com. " +
                    "Signing in raises the daily download limit."
                textSize = 13f
            })
            addView(apiKey); addView(user); addView(pass)
            addView(TextView(context).apply {
                text = "AI translation (Claude, claude-haiku-5-5): only " +
                    "subtitle text is sent to Anthropic; about one cent per film. Get a key " +
                    "at platform.claude.com."
                textSize = 13f
                setPadding(0, (12 * dp).toInt(), 0, 0)
            })
            addView(aiKey)
        }
        AlertDialog.Builder(context)
            .setTitle("Subtitles: OpenSubtitles + AI")
            .setView(ScrollView(context).apply { addView(layout) })
            .setPositiveButton("Save") { _, _ ->
                a.apiKey = apiKey.text.toString()
                // A blank username removes both the username and the password. Setting the API key
                // and calling setLogin each clear the cached session token.
                a.setLogin(user.text.toString(), pass.text.toString())
                a.aiKey = aiKey.text.toString()
                Toast.makeText(context, "Subtitle settings saved.", Toast.LENGTH_SHORT).show()
                done?.invoke()
            }
            .setNeutralButton("Test sign-in") { _, _ ->
                a.apiKey = apiKey.text.toString()
                a.setLogin(user.text.toString(), pass.text.toString())
                a.aiKey = aiKey.text.toString()
                // Network work off the UI thread; Android forbids main-thread networking.
                val main = Handler(Looper.getMainLooper())
                Thread {
                    val message = try {
                        when {
                            a.apiKey.isBlank() -> "Enter an API key first."
                            else -> {
                                // The session cache was just cleared, so this logs in again
                                // whenever an account is saved; it returns null only when there is
                                // no complete login.
                                val session = a.session(OpenSubtitles.Client(a.apiKey))
                                if (session == null) "API key saved. No account: downloads use the anonymous quota."
                                else "Signed in" + (if (session.allowedDownloads >= 0)
                                    " · ${session.allowedDownloads} downloads per day" else "")
                            }
                        }
                    } catch (t: Throwable) {
                        // Any failure, including network, JSON or API errors, becomes the toast
                        // text.
                        t.message ?: "Sign-in failed."
                    }
                    // The toast and the done callback are posted back to the main thread.
                    main.post {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        done?.invoke()
                    }
                }.start()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun vaultKeyOrEmpty(a: SubtitleAccount): String = a.apiKey.ifEmpty { "" }
}
