/*
 * Lets ItemTouchHelper drag rows up or down, with swiping off, and applies each drag step to the
 * shared list at once: the pair is moved, the selection follows it, the adapter animates the move
 * and the new key order is saved.
 */
package app.lordalix

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ReorderCallback(
    private val data: MutableList<Pair<String, String>>,
    private val selected: Ref.IntRef,
    private val adapter: ReorderAdapter,
    private val onSave: (List<String>) -> Unit
) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    override fun onMove(rv: androidx.recyclerview.widget.RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
        val a = from.bindingAdapterPosition; val b = to.bindingAdapterPosition
        if (a < 0 || b < 0) return false
        // For example, a=3 and b=1 removes the item at 3 and inserts it at 1, shifting the items
        // at 1 and 2 down by one.
        data.add(b, data.removeAt(a)); selected.element = b
        adapter.notifyItemMoved(a, b); ReorderDialog.persist(onSave, data); return true
    }
    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {}
    override fun isLongPressDragEnabled() = true
    override fun clearView(rv: androidx.recyclerview.widget.RecyclerView, holder: RecyclerView.ViewHolder) {
        super.clearView(rv, holder); adapter.notifyDataSetChanged()
    }
}
