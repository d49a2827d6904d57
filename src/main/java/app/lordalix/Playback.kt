/*
 * Wraps one ExoPlayer shown in a PlayerView and drives it through play, restart, stop and release,
 * building a fresh media source for each attempt in start. The player listener and a
 * self-rescheduling stall check on the main-looper handler both feed live problems into the same
 * recovery. A live error is retried after a delay chosen by the window, container or generic
 * rules, while VOD errors and spent retries become a report kept in error and shown in a dialog.
 * play resets the shared state (entry, live, failures, the stall baseline) before start reads it,
 * and release must come last.
 */
package app.lordalix

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * The app's player: an ExoPlayer in a [PlayerView], with the live recovery rules and the
 * playback error report. Live TV and the VOD screens hand it what to play.
 */
class Playback(private val activity: MainActivity) {
    val view = PlayerView(activity).apply { useController = false; tag = "player-view" }
    val player: ExoPlayer = ExoPlayer.Builder(activity, PlaybackRenderers.create(activity)).build().also { view.player = it }
    /**
     * stop and release invalidate the tracker; each start begins a new attempt, whose listener is
     * attached to that attempt's source.
     */
    private val tracker = PlaybackAttemptTracker()
    private val handler = Handler(Looper.getMainLooper())
    private val windowRecovery = LiveWindowRecovery()
    private val containerRecovery = LiveContainerRecovery()
    val pictures = PicturePreferences(activity) { null }
    var entry: Entry? = null
        private set
    var live = false
        private set
    /** What is added to the media item, e.g. an attached subtitle file. */
    var subtitles: List<MediaItem.SubtitleConfiguration> = emptyList()
    var error: String? = null
        private set
    /** Checked before a live stream restarts; false stops it (e.g. its category was locked). */
    var accessAllowed: () -> Boolean = { true }
    var onEnded: () -> Unit = {}
    var onStateChanged: () -> Unit = {}
    /**
     * Counts generic live retries; it returns to 0 on play and whenever the player reaches READY.
     */
    private var failures = 0
    /**
     * -1 makes the first stall check after a start record the current position as fresh progress.
     */
    private var lastPosition = -1L
    private var lastProgress = 0L
    private var errorDialog: AlertDialog? = null

