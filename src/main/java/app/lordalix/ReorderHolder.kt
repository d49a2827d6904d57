/*
 * Keeps a row's layout, label and handle so binding reuses them.
 */
package app.lordalix

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ReorderHolder(
    val line: LinearLayout, val label: TextView, val handle: TextView
) : RecyclerView.ViewHolder(line)
