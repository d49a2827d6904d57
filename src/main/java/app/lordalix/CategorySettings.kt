package app.lordalix

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.lordalix.AppSettings.PinResult

/** Settings › CATEGORIES: the parental PIN, category locks and category visibility. */
class CategorySettings(private val activity: MainActivity) {
    private val settings = activity.appSettings
    private var page: SettingsPage? = null
    private fun t(english: String) = activity.t(english)

    fun render(page: SettingsPage) {
        this.page = page
        page.group(t("Parental Control"))
        page.note(t("Local category locks. A PIN is required to open locked categories and change visibility. App-data removal or OS access can reset this control."))
        val card = page.card()
        card.row(R.drawable.menu_lock, t(if (settings.hasPin()) "Change PIN" else "Set PIN")) { changePin() }.tag = "categories-pin"
        card.row(R.drawable.menu_list, t("Lock / unlock categories")) { locks() }.tag = "categories-locks"
        card.row(R.drawable.menu_delete, t("Remove PIN and all category locks")) { removePin() }.tag = "categories-remove-pin"
        page.group(t("Manage Categories"))
        page.card().row(R.drawable.menu_folder, t("Show / hide categories"),
            t("Choose category visibility for this playlist. Provider order is preserved. Hidden categories remain in the original playlist.")) { visibility() }
            .tag = "categories-visibility"
    }

    /** Asks for the PIN, then opens the locked category. */
    fun unlock(open: () -> Unit) = askPin(t("Unlock category"), settings::verifyPin, open)

    private fun changePin() {
        val current = if (settings.hasPin()) pinField(t("Current PIN"), "pin-current") else null
        val new = pinField(t("New PIN (4–12 digits)"), "pin-new")
        val confirm = pinField(t("Confirm new PIN"), "pin-confirm")
        dialog(t(if (current == null) "Set PIN" else "Change PIN"), fields(listOfNotNull(current, new, confirm)), t("Save")) {
            if (new.text.toString() != confirm.text.toString()) false.also { activity.toast(t("PINs do not match.")) }
            else report(settings.setPin(new.text.toString(), current?.text?.toString())).also { if (it) saved() }
        }
    }

    private fun removePin() {
        if (!settings.hasPin()) return activity.toast(t("No PIN is configured."))
        askPin(t("Remove PIN and every category lock"), settings::removePin) { saved(); activity.catalogChanged() }
    }

    /** The current source's groups per kind with a mark on each locked one; saved with the PIN. */
    private fun locks() {
        if (!settings.hasPin()) return activity.toast(t("Set a parental PIN first."))
        withGroups { scopes, sections ->
            val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0) }
            val marks = sections.mapValues { (kind, groups) ->
                box.addView(TextView(activity).apply { text = t(HEADINGS.getValue(kind)); textSize = 16f })
                val locked = settings.lockedCategories(scopes.getValue(kind))
                groups.associateWith { group -> CheckBox(activity).apply { text = group; tag = "lock-$kind-$group"; isChecked = group in locked; box.addView(this) } }
            }
            dialog(t("Locked categories"), ScrollView(activity).apply { addView(box) }, t("Save")) {
                askPin(t("Authorize category changes"), { pin ->
                    // Locks of groups not listed now are kept; one refusal stops the remaining kinds.
                    marks.entries.fold(PinResult.SUCCESS) { result, (kind, boxes) ->
                        val scope = scopes.getValue(kind)
                        if (result != PinResult.SUCCESS) result
                        else settings.setLockedCategories(scope, settings.lockedCategories(scope) - boxes.keys + boxes.filterValues { it.isChecked }.keys, pin)
                    }
                }) { activity.toast(t("Saved")); activity.catalogChanged() }
                true
            }
        }
    }

    /** CategoryManagementPanel over the current source's groups; Save writes every section at once. */
    private fun visibility() = withGroups { scopes, sections ->
        CategoryManagementPanel.show(activity, sections, scopes.mapValues { settings.hiddenCategories(it.value) }) { chosen ->
            val hidden = scopes.entries.associate { (kind, scope) -> scope to chosen.getValue(kind) }
            val done = { activity.toast(t("Category visibility saved.")); activity.catalogChanged() }
            if (settings.hasPin()) askPin(t("Authorize category visibility changes"), { settings.setHiddenCategorySections(hidden, it) }, done)
            else if (report(settings.setHiddenCategorySections(hidden))) done()
        }
    }

    /** Loads the groups of each kind the current source has off the UI thread (M3U: live only). */
    private fun withGroups(show: (scopes: Map<String, String>, sections: Map<String, List<String>>) -> Unit) {
        val source = activity.source ?: return activity.toast(t("Choose a playlist first."))
        val token = activity.catalogs.token()
        val kinds = if (source.type == "m3u") listOf("live") else HEADINGS.keys.toList()
        activity.toast(t("Loading category lists…"))
        activity.worker.execute {
            val sections = kinds.mapNotNull { kind ->
                runCatching { activity.catalogs.load(kind, token) }.getOrNull()
                    ?.let { kind to CatalogOrder.groups(it) }
            }.toMap()
            activity.runOnUiThread {
                if (activity.destroyed) return@runOnUiThread
                if (sections.isEmpty()) activity.toast(t("Load a playlist section first."))
                else show(sections.keys.associateWith { activity.scopeFor(source, it) }, sections)
            }
        }
    }

    private fun saved() {
        activity.toast(t("Saved"))
        page?.rerender?.invoke()
    }

    /** Runs [then] with the PIN when one is set (asked for first), else with null. */
    fun authorize(then: (String?) -> Unit) {
        if (!settings.hasPin()) return then(null)
        val pin = pinField(t("Current PIN"), "pin-current")
        dialog(t("Authorize category changes"), fields(listOf(pin)), t("Continue")) { then(pin.text.toString()); true }
    }

    /** Shows the message of a refused PIN result; true on success. */
    private fun report(result: PinResult): Boolean {
        activity.toast(when (result) {
            PinResult.SUCCESS -> return true
            PinResult.INCORRECT -> t("Incorrect PIN.")
            PinResult.LOCKED_OUT -> activity.tf("Too many attempts. Try again in %1\$d seconds.", (settings.retryAfterMillis() + 999) / 1000)
            PinResult.NOT_CONFIGURED -> t("Set a PIN first.")
            PinResult.INVALID_PIN -> t("Use 4–12 digits.")
        })
        return false
    }

    /** Asks for the current PIN; [check] uses it, and [done] runs once it succeeds. */
    private fun askPin(title: String, check: (String) -> PinResult, done: () -> Unit) {
        val pin = pinField(t("Current PIN"), "pin-current")
        dialog(title, fields(listOf(pin)), t("Continue")) { report(check(pin.text.toString())).also { if (it) done() } }
    }

    /** An AlertDialog around [view]; it stays open while [ok] returns false. */
    private fun dialog(title: String, view: View, action: String, ok: () -> Boolean) {
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(view)
            .setPositiveButton(action, null).setNegativeButton(t("Cancel"), null).create()
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (ok()) dialog.dismiss() } }
        activity.showInteraction(dialog)
    }

    private fun fields(fields: List<EditText>) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0)
        fields.forEach(::addView)
    }

    private fun pinField(hint: String, tag: String) = EditText(activity).apply {
        this.hint = hint
        this.tag = tag
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    companion object {
        private val HEADINGS = linkedMapOf("live" to "Live-TV Categories", "movie" to "Movie Categories", "series" to "TV Series Categories")
    }
}
