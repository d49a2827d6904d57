/*
 * Stores playback and subtitle settings in a private SharedPreferences file, with subtitle
 * languages kept in a SubtitleAccount. Getters return a default when nothing is stored, and some
 * setters clamp their input. The companion supplies the colour palette, the Dolby MIME list and
 * language display names. Its applyStyle turns the stored style into a SubtitleView caption style.
 */
package app.lordalix

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import androidx.media3.common.MimeTypes
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import java.util.Locale

class PlaybackPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("playback_prefs", Context.MODE_PRIVATE)
    private val account = SubtitleAccount(context)
    /**
     * True only on television UI mode; it changes just the default subtitle size, 20 instead of
     * 16.
     */
    private val tv = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * The flag makes this run once per preferences file, so later constructions keep the user's
     * colour and opacity. apply() updates memory at once and writes to disk in the background.
     */
    init {
        // One-time reset of subtitle colour and opacity.
        if (!prefs.getBoolean("style_v76_reset", false)) {
            prefs.edit()
                .putInt("sub_color", 0)
                .putInt("sub_opacity", 100)
                .putBoolean("style_v76_reset", true)
                .apply()
        }
    }
    /** Whether Dolby audio tracks are preferred. */
    var preferDolby: Boolean
        get() = prefs.getBoolean("prefer_dolby", true)
        set(value) = prefs.edit().putBoolean("prefer_dolby", value).apply()
    /** Preferred subtitle languages, at most three. */
    var subtitleLanguages: List<String>
        get() = account.languages.take(3)
        set(value) { account.languages = value.take(3) }

    /**
     * The !! relies on the non-null default, which is returned whenever the key is absent.
     */
    var vodAudio: String
        get() = prefs.getString("vod_audio", "original")!!
        set(value) = prefs.edit().putString("vod_audio", value).apply()

    var vodSubtitle: String
        get() = prefs.getString("vod_subtitle", "original")!!
        set(value) = prefs.edit().putString("vod_subtitle", value).apply()

    var autoNextEpisode: Boolean
        get() = prefs.getBoolean("auto_next", true)
        set(value) = prefs.edit().putBoolean("auto_next", value).apply()

    /** The VOD subtitle choice comes first unless it is "original", followed by the saved languages. */
    fun subtitlePriority(): List<String> = (listOf(vodSubtitle).filterNot { it == "original" } + subtitleLanguages).distinct()

    var subtitlesOnByDefault: Boolean
        get() = prefs.getBoolean("subs_default_on", true)
        set(value) = prefs.edit().putBoolean("subs_default_on", value).apply()

    /**
     * Writes are clamped to 10..48 sp, so 60 is stored as 48.
     */
    var styleSize: Int
        get() = prefs.getInt("sub_size", if (tv) 20 else 16)
        set(value) = prefs.edit().putInt("sub_size", value.coerceIn(10, 48)).apply()

    /**
     * Holds an index into COLORS, not a colour value; applyStyle falls back to White for an
     * out-of-range index.
     */
    var styleColor: Int
        get() = prefs.getInt("sub_color", 0)
        set(value) = prefs.edit().putInt("sub_color", value).apply()

    /**
     * Percentage clamped to 10..100 on write, so a value of 0 is stored as 10.
     */
    var styleOpacity: Int
        get() = prefs.getInt("sub_opacity", 100)
        set(value) = prefs.edit().putInt("sub_opacity", value.coerceIn(10, 100)).apply()

    var styleBold: Boolean
        get() = prefs.getBoolean("sub_bold", false)
        set(value) = prefs.edit().putBoolean("sub_bold", value).apply()

    var styleBackground: Boolean
        get() = prefs.getBoolean("sub_background", false)
        set(value) = prefs.edit().putBoolean("sub_background", value).apply()

    companion object {
        val COLORS = listOf(
            "White" to Color.WHITE,
            "Grey" to Color.rgb(210, 210, 214),
            "Yellow" to Color.rgb(255, 222, 89),
            "Cyan" to Color.rgb(125, 226, 240),
            "Green" to Color.rgb(124, 199, 127),
            "Purple" to Color.rgb(180, 160, 240)
        )
        /** Dolby audio MIME types. */
        val DOLBY_MIME_TYPES = arrayOf(
            MimeTypes.AUDIO_E_AC3_JOC,
            MimeTypes.AUDIO_E_AC3,
            MimeTypes.AUDIO_AC4,
            MimeTypes.AUDIO_AC3,
            MimeTypes.AUDIO_TRUEHD
        )

        // Fixed codes come first, then the OpenSubtitles table, then the English name of the part
        // before '-'. For example, "pt-BR" not in the table becomes "Portuguese". If the locale
        // has no name, the raw code is returned.
        fun languageName(code: String): String = when (code) {
            "fa" -> "Persian (Iran)"
            "ku" -> "Kurdish"
            "ckb" -> "Kurdish (Sorani)"
            "off" -> "Off"
            "original" -> "Original"
            else -> OpenSubtitles.LANGUAGES[code]
                ?: Locale(code.substringBefore('-')).getDisplayLanguage(Locale.ENGLISH).ifBlank { code }
        }


        fun applyStyle(view: SubtitleView?, p: PlaybackPrefs) {
            if (view == null) return
            val base = COLORS.getOrElse(p.styleColor) { COLORS[0] }.second
            // At 50% opacity the text alpha is 255*50/100f = 127.5, giving 127. The background
            // alpha is 160*50/100 = 80, and the drop shadow reuses the text alpha.
            val alpha = (255 * p.styleOpacity / 100f).toInt()
            val fill = Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base))
            val bg = if (p.styleBackground) Color.argb((160 * p.styleOpacity / 100f).toInt(), 0, 0, 0) else Color.TRANSPARENT
            // Ignore embedded styles and font sizes so the chosen style is always used.
            view.setApplyEmbeddedStyles(false)
            view.setApplyEmbeddedFontSizes(false)
            view.setStyle(CaptionStyleCompat(fill, bg, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.argb(alpha, 0, 0, 0), if (p.styleBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT))
            // A fixed sp size replaces SubtitleView's default size, which depends on the view's
            // height.
            view.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, p.styleSize.toFloat())
        }
    }
}
