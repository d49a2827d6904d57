/*
 * Opens a dialog where key/label pairs are reordered with D-pad keys, arrow buttons or dragging,
 * and every change is passed to onSave as the new list of keys. It edits a mutable copy of the
 * items and shares that copy and one selected index with ReorderAdapter and ReorderCallback, so
 * all three change the same state. Done, D-pad center or Enter dismisses the dialog, which calls
 * onDismiss.
 */
package app.lordalix

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

object ReorderDialog {
    /** Reorders keyed items with the arrow keys, the arrow buttons or the drag handle; every change is saved at once. */
    fun show(
        activity: Activity,
        title: String,
        items: List<Pair<String, String>>,
        selectedKey: String,
        onSave: (List<String>) -> Unit,
        onDismiss: () -> Unit
    ): AlertDialog {
        val data = items.toMutableList()
        // Shared with the adapter and the drag callback so all of them see the same selection
        val selected = Ref.IntRef()
        // An unknown key makes indexOfFirst return -1, which becomes 0; with no items the index
        // stays 0 and move rejects it.
        selected.element = data.indexOfFirst { it.first == selectedKey }.coerceAtLeast(0)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            isFocusable = true
            // Rows never take focus; focus stays on the list itself.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setBackgroundColor(Color.rgb(23, 24, 27))
        }
        // The adapter needs the helper to start drags and the callback needs the adapter, so the
        // adapter receives a lambda that reads helper only when a drag begins.
        lateinit var helper: ItemTouchHelper
        val adapter = ReorderAdapter(data, activity, selected, list) { helper }
        list.adapter = adapter
        helper = ItemTouchHelper(ReorderCallback(data, selected, adapter, onSave))
        helper.attachToRecyclerView(list)

        fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            addView(TextView(activity).apply { text = localized(activity, "Move with arrows or drag the handle. Changes save automatically."); setTextColor(Color.WHITE) })
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp((activity.resources.configuration.screenHeightDp - 210).coerceIn(100, 420))
            ))
        }
        fun move(delta: Int) {
            // For example, selected 2 with delta -1 gives target 1: the item moves from 2 to 1 and
            // rows 2 and 1 are redrawn; moving up from 0 does nothing.
            val target = selected.element + delta
            if (selected.element in data.indices && target in data.indices) {
                data.add(target, data.removeAt(selected.element))
                adapter.notifyItemMoved(selected.element, target); selected.element = target
                adapter.notifyItemChanged(selected.element - delta); adapter.notifyItemChanged(selected.element)
                persist(onSave, data); list.smoothScrollToPosition(selected.element)
            }
        }
        content.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            listOf("↑" to -1, "↓" to 1).forEach { (c, d) -> addView(Button(activity).apply { text = c; contentDescription = localized(activity, if (d < 0) "Move up" else "Move down"); setOnClickListener { move(d) } }) }
        })
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(content)
            .setPositiveButton(localized(activity, "Done"), null).create()
        dialog.setOnKeyListener { _, k, e ->
            when (k) {
                // The move happens on key down only, but both down and up are consumed.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { if (e.action == KeyEvent.ACTION_DOWN) move(if (k == KeyEvent.KEYCODE_DPAD_UP) -1 else 1); true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (e.action == KeyEvent.ACTION_UP) dialog.dismiss(); true }
                else -> false
            }
        }
        dialog.setOnDismissListener { onDismiss() }; dialog.show()
        list.scrollToPosition(selected.element); list.requestFocus(); return dialog
    }
    internal fun localized(a: Activity, key: String) = L10n.text(a, key)
    internal fun persist(onSave: (List<String>) -> Unit, items: List<Pair<String, String>>) = onSave(items.map { it.first })
}
