/*
 * Builds a vertical settings page that lists the host's saved playlists and offers four ways to
 * add one, with every action handed to PlaylistHost. Construction adds an optional welcome header,
 * the list container, the pairing, Xtream and URL/file sections, and then a closing notice.
 * renderList rebuilds only the list container, so it can run again whenever host data changes
 * while typed field text stays in place. Row focus goes through PlaylistRowFocusListener back into
 * paintRow with the row's first and last flags. A picked local file comes back to the activity's
 * activity result with the request code PICK_PLAYLIST.
 */
package app.lordalix

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Settings › PLAYLIST over a [PlaylistHost]: the saved playlists with their kind, active mark
 * and account line, and the ways to add one (website pairing, direct Xtream sign-in, playlist
 * or stream URL, local file). Without a way back it is the sign-in page.
 */
class PlaylistPage(private val activity: Activity, private val host: PlaylistHost) : LinearLayout(activity) {
    /**
     * Shared helper for the dp sizes, colours, backgrounds and text views that every builder below
     * uses.
     */
    private val ui = Ui(activity)
    /**
     * Holds only what renderList rebuilds: the problem box, heading, rows, Refresh and Back. The
     * sections added in init stay outside it.
     */
    private val list = LinearLayout(activity).apply { orientation = VERTICAL; tag = "playlist-list" }

