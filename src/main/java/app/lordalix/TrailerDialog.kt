/*
 * Builds a full-screen trailer player: the init block lays out a black root holding a playback
 * stage, an error message overlay and a top button bar, then classifies the value once and routes
 * it to showYouTube, showMedia or fail. Whichever backend gets created is kept in web or exo so
 * that dismiss can tear it down, and every error path ends in fail, which only reveals the shared
 * message view. show must run before the window layout and immersive flags can be applied.
 */
package app.lordalix

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Full-screen dialog that plays a trailer inside the app.
 *
 * Two paths, classified by [TrailerSource]:
 *
 *   - YouTube → a WebView showing the YouTube embed page built by
 *               [TrailerSource.embedHtml].
 *   - Direct media → handed straight to a private ExoPlayer instance.
 *
 * A failed WebView load, an un-playable media URL or a WebView that cannot be
 * created at all is shown as an in-dialog message. On dismiss the WebView is
 * stopped and destroyed and the player released.
 *
 * "Open externally" is offered when an external URL can be derived; Back is
 * always offered.
 */
class TrailerDialog(
    context: Context,
    private val value: String,
    private val openExternally: (String) -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * Set only after a WebView was actually constructed; stays null on the Media and None paths
     * and after dismiss.
     */
    private var web: WebView? = null
    /**
     * Set only on the Media path; dismiss releases it and clears the reference so a second dismiss
     * does nothing.
     */
    private var exo: ExoPlayer? = null
    /**
     * Hidden until fail makes it visible; the same view serves every error, so a later failure
     * simply overwrites the text.
     */
    private val message: TextView = TextView(context).apply {
        setTextColor(Color.WHITE); textSize = 15f; gravity = Gravity.CENTER; visibility = View.GONE
        setPadding(dp(24), dp(24), dp(24), dp(24))
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        root.tag = "trailer-root"
        val stage = FrameLayout(context)
        root.addView(stage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the stage, so the message is drawn above the WebView or PlayerView instead
        // of being hidden behind it.
        root.addView(message, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Back / external buttons, top-left.
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        val back = button("← Back") { dismiss() }
        back.tag = "trailer-back"
        bar.addView(back, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)))
        val external = TrailerSource.externalUrl(value)
        if (external != null) {
            val extBtn = button("Open externally") {
                // Dismissing first stops and releases the in-app player before control is handed
                // to the external target.
                dismiss()
                openExternally(external)
            }
            extBtn.tag = "trailer-external"
            bar.addView(extBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)).apply { marginStart = dp(10) })
        }
        // The bar is added last, so it stays on top of both the stage and the message.
        root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        setContentView(root)
        app.lordalix.SafeArea.apply(bar)

        // Exactly one branch runs, so at most one of web and exo is ever set.
        when (val kind = TrailerSource.classify(value)) {
            is TrailerSource.Kind.YouTube -> showYouTube(stage, kind.id)
            is TrailerSource.Kind.Media -> showMedia(stage, kind.url)
            TrailerSource.Kind.None -> fail("No playable trailer is available.")
        }
    }

    /**
     * Truncates toward zero; at density 2.75, dp(24) is 66.0 and gives 66, while dp(10) at density
     * 1.5 gives 15.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    private fun button(label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        isAllCaps = false
        textSize = 13f
        setTextColor(Color.WHITE)
        setPadding(dp(14), 0, dp(14), 0)
        background = GradientDrawable().apply {
            setColor(Color.argb(200, 37, 38, 44)); cornerRadius = dp(10).toFloat()
        }
        // Each focus change installs a fresh drawable: red with a 2 dp white stroke when focused,
        // otherwise the same translucent grey as the initial background.
        setOnFocusChangeListener { _, f ->
            background = GradientDrawable().apply {
                setColor(if (f) Color.rgb(175, 25, 45) else Color.argb(200, 37, 38, 44))
                cornerRadius = dp(10).toFloat()
                if (f) setStroke(dp(2), Color.WHITE)
            }
        }
        setOnClickListener { onClick() }
    }

    private fun fail(msg: String) {
        message.text = msg
        message.visibility = View.VISIBLE
    }

    private fun showYouTube(stage: FrameLayout, id: String) {
        // Constructing a WebView can throw, for example when no system WebView is available, so
        // the exception becomes null and falls through to the message.
        val wv = runCatching { WebView(context) }.getOrNull()
        if (wv == null) {
            fail("This device cannot play the trailer inside the app.")
            return
        }
        web = wv
        wv.setBackgroundColor(Color.BLACK)
        wv.settings.javaScriptEnabled = true // the embed is an interactive player
        wv.settings.domStorageEnabled = true
        // The embed URL asks for autoplay, which would otherwise wait for a user gesture.
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Only main-frame failures count; failed sub-resources such as images or scripts
                // inside the embed leave the page as it is.
                if (request.isForMainFrame) {
                    fail("The trailer could not be loaded. Check the connection or open it externally.")
                }
            }
            // Main-frame navigations are blocked so the page stays on the embed;
            // leaving it is left to "Open externally".
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.isForMainFrame
        }
        stage.addView(wv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The base URL gives the inline HTML the EMBED_ORIGIN origin instead of an opaque data
        // origin.
        wv.loadDataWithBaseURL(TrailerSource.EMBED_ORIGIN, TrailerSource.embedHtml(id), "text/html", "utf-8", null)
        // Moves focus into the page so D-pad input reaches the embedded player.
        wv.requestFocus()
    }

    private fun showMedia(stage: FrameLayout, url: String) {
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(StreamHttp.mediaSourceFactory(context, false))
            .build()
        exo = player
        val view = PlayerView(context).apply {
            this.player = player
            useController = true
            setBackgroundColor(Color.BLACK)
        }
        stage.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Registered before prepare so that errors raised while preparing are also reported.
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Playback errors are shown as a message.
                fail("The trailer could not be played.")
            }
        })
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        view.requestFocus()
    }

    override fun show() {
        super.show()
        // Runs after super.show, once the window exists, and forces it to fill the screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Immersive-sticky hides both system bars; they return only briefly on a swipe.
        @Suppress("DEPRECATION")
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun dismiss() {
        // Loading about:blank after stopping halts any audio still playing in the page, and the
        // view is detached from its parent before destroy is called.
        web?.let {
            it.stopLoading()
            it.loadUrl("about:blank")
            (it.parent as? FrameLayout)?.removeView(it)
            it.destroy()
        }
        web = null
        // Safe when no player was created, since exo is then null.
        exo?.release()
        exo = null
        super.dismiss()
    }
}
