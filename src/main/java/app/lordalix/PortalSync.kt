package app.lordalix

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Website pairing: registers the device code with the portal and syncs its playlists.
 * The portal speaks JSON over HTTPS: POST api/devices {code} → {token}; GET api/device (token) →
 * {state: "pending", request: {id, account}} | {state: "linked", playlists: [Source.json()]} |
 * {state: "unlinked"}; POST api/device/link {request, approve} (token) answers a pending request.
 */
class PortalSync(private val activity: MainActivity) {
    private var registering = false
    private var lastSync = 0L

    /** The synced playlists kept in the Vault, as restored at start. */
    fun saved(): List<Source> = activity.vault["portalSources"]?.let { runCatching { sources(JSONArray(it)) }.getOrNull() } ?: emptyList()

    /**
     * Asks the portal for the device's state: a pending request asks for approval, a linked device
     * takes its playlists, an unlinked one drops them. Quiet syncs show no failure; unforced ones
     * skip a sync made in the last minute. Nothing happens before the device is registered.
     */
    fun sync(quiet: Boolean, force: Boolean, done: () -> Unit) {
        val token = activity.vault["portalToken"]
        val base = activity.portal
        if (token == null || base.isBlank() || (!force && System.currentTimeMillis() - lastSync < 60_000)) return done()
        activity.worker.execute {
            val result = runCatching {
                val state = Net.json("$base/api/device", token = token)
                val list = playlists(state)
                Triple(state.getString("state"), list, if (list == null) state.getJSONObject("request").let { it.getString("id") to it.getString("account") } else null)
            }
            activity.runOnUiThread {
                if (activity.destroyed) return@runOnUiThread
                result.onSuccess { (state, list, request) ->
                    lastSync = System.currentTimeMillis()
                    if (request != null) confirm(base, token, request.first, request.second)
                    else {
                        if (state == "unlinked" && activity.sources.isNotEmpty()) activity.toast(activity.t("Device unlinked. Synced playlist credentials removed."))
                        apply(list!!)
                    }
                }.onFailure { if (!quiet) activity.toast(activity.t("Connection failed. Check the settings and try again.")) }
                done()
            }
        }
    }

    /** The portal dialog: the portal URL, "Connect device to portal" (register, then sync) and "Check linking / sync". */
    fun dialog() {
        val url = EditText(activity).apply { hint = activity.t("Portal HTTPS URL"); setText(activity.portal); isSingleLine = true; tag = "portal-url" }
        val ui = Ui(activity)
        val box = LinearLayout(activity).apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0); addView(url, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        activity.showInteraction(AlertDialog.Builder(activity).setTitle(activity.t("Connect device to portal")).setView(box)
            .setPositiveButton(activity.t("Connect device to portal")) { _, _ -> connect(url.text.toString()) }
            .setNeutralButton(activity.t("Check linking / sync")) { _, _ ->
                if (activity.portal.isBlank()) activity.toast(activity.t("Enter your deployed portal URL first."))
                else sync(false, true) { activity.playlistPage?.renderList() }
            }.setNegativeButton(activity.t("Cancel"), null).create())
    }

    /** Registers the device code with the portal at [input] and keeps its token; a registered device only syncs. */
    fun connect(input: String) {
        if (input.isBlank()) return activity.toast(activity.t("Enter your deployed portal URL first."))
        val base = try { PortalAddress.normalize(input) } catch (e: IllegalArgumentException) { return activity.toast(e.message.orEmpty()) }
        if (activity.vault["portalToken"] != null) {
            if (base != activity.portal) return activity.toast(activity.t("Changing portal requires clearing app data; this creates a new device code."))
            return sync(false, true) { activity.playlistPage?.renderList() }
        }
        activity.toast(activity.t("Device registration is in progress."))
        if (registering) return
        registering = true
        val code = activity.code
        activity.worker.execute {
            val token = runCatching { Net.json("$base/api/devices", "POST", JSONObject().put("code", code)).getString("token") }
            activity.runOnUiThread {
                registering = false
                if (activity.destroyed) return@runOnUiThread
                if (token.isSuccess && activity.vault.put("portalToken", token.getOrThrow())) {
                    activity.portal = base
                    sync(false, true) { activity.playlistPage?.renderList() }
                } else activity.toast(activity.t("Connection failed. Check the settings and try again."))
            }
        }
    }

    /** Asks the user to approve or reject the pending link request, and answers the portal. */
    private fun confirm(base: String, token: String, request: String, account: String) {
        fun answer(approve: Boolean) = activity.worker.execute {
            val result = runCatching { Net.json("$base/api/device/link", "POST", JSONObject().put("request", request).put("approve", approve), token) }
            activity.runOnUiThread {
                if (activity.destroyed) return@runOnUiThread
                when {
                    result.isFailure -> activity.toast(activity.t("Connection failed. Check the settings and try again."))
                    !approve -> activity.toast(activity.t("Request rejected."))
                    else -> {
                        activity.toast(activity.t("Device linked. Syncing playlists…"))
                        sync(false, true) { activity.playlistPage?.renderList() }
                    }
                }
            }
        }
        activity.showInteraction(AlertDialog.Builder(activity).setTitle(activity.t("Confirm device linking"))
            .setMessage(activity.tf("Allow %1\$s to manage playlists on this device? Only approve your own account.", account))
            .setPositiveButton(activity.t("Approve")) { _, _ -> answer(true) }
            .setNegativeButton(activity.t("Reject")) { _, _ -> answer(false) }.create())
    }

    /** Keeps [list] as the synced playlists; a connected synced playlist that is gone is ended. */
    private fun apply(list: List<Source>) {
        if (list.isEmpty()) activity.vault.remove("portalSources")
        else activity.vault.put("portalSources", JSONArray(list.map { it.json() }).toString())
        activity.sources = list
        val current = activity.source
        if (current != null && current.id.isNotBlank() && list.none { it.id == current.id }) activity.revokeSyncedSource()
        else activity.playlistPage?.renderList()
    }

    companion object {
        /** The playlists a device state gives: a linked device's, none when unlinked, null while a request is pending. */
        fun playlists(state: JSONObject): List<Source>? = when (state.getString("state")) {
            "linked" -> sources(state.getJSONArray("playlists"))
            "unlinked" -> emptyList()
            "pending" -> null
            else -> throw IOException("Unknown device state")
        }

        private fun sources(array: JSONArray) = (0 until array.length()).map { Source.from(array.getJSONObject(it)) }
    }
}
