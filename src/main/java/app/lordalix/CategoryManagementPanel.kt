/*
 * Builds and shows a full-screen dialog where the user picks which categories stay visible in the
 * live, movie and series sections. show works on a private copy of the hidden sets and lays out
 * one scrolling column of checkboxes per section, in headings order. It links D-pad focus sideways
 * between the columns by row, and hands the copy to onSave only when Save is pressed. roundedBox,
 * column, label and action are small view builders used by show; label and action pass their
 * English text through L10n.text.
 */
package app.lordalix

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object CategoryManagementPanel {
    /**
     * Keys are the section ids looked up in sections and hidden. The linked map fixes the column
     * order, left to right (mirrored under right-to-left), and the order used for the focus links.
     */
    private val headings = linkedMapOf(
        "live" to "Live-TV Categories",
        "movie" to "Movie Categories",
        "series" to "TV Series Categories"
    )

    /**
     * Builds, shows and returns the dialog. sections gives the category names per section id and
     * hidden gives the names currently hidden. onSave receives the hidden sets per section id
     * after Save, including any ids in hidden that are not headings keys.
     */
    fun show(
        activity: Activity,
        sections: Map<String, List<String>>,
        hidden: Map<String, Set<String>>,
        onSave: (Map<String, Set<String>>) -> Unit
    ): Dialog {
        val dialog = Dialog(activity)
        // Read once here and used below to swap the left and right focus targets, because the
        // horizontal row of columns is laid out in mirrored order under right-to-left.
        val rtl = activity.resources.configuration.layoutDirection ==
            View.LAYOUT_DIRECTION_RTL
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val accent = Color.rgb(255, 52, 77)
        val panelColor = Color.rgb(13, 14, 16)
        val rowColor = Color.rgb(23, 24, 27)
        val mutedText = Color.rgb(171, 174, 182)
        // Copies every set, so toggles made before Cancel never reach the caller's sets.
        val selectedHidden = hidden.mapValues { it.value.toMutableSet() }.toMutableMap()
        // Gives every heading section a set, so the getValue lookups in the checkbox code cannot
        // fail for a section that is absent from hidden.
        headings.keys.forEach { section ->
            if (selectedHidden[section] == null) selectedHidden[section] = linkedSetOf()
        }
        // Filled in headings order with one list per section, empty when the section has no
        // categories; the focus linking and the initial focus below read it.
        val checkBoxesBySections = linkedMapOf<String, MutableList<CheckBox>>()

        val root = column(activity).apply {
            tag = "category-management-root"
            setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
            setBackgroundColor(panelColor)
        }
        root.addView(
            label(activity, "Manage Categories", 22f).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(38)
            )
        )
        root.addView(
            label(activity, "Checked categories are visible. Changes apply only when you save.", 12f, mutedText).apply {
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, activity.dp(8))
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val columns = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "category-management-columns"
        }
        // Height 0 with weight 1 lets the columns take all the height left between the title texts
        // and the button row.
        root.addView(
            columns,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        headings.forEach { (section, heading) ->
            val column = column(activity).apply {
                tag = "category-column-$section"
                setPadding(activity.dp(8), 0, activity.dp(8), 0)
            }
            // Width 0 with weight 1 for each of the three columns splits the width into equal
            // thirds.
            columns.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            column.addView(
                label(activity, heading, 16f).apply {
                    gravity = Gravity.CENTER
                    minHeight = activity.dp(44)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            val list = column(activity).apply { tag = "category-list-$section" }
            // The scroll view gets the column height left under the heading, so a long list
            // scrolls inside its own column.
            column.addView(
                ScrollView(activity).apply {
                    tag = "category-scroll-$section"
                    id = View.generateViewId()
                    isFillViewport = false
                    isVerticalScrollBarEnabled = true
                    addView(
                        list,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )

            // Blank names are dropped and duplicates collapsed, so each category gets exactly one
            // checkbox and one row index for the focus linking.
            val values = sections[section].orEmpty()
                .filter { it.isNotBlank() }
                .distinct()
            val checkBoxes = mutableListOf<CheckBox>()
            // Registered before the empty check so that even an empty section has an entry, which
            // the getValue calls in the focus loop rely on.
            checkBoxesBySections[section] = checkBoxes
            if (values.isEmpty()) {
                list.addView(
                    label(activity, "No categories available for this section.", 14f, mutedText).apply {
                        setPadding(activity.dp(8), activity.dp(20), activity.dp(8), activity.dp(20))
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                // Moves on to the next section; this section keeps an empty checkbox list.
                return@forEach
            }
            values.forEachIndexed { _, category ->
                val checkBox = CheckBox(activity).apply {
                    id = View.generateViewId()
                    tag = "category-$section-$category"
                    text = category
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    minHeight = activity.dp(40)
                    this.minimumHeight = activity.dp(40)
                    setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2))
                    maxLines = 2
                    buttonTintList = ColorStateList(
                        arrayOf(
                            intArrayOf(android.R.attr.state_checked),
                            intArrayOf()
                        ),
                        intArrayOf(accent, mutedText)
                    )
                    // Checked means visible, so a box starts unchecked only when its name is in
                    // the section's hidden set. Hidden names that have no checkbox stay in the set
                    // and are passed back on save.
                    isChecked = category !in selectedHidden.getValue(section)
                    background = roundedBox(activity, Color.TRANSPARENT)
                    // Each toggle updates the copied set at once; nothing is reported until Save.
                    setOnCheckedChangeListener { _, checked ->
                        val hiddenSet = selectedHidden.getValue(section)
                        if (checked) hiddenSet.remove(category) else hiddenSet.add(category)
                    }
                    // A focused row gets the darker fill and an accent border; when unfocused it
                    // is fully transparent.
                    setOnFocusChangeListener { view, focused ->
                        view.background = roundedBox(
                            activity,
                            if (focused) rowColor else Color.TRANSPARENT,
                            if (focused) accent else Color.TRANSPARENT
                        )
                    }
                }
                checkBoxes += checkBox
                list.addView(
                    checkBox,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                // A 1 dp divider follows each checkbox.
                list.addView(
                    View(activity).apply {
                        setBackgroundColor(Color.rgb(59, 30, 36))
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.dp(1)
                    )
                )
            }
        }

        // Link each checkbox sideways to the matching row of the neighbouring columns.
        val sectionNames = headings.keys.toList()
        // Row indexes are clamped to the neighbour's last row: if movie has a row 5 and live has
        // only 3 boxes, movie row 5 points left to live row 2. A neighbour with no boxes gets no
        // link, and focus does not skip over it to the column beyond.
        sectionNames.forEachIndexed { index, section ->
            val checkBoxes = checkBoxesBySections.getValue(section)
            checkBoxes.forEachIndexed { sectionRow, checkBox ->
                if (index > 0) {
                    val previous = checkBoxesBySections.getValue(sectionNames[index - 1])
                    if (previous.isNotEmpty()) {
                        val left = previous[sectionRow.coerceAtMost(previous.lastIndex)].id
                        // Under right-to-left the previous section's column is drawn on the right,
                        // so its id goes to nextFocusRightId instead.
                        if (rtl) checkBox.nextFocusRightId = left else checkBox.nextFocusLeftId = left
                    }
                }
                if (index < sectionNames.lastIndex) {
                    val next = checkBoxesBySections.getValue(sectionNames[index + 1])
                    if (next.isNotEmpty()) {
                        val right = next[sectionRow.coerceAtMost(next.lastIndex)].id
                        if (rtl) checkBox.nextFocusLeftId = right else checkBox.nextFocusRightId = right
                    }
                }
            }
        }

        // Keeps a second Save click from running onSave twice before the dialog is gone.
        var saved = false
        val buttons = LinearLayout(activity).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(0, activity.dp(10), 0, 0)
        }
        // Cancel only dismisses; the edited copy is discarded with the dialog.
        val cancel = action(activity, rowColor, accent, "Cancel", "category-cancel") { dialog.dismiss() }
        buttons.addView(cancel, LinearLayout.LayoutParams(activity.dp(112), activity.dp(42)).apply {
            marginEnd = activity.dp(12)
        })
        val save = action(activity, rowColor, accent, "Save", "category-save") {
            if (!saved) {
                saved = true
                dialog.dismiss()
                // Hands over plain Set copies of each section's hidden names.
                onSave(selectedHidden.mapValues { it.value.toSet() })
            }
        }
        buttons.addView(save, LinearLayout.LayoutParams(activity.dp(112), activity.dp(42)))
        root.addView(
            buttons,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        dialog.setContentView(root)
        // The window size, background and immersive flags are applied once the dialog is shown.
        // Focus goes to the first checkbox of the first section that has any, so D-pad navigation
        // starts inside the lists; if every section is empty, no focus is requested.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(roundedBox(activity, panelColor))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            checkBoxesBySections.values.firstNotNullOfOrNull { it.firstOrNull() }?.requestFocus()
        }
        dialog.show()
        return dialog
    }

    /**
     * strokeColor defaults to the fill color, so the 1 dp border blends into the fill unless a
     * different color is given.
     */
    private fun roundedBox(
        activity: Activity,
        color: Int,
        strokeColor: Int = color
    ) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = activity.dp(4).toFloat()
        setStroke(activity.dp(1), strokeColor)
    }

    private fun column(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun label(activity: Activity, value: String, size: Float, color: Int = Color.WHITE) =
        TextView(activity).apply {
            text = L10n.text(activity, value)
            textSize = size
            setTextColor(color)
        }

    /**
     * The minimum sizes are zeroed so the fixed 112 by 42 dp layout params set in show decide the
     * button size. The border turns from gray to focusColor while the button is focused.
     */
    private fun action(
        activity: Activity,
        color: Int,
        focusColor: Int,
        value: String,
        tag: String,
        onClick: () -> Unit
    ) = Button(activity).apply {
        text = L10n.text(activity, value)
        this.tag = tag
        id = View.generateViewId()
        isAllCaps = false
        textSize = 15f
        setTextColor(Color.WHITE)
        minWidth = 0
        this.minimumWidth = 0
        minHeight = 0
        this.minimumHeight = 0
        background = roundedBox(activity, color, Color.GRAY)
        setOnFocusChangeListener { view, focused ->
            view.background = roundedBox(activity, color, if (focused) focusColor else Color.GRAY)
        }
        setOnClickListener { onClick() }
    }

}
