package app.lordalix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.LinearLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** The movies and series catalogue: a poster grid under its heading. */
class VodCatalogView(context: Context) : LinearLayout(context) {

    /** Loads poster images off the UI thread and delivers them on it until closed. */
    class PosterLoader {
        @Volatile private var closed = false
        private val main = Handler(Looper.getMainLooper())

        fun load(url: String, done: (Bitmap) -> Unit) {
            if (url.isBlank() || !StreamFormats.isHttpUrl(url)) return
            cache.get(url)?.let { done(it); return }
            pool.execute {
                if (closed) return@execute
                val bitmap = runCatching {
                    (URL(url).openConnection() as HttpURLConnection).run {
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        try { inputStream.use(BitmapFactory::decodeStream) } finally { disconnect() }
                    }
                }.getOrNull() ?: return@execute
                cache.put(url, bitmap)
                main.post { if (!closed) done(bitmap) }
            }
        }

        fun close() {
            closed = true
        }
    }

    companion object {
        private val pool = Executors.newFixedThreadPool(3)
        private val cache = LruCache<String, Bitmap>(120)

        /** Drops the poster cache. */
        fun clearPosters() = cache.evictAll()
    }
}
