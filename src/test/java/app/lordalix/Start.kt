/*
 * The first screen counts as shown once either the playlist page or live TV exists. The root view
 * is then drawn into a bitmap by Robolectric's native graphics, so at mdpi the PNG is 960 by 540
 * pixels.
 */
package app.lordalix

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start: the stand-ins running, MainActivity launched under Robolectric; prints
 * the texts the window shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class Start {
    @Test fun start() = AppRun().use { app ->
        println("Xtream stand-in: ${app.provider.url()} (demo / secret)")
        app.until("first screen") { app.activity.playlistPage != null || app.activity.live != null }
        app.texts(app.root()).forEach(::println)
        val view = app.root()
        // coerceAtLeast(1) keeps createBitmap, which rejects zero sizes, from failing if the root
        // has not been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