    init {
        applyPicture(pictures.load())
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = failed(error)
            override fun onPlaybackStateChanged(state: Int) {
                // Resetting here makes the three-retry limit apply to each outage rather than to
                // the whole session.
                if (state == Player.STATE_READY) failures = 0
                // A live stream that ends gets no onEnded; its position stops advancing, so the
                // stall check restarts it.
                if (state == Player.STATE_ENDED && !live) onEnded()
                onStateChanged()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) = onStateChanged()
        })
        // checkStall reposts itself, so this first post keeps it running until release clears the
        // handler.
        handler.postDelayed(::checkStall, LiveRecoveryPolicy.CHECK_MS)
    }

    /** Plays [entry]; live streams get the fast retry policy, VOD starts at [startMs]. */
    fun play(entry: Entry, live: Boolean, startMs: Long = 0) {
        // Files attached to another title are dropped; the subtitle and audio preferences steer each title.
        if (entry != this.entry) subtitles = emptyList()
        player.trackSelectionParameters = PlayerSubtitles.preferences(player.trackSelectionParameters, PlaybackPrefs(activity), live)
        this.entry = entry
        this.live = live
        error = null
        errorDialog?.dismiss()
        // Recovery state and the retry count from the previous title must not carry over to this
        // one.
        windowRecovery.reset()
        containerRecovery.reset()
        failures = 0
        start(startMs)
    }

    private fun start(startMs: Long) {
        // Requires entry to be set by play first; without one nothing is prepared.
        val entry = entry ?: return
        val attempt = tracker.begin()
        val factory = StreamHttp.mediaSourceFactory(activity, live)
        if (live) factory.setLoadErrorHandlingPolicy(FastLiveLoadPolicy())
        // A blank MIME type becomes null, leaving the format to be inferred.
        val item = MediaItem.Builder().setUri(entry.url).setMimeType(entry.mimeType.ifBlank { null })
            .setSubtitleConfigurations(subtitles).build()
        val source = factory.createMediaSource(item)
        source.addEventListener(handler, tracker.listener(attempt))
        player.setMediaSource(source, startMs)
        player.prepare()
        player.playWhenReady = true
        // A new attempt gets the full stall window before it can be restarted again.
        lastPosition = -1
        lastProgress = SystemClock.elapsedRealtime()
        PlaybackPrefs.applyStyle(view.subtitleView, PlaybackPrefs(activity))
    }

    /** Prepares the same item again at the current position (live: at the live edge). */
    fun restart() {
        if (live) start(0) else start(player.currentPosition)
    }

    fun stop() {
        // entry becomes null, which turns pending retries and the stall check into no-ops.
        tracker.invalidate()
        player.stop()
        entry = null
        error = null
    }

    fun release() {
        // Drops the stall loop and any pending retries, so nothing runs after the player is
        // released.
        handler.removeCallbacksAndMessages(null)
        errorDialog?.dismiss()
        tracker.invalidate()
        player.release()
    }

    /** fit, zoom or stretch. */
    fun applyPicture(mode: String) {
        view.resizeMode = when (mode) {
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    companion object {
        /**
         * PICTURE_LABELS[i] describes PICTURE_MODES[i]; the settings page splits each label on " —
         * " into title and subtitle.
         */
        val PICTURE_MODES = listOf("fit", "zoom", "stretch")
        val PICTURE_LABELS = listOf("Fit — whole picture, may show bars", "Zoom (crop) — fills screen, cuts edges", "Stretch — fills screen, changes proportions")

        /** Applies the picture size to the playing screen at once and keeps it. */
        fun choosePicture(activity: MainActivity, pictures: PicturePreferences, mode: String) {
            // The mode is applied before saving, so a failed save still changes the picture for
            // this session.
            activity.playback?.applyPicture(mode)
            if (runCatching { pictures.save(mode) }.isFailure) activity.toast(activity.t("Picture size applied for this session; preference could not be saved."))
        }
    }

    private fun failed(error: PlaybackException) {
        if (activity.destroyed) return
        // A live stream whose access was revoked stops with a notice instead of retrying or
        // reporting.
        if (live && !accessAllowed()) return blocked()
        val status = PlaybackDiagnostics.httpStatus(error)
        // The first matching case wins: VOD or a non-media response gets no retry, window recovery
        // restarts at once, container recovery waits its own delay, and a generic retryable error
        // waits retryDelay(failures) while fewer than three have been used. For example, the first
        // three such errors use retryDelay(0), (1) and (2); a fourth is reported unless READY was
        // reached in between.
        val delay = when {
            !live || tracker.nonMediaResponse(error) -> null
            windowRecovery.allow(error.errorCode, live, entry != null, activity.foreground, player.playWhenReady, accessAllowed()) -> 0L
            containerRecovery.claim(error.errorCode, status, live, tracker.emptyTsResponse(error)) -> containerRecovery.retryDelayMs
            LiveRecoveryPolicy.retryable(error.errorCode, status) && failures < 3 -> LiveRecoveryPolicy.retryDelay(failures++)
            else -> null
        }
        if (delay != null) {
            // The retry checks entry again, so a stop during the delay cancels it.
            handler.postDelayed({ if (entry != null) start(0) }, delay)
            return
        }
        val source = if (activity.source?.type == "m3u") "M3U" else "Xtream"
        // An explicit MIME type wins over one inferred from the URL; anything but HLS or DASH is
        // reported as Progressive.
        val stream = when (entry?.mimeType?.ifBlank { null } ?: StreamFormats.mimeType(entry?.url.orEmpty())) {
            MimeTypes.APPLICATION_M3U8 -> "HLS"
            MimeTypes.APPLICATION_MPD -> "DASH"
            else -> "Progressive"
        }
        val text = PlaybackDiagnostics.report(error, source, stream, tracker.phaseFor(error)) + "\n\n" + tracker.detailsFor(error) +
            (if (tracker.nonMediaResponse(error)) "\n\nThe provider answered with a page that is not a media stream." else "")
        // While error is set, checkStall does nothing, so the report is not hidden by a restart;
        // play clears it.
        this.error = text
        onStateChanged()
        errorDialog = AlertDialog.Builder(activity).setTitle(activity.t("Playback error")).setMessage(text)
            .setPositiveButton(activity.t("Retry")) { _, _ -> entry?.let { play(it, live, if (live) 0 else player.currentPosition) } }
            .setNegativeButton(activity.t("Close"), null).create().also { activity.showInteraction(it) }
    }

    /** Restarts a live stream that makes no progress for [LiveRecoveryPolicy.STALL_MS]. */
    private fun checkStall() {
        // Reposting first keeps the loop alive through the early return below.
        handler.postDelayed(::checkStall, LiveRecoveryPolicy.CHECK_MS)
        if (!live || entry == null || error != null || !player.playWhenReady) return
        val now = SystemClock.elapsedRealtime()
        val position = player.currentPosition
        containerRecovery.observeProgress(now, position, player.isPlaying)
        // Any change of position counts as progress; only a position frozen for longer than
        // STALL_MS since the last change restarts the stream, and start then resets the baseline.
        if (position != lastPosition) {
            lastPosition = position
            lastProgress = now
        } else if (now - lastProgress > LiveRecoveryPolicy.STALL_MS) {
            if (accessAllowed()) start(0) else blocked()
        }
    }

    /** A live channel whose category was locked meanwhile stops instead of restarting. */
    private fun blocked() {
        // stop clears entry, so the stall check and pending retries also stop.
        stop()
        activity.toast(activity.t("Unlock this category to resume playback."))
    }
}