    init {
        orientation = VERTICAL
        tag = "playlist-page"
        setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
        // A null back action means there is nowhere to return to, so the page serves as the first
        // sign-in screen and gets the welcome text.
        if (host.back == null) {
            addView(ui.text(host.t("Welcome to LORDALIX"), 22f, bold = true))
            addView(ui.text(host.t("Connect your own playlist. No ads. No bundled channels."), 13f, ui.muted))
        }
        // The list container is added before the add sections, so the rows always sit above them.
        addView(list, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        renderList()
        pairing()
        direct()
        stream()
        addView(ui.text(host.t("Only use content you have the right to watch."), 11f, ui.muted), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8) })
    }

    /** Rebuilds the problem text and the playlist rows. */
    fun renderList() {
        // Clearing first lets every call rebuild from the host's current problem and items without
        // duplicating rows.
        list.removeAllViews()
        host.problem()?.let { problem ->
            list.addView(LinearLayout(activity).apply {
                orientation = VERTICAL
                tag = "playlist-problem"
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
                background = ui.bg(ui.accentSoft, 10, ui.accent)
                addView(ui.text(problem.title, 14f, bold = true))
                addView(ui.text(problem.text, 12f))
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(8) })
        }
        val items = host.items()
        if (items.isNotEmpty()) heading(host.t("Playlist"), list)
        // Epoch seconds, read once so that every row's account line is built against the same
        // instant.
        val now = System.currentTimeMillis() / 1000
        items.forEachIndexed { index, item ->
            val row = LinearLayout(activity).apply {
                orientation = HORIZONTAL
                tag = "playlist-row-${item.source.name}"
                isFocusable = true
                isClickable = true
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
                // A click on the row selects its source through the host.
                setOnClickListener { host.select(item.source) }
            }
            val texts = LinearLayout(activity).apply { orientation = VERTICAL }
            // The active playlist gets a check mark and a bold name.
            texts.addView(ui.text((if (item.active) "✓ " else "") + item.source.name, 15f, bold = item.active))
            val line = PlaylistAccounts.line(host.account(item.source), now)
            // Joins the kind, the account line's main text and a non-empty extra with " · ",
            // leaving out nulls. For example, kind "Xtream", main "Active" and an empty extra give
            // "Xtream · Active". A line marked bad is drawn in the accent colour.
            texts.addView(ui.text(listOfNotNull(item.kind, line?.main, line?.extra?.takeIf { it.isNotEmpty() }).joinToString(" · "), 11f, if (line?.bad == true) ui.accent else ui.muted))
            row.addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Only local playlists get Edit and Delete.
            if (item.local) {
                row.addView(button(host.t("Edit")) { edit(item.source) })
                row.addView(button(host.t("Delete")) { host.delete(item.source) })
            }
            // The listener carries the row's first and last flags, so focus repaints keep the same
            // corner rounding as the first paint below.
            row.onFocusChangeListener = PlaylistRowFocusListener(row, item, this, index == 0, index == items.lastIndex)
            paintRow(row, false, index == 0, index == items.lastIndex)
            list.addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.dp(2) })
        }
        // Refresh appears only when at least one playlist is listed.
        if (items.isNotEmpty()) list.addView(button(host.t("Refresh")) { host.refresh() }.apply { tag = "playlist-refresh" })
        host.back?.let { back -> list.addView(button(host.t("Back")) { back() }) }
    }

    private fun pairing() {
        heading(host.t("01 · WEBSITE PAIRING"))
        addView(ui.text(host.t("Sign in on your portal, enter this code and add a playlist. Confirm the request on this device."), 12f, ui.muted))
        // The device code is shown in the format that SettingsPanel.macText gives it.
        addView(ui.text("ID:  " + SettingsPanel.macText(host.deviceCode()), 18f, bold = true).apply { tag = "playlist-device-code" })
        addView(ui.text(host.t("The code stays the same while app data is retained. It is not a password."), 11f, ui.muted))
        // The portal address is shown only when it is not blank.
        host.portalUrl().takeIf { it.isNotBlank() }?.let { addView(ui.text(it, 12f, ui.muted)) }
        addView(button(host.t("Connect device to portal")) { host.connectPortal() }.apply { tag = "playlist-portal" })
    }

    private fun direct() {
        heading(host.t("02 · DIRECT XTREAM SIGN IN"))
        val server = field(host.t("Server HTTP / HTTPS URL"), "signin-server")
        val username = field(host.t("Username"), "signin-username")
        // A password input type masks the typed characters.
        val password = field(host.t("Password"), "signin-password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        addView(button(host.t("Sign in")) {
            // Reads server, username and password in that order. A blank value in any of them
            // stops the add with a toast.
            val values = listOf(server, username, password).map { it.text.toString().trim() }
            if (values.any { it.isEmpty() }) host.toast(host.t("Enter server, username and password."))
            else host.add(values[0], values[1], values[2], host.nextName())
        }.apply { tag = "signin-submit" })
    }

    private fun stream() {
        heading(host.t("Open playlist / stream"))
        val url = field(host.t("M3U / M3U8 playlist or TS stream URL"), "signin-url")
        addView(button(host.t("Open playlist / stream")) {
            val value = url.text.toString().trim()
            // A non-empty URL is added as an M3U source under the host's next free name.
            if (value.isEmpty()) host.toast(host.t("Enter a playlist or stream URL.")) else host.addM3u(value, host.nextName())
        }.apply { tag = "signin-open" })
        // A local playlist file comes back to the activity as a content:// address.
        addView(button(host.t("Select a local playlist file")) {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            // runCatching keeps a missing document picker (ActivityNotFoundException) from
            // crashing the page.
            runCatching { activity.startActivityForResult(pick, PICK_PLAYLIST) }
        }.apply { tag = "signin-file" })
    }

    /**
     * M3U sources edit only their name and URL; other types also edit their username and password.
     */
    private fun edit(source: Source) {
        val box = LinearLayout(activity).apply { orientation = VERTICAL; setPadding(ui.dp(16), ui.dp(8), ui.dp(16), 0) }
        fun input(hint: String, value: String) = EditText(activity).apply { this.hint = hint; setText(value); isSingleLine = true; box.addView(this) }
        val name = input(host.t("Name"), source.name)
        val server = input(host.t(if (source.type == "m3u") "M3U / M3U8 playlist or TS stream URL" else "Server HTTP / HTTPS URL"), source.server)
        // A null field means the copy below keeps the source's own value.
        val username = if (source.type == "m3u") null else input(host.t("Username"), source.username)
        val password = if (source.type == "m3u") null else input(host.t("Password"), source.password)
        // Save gets a null listener here and is wired after show instead, so a click does not
        // close the dialog by itself. The dialog stays open until the save succeeds.
        val dialog = AlertDialog.Builder(activity).setTitle(source.name).setView(box)
            .setPositiveButton(host.t("Save"), null).setNegativeButton(host.t("Cancel"), null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A blank name falls back to the old one, while the server is taken exactly as
                // typed.
                val updated = source.copy(
                    name = name.text.toString().trim().ifEmpty { source.name },
                    server = server.text.toString().trim(),
                    username = username?.text?.toString()?.trim() ?: source.username,
                    password = password?.text?.toString() ?: source.password,
                )
                // A null error closes the dialog; any other result shows the error and keeps the
                // inputs for another try.
                host.save(source, updated) { error -> if (error == null) dialog.dismiss() else host.toast(error) }
            }
        }
        dialog.show()
    }

    /**
     * Adds to the page itself by default; renderList passes the list container so its heading is
     * cleared with the rows.
     */
    private fun heading(title: String, into: LinearLayout = this) = into.addView(ui.text(title, 13f, Color.WHITE, true), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(14); bottomMargin = ui.dp(6) })

    private fun field(hint: String, tag: String): EditText = EditText(activity).apply {
        this.hint = hint
        this.tag = tag
        isSingleLine = true
        setTextColor(Color.WHITE)
        setHintTextColor(ui.muted)
        // Each field adds itself to the page when created, so the order of the field calls sets
        // the on-screen order.
        this@PlaylistPage.addView(this, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Buttons are focusable text views so remote D-pad navigation reaches them; focus swaps the
     * card background for the accent one.
     */
    private fun button(label: String, click: () -> Unit): View = ui.text(label, 13f, bold = true).apply {
        isFocusable = true
        isClickable = true
        setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8))
        background = ui.bg(ui.card, 10, ui.stroke)
        setOnFocusChangeListener { _, focused -> background = ui.bg(if (focused) ui.accent else ui.card, 10, ui.stroke) }
        setOnClickListener { click() }
    }

    private fun paintRow(row: View, focused: Boolean, first: Boolean, last: Boolean) {
        val radius = ui.dp(10).toFloat()
        row.background = GradientDrawable().apply {
            setColor(if (focused) ui.accentSoft else ui.card)
            // The list reads as one card: only its outer corners are rounded.
            val top = if (first) radius else 0f
            val bottom = if (last) radius else 0f
            // The radii go in pairs for top-left, top-right, bottom-right and bottom-left. A
            // single row that is both first and last gets all four corners rounded.
            cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
            if (focused) setStroke(ui.dp(2), ui.accent)
        }
    }

    companion object {
        /**
         * Request code for the document picker; the pick result comes back to the activity tagged
         * with it.
         */
        const val PICK_PLAYLIST = 41

        /** Repaints a playlist row when it gains or loses focus. */
        @JvmStatic
        fun onRowFocusChange(layout: LinearLayout, item: PlaylistHost.Item, page: PlaylistPage, isFirst: Boolean, isLast: Boolean, view: View, hasFocus: Boolean) {
            // Repaints with the flags stored when the row was built, so focus changes keep the
            // outer-corner rounding.
            page.paintRow(layout, hasFocus, isFirst, isLast)
        }
    }
}
