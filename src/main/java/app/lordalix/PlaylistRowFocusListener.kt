/*
 * Forwards a playlist row's focus changes to PlaylistPage.onRowFocusChange, with the row, item,
 * page and first/last flags captured at build time.
 */
package app.lordalix

import android.view.View
import android.widget.LinearLayout

class PlaylistRowFocusListener(
    @JvmField val layout: LinearLayout,
    @JvmField val item: PlaylistHost.Item,
    @JvmField val page: PlaylistPage,
    @JvmField val isFirst: Boolean,
    @JvmField val isLast: Boolean
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        PlaylistPage.onRowFocusChange(layout, item, page, isFirst, isLast, view, hasFocus)
    }
}
