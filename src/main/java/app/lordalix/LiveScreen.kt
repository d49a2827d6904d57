package app.lordalix

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * The Live TV screen: the menu row, the group and channel lists on one half and the video on
 * the other, inside a [LiveBrowserFrame].
 */
class LiveScreen(private val activity: MainActivity, private var entries: List<Entry>) {
    private val density = activity.resources.displayMetrics.density
    val view = LiveBrowserFrame(activity).apply { tag = "live-frame" }
    private val menu = LogoMenuRow(activity).apply { tag = "live-menu" }
    private val groupList = ListView(activity).apply { tag = "live-groups"; itemsCanFocus = false }
    private val channelList = ListView(activity).apply { tag = "live-channels" }
    val video = FrameLayout(activity).apply { tag = "live-video"; setBackgroundColor(Color.BLACK) }
    private var groups: List<String> = emptyList()
    var channels: List<Entry> = emptyList()
        private set
    var group: String? = null
        private set

    init {
        listOf("Live TV", "Movies", "Series", "Settings", "Exit").forEach { label ->
            menu.addView(LogoMenuButton(activity).apply {
                text = activity.t(label)
                tag = "menu-$label"
                isFocusable = true
                MenuIcons.apply(this, label)
                isSelected = label == "Live TV"
                setOnClickListener { menuAction(label) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        view.addView(menu, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (LiveUiPolicy.NAV_HEIGHT_DP * density).toInt()))
        val body = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val lists = HalfWidthPanel(activity).apply { orientation = LinearLayout.HORIZONTAL }
        lists.addView(groupList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, LiveUiPolicy.GROUP_WEIGHT))
        lists.addView(channelList, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - LiveUiPolicy.GROUP_WEIGHT))
        body.addView(lists, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        body.addView(video, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        view.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = (LiveUiPolicy.NAV_LIST_GAP_DP * density).toInt()
        })
        video.addView(TextView(activity).apply {
            text = activity.t("Select a channel")
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        SafeArea.apply(view)
        groupList.setOnItemClickListener { _, _, position, _ -> openGroup(groups[position]) }
        render()
    }

    /** Rebuilds the group list and opens the current group (or the first). */
    fun render() {
        groups = CatalogOrder.groups(entries)
        groupList.adapter = rows(groups)
        if (entries.isEmpty()) {
            channelList.adapter = rows(listOf(activity.t("No live channels in this source.")))
            return
        }
        openGroup(group?.takeIf { it in groups } ?: groups.first())
    }

    fun openGroup(name: String) {
        group = name
        channels = CatalogOrder.channels(entries, name)
        channelList.adapter = rows(channels.map { "${it.channelNumber}  ${it.name}" })
    }

    private fun menuAction(label: String) {
        when (label) {
            "Settings" -> activity.openSettings()
            "Exit" -> activity.finish()
        }
    }

    fun release() {
    }

    private fun rows(labels: List<String>) = object : BaseAdapter() {
        override fun getCount() = labels.size
        override fun getItem(position: Int) = labels[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            ((convertView as? TextView) ?: TextView(activity).apply {
                setTextColor(Color.WHITE)
                textSize = 14f
                isSingleLine = true
                setPadding((10 * density).toInt(), 0, (10 * density).toInt(), 0)
                gravity = Gravity.CENTER_VERTICAL
                minHeight = (32 * density).toInt()
            }).apply { text = labels[position] }
    }
}
