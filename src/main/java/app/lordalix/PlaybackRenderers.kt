/*
 * Configures the Media3 renderer factory and reports FFmpeg MP2 audio support for
 * PlaybackCapabilities.summary().
 */
package app.lordalix

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory

object PlaybackRenderers {
    /**
     * Decoder fallback lets a renderer try a lower-priority decoder when the first one fails to
     * initialise.
     */
    fun create(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            // Use extension decoders such as FFmpeg when they are available.
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

    fun audioStatus(): String {
        // isAvailable() is checked first, so the format and version are only queried once the
        // native library has loaded.
        val mp2 = FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_MPEG_L2)
        return "MP2 software decoder: " + if (mp2) "Available (FFmpeg ${FfmpegLibrary.getVersion()})" else "Unavailable"
    }
}
