/*
 * Shows a heading over either a message or a poster grid, switching between them by whether the
 * title list is empty. show replaces the list and notifies the adapter. The adapter builds or
 * recycles cards and asks PosterLoader for artwork, which decodes bitmaps on a three-thread pool,
 * caches up to 120 and posts results to the main thread. The pool and the cache live in the
 * companion and are shared by every instance, while close stops deliveries only for this view.
 */
package app.lordalix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** The movies and series catalogue: a poster grid under its heading. */
class VodCatalogView(context: Context) : LinearLayout(context) {
    private val density = resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating any fraction.
     */
    private fun dp(v: Int) = (v * density).toInt()
    private val posters = PosterLoader()
    private val heading = TextView(context).apply {
        tag = "vod-heading"
        textSize = 16f
        setTypeface(null, Typeface.BOLD)
        setTextColor(Color.WHITE)
        setPadding(dp(16), dp(10), dp(16), dp(8))
    }
    private val message = TextView(context).apply {
        tag = "vod-message"
        textSize = 14f
        setTextColor(Color.rgb(190, 190, 198))
        gravity = Gravity.CENTER
        setPadding(dp(24), 0, dp(24), 0)
    }
    val grid = GridView(context).apply {
        tag = "vod-grid"
        // Columns of at least 112dp fill the width: as many as fit, stretched to share the
        // leftover space.
        numColumns = GridView.AUTO_FIT
        columnWidth = dp(112)
        stretchMode = GridView.STRETCH_COLUMN_WIDTH
        horizontalSpacing = dp(10)
        verticalSpacing = dp(12)
        setPadding(dp(16), 0, dp(16), dp(16))
        clipToPadding = false
        isDrawSelectorOnTop = true
        // Drawn on top of the focused card, the selector is a transparent fill with a
        // VodTopBar.RED outline.
        selector = GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = dp(6).toFloat(); setStroke(dp(2), VodTopBar.RED) }
    }
    /** The titles the grid shows, in order. */
    var titles: List<Entry> = emptyList()
        private set
    /** Called with the title the user picks. */
    var onOpen: (Entry) -> Unit = {}

    init {
        orientation = VERTICAL
        addView(heading, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The message and the grid share the same weight; because one of them is always GONE, the
        // visible one takes all the space below the heading.
        addView(message, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(grid, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        grid.adapter = Posters()
        // getOrNull ignores a click whose position is no longer inside the current titles.
        grid.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> titles.getOrNull(position)?.let(onOpen) }
    }

    /** Shows [titles] under [heading]; [empty] stands in their place when there are none. */
    fun show(heading: String, titles: List<Entry>, empty: String) {
        this.heading.text = heading
        this.titles = titles
        message.text = empty
        // An empty list shows the message and hides the grid, and the reverse for any titles.
        message.visibility = if (titles.isEmpty()) View.VISIBLE else View.GONE
        grid.visibility = if (titles.isEmpty()) View.GONE else View.VISIBLE
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
    }

    /** Stops poster deliveries; the view is not used again. */
    fun close() = posters.close()

    /** A poster card per title: the artwork over its display title. */
    private inner class Posters : BaseAdapter() {
        override fun getCount() = titles.size
        override fun getItem(position: Int) = titles[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled card is reused as is. getView relies on child 0 being the poster and
            // child 1 being the title.
            val card = convertView as? LinearLayout ?: LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(3), dp(3), dp(3), dp(3))
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = GradientDrawable().apply { setColor(Color.rgb(24, 25, 31)); cornerRadius = dp(6).toFloat() }
                    clipToOutline = true
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)))
                addView(TextView(context).apply {
                    textSize = 12f
                    setTextColor(Color.WHITE)
                    maxLines = 2
                    // Setting both minimum and maximum lines to two keeps every card the same
                    // height whatever the title length.
                    minLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(2), dp(4), dp(2), 0)
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val entry = titles[position]
            val poster = card.getChildAt(0) as ImageView
            // A recycled card drops the poster of its earlier title; late loads for it are ignored.
            poster.setImageDrawable(null)
            poster.tag = entry.artwork
            // A cached poster is delivered at once inside load, so the tag must already be set
            // when this runs.
            posters.load(entry.artwork) { if (poster.tag == entry.artwork) poster.setImageBitmap(it) }
            (card.getChildAt(1) as TextView).text = VodTitles.display(entry.name)
            card.contentDescription = entry.name
            return card
        }
    }

    /** Loads poster images off the UI thread and delivers them on it until closed. */
    class PosterLoader {
        /**
         * Volatile because pool threads read it while the main thread sets it.
         */
        @Volatile private var closed = false
        private val main = Handler(Looper.getMainLooper())

        fun load(url: String, done: (Bitmap) -> Unit) {
            // Blank or non-HTTP artwork is never fetched, so the card keeps its plain rounded
            // background.
            if (url.isBlank() || !StreamFormats.isHttpUrl(url)) return
            // A cache hit is delivered on the calling thread without touching the pool.
            cache.get(url)?.let { done(it); return }
            pool.execute {
                // Checked before any network work, so tasks already queued when the view closes do
                // nothing.
                if (closed) return@execute
                val bitmap = runCatching {
                    (URL(url).openConnection() as HttpURLConnection).run {
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        // decodeStream yields null for undecodable data. Like a thrown timeout (10
                        // seconds to connect, 15 to read), that ends the task without a callback.
                        try { inputStream.use(BitmapFactory::decodeStream) } finally { disconnect() }
                    }
                }.getOrNull() ?: return@execute
                cache.put(url, bitmap)
                // Checked again on the main thread, because close may happen during the download.
                // The bitmap is still cached for other views.
                main.post { if (!closed) done(bitmap) }
            }
        }

        fun close() {
            closed = true
        }
    }

    companion object {
        /**
         * At most three poster downloads run at once across all catalogue views.
         */
        private val pool = Executors.newFixedThreadPool(3)
        private val cache = LruCache<String, Bitmap>(120)

        /** Drops the poster cache. */
        fun clearPosters() = cache.evictAll()
    }
}
