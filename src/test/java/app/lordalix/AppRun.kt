package app.lordalix

import android.os.Looper
import stubs.AndroidKeyStoreProvider
import stubs.XtreamStub
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.file.Paths

/** Starts the program as a user would: the stand-ins running, then MainActivity. */
class AppRun : AutoCloseable {
    val provider = XtreamStub(0).start(Paths.get("src/test/resources/xtream/provider.json"))
    var controller: ActivityController<MainActivity> = launch()
    val activity: MainActivity get() = controller.get()

    init { AndroidKeyStoreProvider.install() }

    fun launch(): ActivityController<MainActivity> {
        AndroidKeyStoreProvider.install()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }
    }

    /** Ends the activity and starts it again, as after a restart. */
    fun restart() {
        controller.pause().stop().destroy()
        launch()
    }

    /** Runs the main looper until [done] holds, letting background work finish. */
    fun until(what: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The clock moves with real time, so the player's timed work runs too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; screen: ${texts(root())}" }
            Thread.sleep(10)
        }
    }

    /** The settings panel while it shows, else the activity's window. */
    fun root(): View = activity.settingsWindow?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    fun <T : View> tagged(tag: String, root: View = root()): T? = all(root).firstOrNull { it.tag == tag } as T?

    fun all(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> = all(root).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    fun type(tag: String, value: String) = tagged<TextView>(tag)!!.setText(value)

    fun click(tag: String, root: View = root()) {
        checkNotNull(tagged<View>(tag, root)) { "No view tagged $tag; screen: ${texts(root)}" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun close() {
        runCatching { controller.pause().stop().destroy() }
        provider.stop()
    }
}
