/*
 * Picks a drawable for a menu label and sets it, tinted white, as the start compound drawable of a
 * TextView.
 */
package app.lordalix

import android.graphics.Color
import android.widget.TextView

/**
 * Small matching glyphs for the native menu and settings lists.
 */
object MenuIcons {
    fun apply(view: TextView, label: String, sizeDp: Int = 16) {
        // Labels match exactly and are case-sensitive. Several labels share one icon, and any
        // unknown label gets menu_info.
        val drawable = when (label) {
            "Movies" -> R.drawable.menu_movie
            "Series" -> R.drawable.menu_series
            "Channels", "Live TV", "Live Tv Type" -> R.drawable.menu_live
            "Groups" -> R.drawable.menu_folder
            "Favorites" -> R.drawable.menu_star
            "Search" -> R.drawable.menu_search
            "Playlist", "Manage Categories" -> R.drawable.menu_list
            "Subtitles", "Audio & Subtitles" -> R.drawable.menu_subtitles
            "Audio" -> R.drawable.menu_audio
            "Picture" -> R.drawable.menu_picture
            "Settings", "More Settings", "More Options" -> R.drawable.menu_settings
            "App Info & Updates", "Audio info" -> R.drawable.menu_info
            "Check For Updates", "Refresh" -> R.drawable.menu_refresh
            "Full screen" -> R.drawable.menu_fullscreen
            "Exit" -> R.drawable.menu_power
            "Parental Control" -> R.drawable.menu_lock
            "Clear Cache" -> R.drawable.menu_delete
            "Content Strategy" -> R.drawable.menu_list
            "Playback Player" -> R.drawable.menu_movie
            "Auto Boot On Start" -> R.drawable.menu_power
            "Language Options" -> R.drawable.menu_language
            "Network" -> R.drawable.menu_network
            else -> R.drawable.menu_info
        }
        // dp is converted to px with truncation, so 16 dp at density 2.0 gives 32 px, and at
        // density 1.5 gives 24 px.
        val iconPx = (sizeDp * view.resources.displayMetrics.density).toInt()
        // mutate lets the white tint apply to this drawable without changing other uses of the
        // same resource. If the resource cannot be loaded, icon is null and the view's start icon
        // is cleared.
        val icon = view.context.getDrawable(drawable)?.mutate()?.apply {
            setTint(Color.WHITE)
            // Bounds are set by hand because setCompoundDrawablesRelative draws with the
            // drawable's existing bounds.
            setBounds(0, 0, iconPx, iconPx)
        }
        // Relative means the start side, which is the left in left-to-right layouts and the right
        // in right-to-left ones.
        view.setCompoundDrawablesRelative(icon, null, null, null)
        view.compoundDrawablePadding = (5 * view.resources.displayMetrics.density).toInt()
    }
}
