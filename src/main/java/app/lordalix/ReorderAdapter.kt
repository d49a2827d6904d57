/*
 * Builds and binds the rows of a reorderable list, each showing a pair's second string beside a
 * drag handle, and highlights the row whose index is in the shared selected counter. Tapping a row
 * or pressing its handle moves that selection and redraws the old and new rows. Pressing the
 * handle also starts a drag through the ItemTouchHelper returned by the lambda, which is read only
 * at that moment because the helper is built after this adapter.
 */
package app.lordalix

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ReorderAdapter(
    private val data: MutableList<Pair<String, String>>,
    private val activity: Activity,
    private val selected: Ref.IntRef,
    private val list: RecyclerView,
    private val helper: () -> ItemTouchHelper
) : RecyclerView.Adapter<ReorderHolder>() {
    override fun getItemCount() = data.size
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ReorderHolder {
        // Converts dp to pixels and truncates, e.g. 48 at density 2.5 gives 120 px.
        fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
        val line = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(48)
        }
        val label = TextView(activity).apply {
            setTextColor(Color.WHITE); textSize = 16f; setPadding(dp(8), dp(8), dp(8), dp(8)); maxLines = 2
        }
        val handle = TextView(activity).apply {
            text = "☰"; textSize = 24f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            contentDescription = ReorderDialog.localized(activity, "Drag to move")
        }
        // Zero width with weight 1 gives the label all the width left after the fixed 56dp handle.
        line.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        line.addView(handle, LinearLayout.LayoutParams(dp(56), dp(48)))
        return ReorderHolder(line, label, handle)
    }
    override fun onBindViewHolder(holder: ReorderHolder, position: Int) {
        holder.label.text = data[position].second
        // Every row's background is reset, not only the selected one's, because recycled rows may
        // still carry an old highlight.
        holder.line.setBackgroundColor(if (position == selected.element) Color.rgb(128, 23, 40) else Color.TRANSPARENT)
        // The position is read at click time, not bind time, because rows move after binding;
        // NO_POSITION means the row is not currently bound to a place in the adapter.
        holder.line.setOnClickListener { if (holder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener; val old = selected.element; selected.element = holder.bindingAdapterPosition; notifyItemChanged(old); notifyItemChanged(selected.element); list.requestFocus() }
        holder.handle.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN && holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                val old = selected.element; selected.element = holder.bindingAdapterPosition
                notifyItemChanged(old); notifyItemChanged(selected.element); helper().startDrag(holder)
            }
            // Returning false leaves the touch event unconsumed.
            false
        }
    }
}
