/*
 * Runs a native ExoPlayer video layer behind a WebView, driven by JSON commands from the page and
 * reporting its state back through emit. command dispatches each action: "open" closes any earlier
 * session, builds the player on the shared OkHttp client, adds a TextureView to the frame and
 * makes the web view transparent so the video shows through it. layout maps page coordinates onto
 * that view, and effects applies a color filter, an optional sharpening shader and equalizer and
 * loudness settings to the live player. A ticker on the main looper sends snapshots every 250 ms
 * while a player exists, and close undoes open and restores the opaque background.
 */
package com.cymenix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.TextureView
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.cymenix.core.Http
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import org.json.JSONObject

internal class NativePlayback(
    private val activity: Activity,
    private val frame: FrameLayout,
    private val web: WebView,
    private val emit: (JSONObject) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var texture: TextureView? = null
    /**
     * Set by each "open" and echoed in every snapshot; preview answers only when the request
     * carries the same value, so stale requests from an earlier open get nothing.
     */
    private var generation = 0L
    private var opaqueBackground = 0xFF0E1013.toInt()
    private var lastError = ""
    private var equalizer: Equalizer? = null
    private var loudness: LoudnessEnhancer? = null
    /**
     * Audio session the current equalizer and enhancer are attached to; 0 means none are attached.
     */
    private var effectSession = 0
    /**
     * Last effect values, reapplied when the player reaches STATE_READY because audio effects
     * cannot attach before a session exists.
     */
    private var effectValues: JSONObject? = null
    /**
     * Reschedules itself only while a player exists, so after close the chain stops on its next
     * run without emitting.
     */
    private val ticker = object : Runnable {
        override fun run() {
            snapshot()
            if (player != null) handler.postDelayed(this, 250)
        }
    }

    fun setOpaqueBackground(color: Int) {
        // The or forces full alpha, so 0x00123456 becomes 0xFF123456 and the web view never turns
        // translucent.
        opaqueBackground = color or 0xFF000000.toInt()
        // While a video is shown, the web view must stay transparent; close applies the stored
        // color later.
        if (texture == null) web.setBackgroundColor(opaqueBackground)
    }

    /**
     * Each release is wrapped separately so one failure still lets both fields be cleared;
     * resetting effectSession to 0 makes the next apply create fresh effects.
     */
    private fun releaseAudioEffects() {
        runCatching { equalizer?.release() }
        runCatching { loudness?.release() }
        equalizer = null
        loudness = null
        effectSession = 0
    }

    private fun effects(v: JSONObject) {
        // Copied through toString so later changes to the caller's object do not alter the saved
        // values.
        effectValues = JSONObject(v.toString())
        // Percent settings are clamped and turned into factors, e.g. pictureBrightness 120 gives
        // 1.2.
        val brightness = v.optDouble("pictureBrightness", 100.0).coerceIn(50.0, 150.0) / 100.0
        val contrast = v.optDouble("pictureContrast", 100.0).coerceIn(50.0, 150.0) / 100.0
        val saturation = v.optDouble("pictureSaturation", 100.0).coerceIn(0.0, 200.0) / 100.0
        val temperature = v.optDouble("colorTemp", 0.0).coerceIn(-100.0, 100.0) / 100.0
        val colors = android.graphics.ColorMatrix()
        colors.setSaturation(saturation.toFloat())
        // Saturation is applied first and this scale second; offset keeps mid-gray fixed under
        // contrast: contrast 1.2 gives offset -25.6, so 128 maps to 128*1.2-25.6 = 128.
        val scale = (brightness * contrast).toFloat()
        val offset = (128 * (1 - contrast)).toFloat()
        // Brightness/contrast scale with a warm/cool shift between the red and blue channels
        colors.postConcat(
            android.graphics.ColorMatrix(
                floatArrayOf(
                    (1 + 0.12 * temperature).toFloat() * scale, 0f, 0f, 0f, offset,
                    0f, scale, 0f, 0f, offset,
                    0f, 0f, (1 - 0.12 * temperature).toFloat() * scale, 0f, offset,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
        // Only the exact defaults give the identity, which removes the layer paint instead of
        // filtering with a no-op matrix.
        val identity = brightness == 1.0 && contrast == 1.0 && saturation == 1.0 && temperature == 0.0
        texture?.setLayerPaint(if (identity) null else android.graphics.Paint().apply {
            colorFilter = android.graphics.ColorMatrixColorFilter(colors)
        })

        val sharpen = v.optDouble("sharpen", 0.0).coerceIn(0.0, 100.0) / 100.0
        // RuntimeShader needs API 33, so on older devices sharpen and superRes are ignored.
        if (Build.VERSION.SDK_INT >= 33) {
            val superResolution = v.optInt("superRes", 0).coerceIn(0, 3)
            if (sharpen > 0 || superResolution > 0) {
                // Edge-aware sharpening that boosts mid-strength edges more than flat areas or hard edges
                val shader = RuntimeShader(
                    """
uniform shader content;
uniform float strength;
uniform float detail;
uniform float radius;
half4 main(float2 p){
    half4 c=content.eval(p);
    half3 l=content.eval(p-float2(radius,0.0)).rgb,r=content.eval(p+float2(radius,0.0)).rgb;
    half3 u=content.eval(p-float2(0.0,radius)).rgb,d=content.eval(p+float2(0.0,radius)).rgb;
    half3 avg=(l+r+u+d)*0.25;
    half3 delta=c.rgb-avg;
    half edge=max(max(abs(delta.r),abs(delta.g)),abs(delta.b));
    half weight=smoothstep(0.008,0.10,edge)*(1.0-smoothstep(0.24,0.55,edge));
    half3 enhanced=c.rgb+delta*(half(strength)+half(detail)*weight);
    return half4(clamp(enhanced,half3(0.0),half3(c.a)),c.a);
}""".trimIndent()
                )
                // Strength reaches 2.2 at sharpen 100 and detail reaches 2.85 at superRes 3;
                // detail only adds where the shader's edge weight is high, mostly edges between
                // 0.10 and 0.24.
                shader.setFloatUniform("strength", (sharpen * 2.2).toFloat())
                shader.setFloatUniform("detail", superResolution * 0.95f)
                // Sampling offset in pixels for the four neighbours; any unlisted superPrecision
                // uses 1.35.
                shader.setFloatUniform(
                    "radius",
                    when (v.optString("superPrecision")) {
                        "smooth" -> 1f
                        "quality" -> 1.8f
                        else -> 1.35f
                    }
                )
                texture?.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"))
            } else {
                texture?.setRenderEffect(null)
            }
        }

        val audioPreset = v.optString("audioPreset", "off")
        val audioAmount = v.optDouble("audioStrength", 50.0).coerceIn(0.0, 100.0) / 100.0
        // Without a session the color and shader settings still apply, and the audio part waits
        // for the STATE_READY listener to reapply effectValues.
        val session = player?.audioSessionId ?: 0
        if (session <= 0) return
        if (audioPreset == "off") {
            releaseAudioEffects()
            return
        }
        // Effects are rebuilt only when the session changes, so repeated calls just update levels.
        if (effectSession != session) {
            releaseAudioEffects()
            // Creation failures leave a null effect instead of throwing here.
            equalizer = runCatching { Equalizer(0, session) }.getOrNull()
            loudness = runCatching { LoudnessEnhancer(session) }.getOrNull()
            effectSession = session
        }
        // Preset gains for the bass, voice and treble groups
        val preset = when (audioPreset) {
            "bass" -> doubleArrayOf(9.0, 0.0, 0.0)
            "cinema" -> doubleArrayOf(5.0, 2.0, 4.0)
            "voice" -> doubleArrayOf(-2.0, 7.0, 2.0)
            "night" -> doubleArrayOf(-4.0, 4.0, -1.0)
            else -> doubleArrayOf(0.0, 0.0, 0.0)
        }
        val manualKeys = listOf("audioBass", "audioVoice", "audioTreble")
        equalizer?.let { eq ->
            val range = eq.bandLevelRange
            for (index in 0 until eq.numberOfBands) {
                val band = index.toShort()
                // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; bands below 250
                // Hz use the bass group, below 4000 Hz voice, the rest treble.
                val center = eq.getCenterFreq(band) / 1000.0
                val group = if (center < 250.0) 0 else if (center < 4000.0) 1 else 2
                // Worked example: cinema preset on a bass band with audioBass 0 and audioStrength
                // 50 gives (5*1.45+0)*0.5*100 = 362.5, set as 362 millibels and then clamped to
                // the device's band range.
                val level = (preset[group] * 1.45 + v.optDouble(manualKeys[group], 0.0)) * audioAmount * 100.0
                eq.setBandLevel(band, level.toInt().coerceIn(range[0].toInt(), range[1].toInt()).toShort())
            }
            eq.enabled = true
        }
        loudness?.let { enhancer ->
            val gain = ((v.optDouble("audioGain", 0.0).coerceIn(0.0, 6.0) + if (audioPreset == "night") 3.0 else 1.5) * audioAmount * 100.0).toInt()
            enhancer.setTargetGain(gain)
            enhancer.enabled = true
        }
        // Throws when neither effect could be created; the "effects" command passes this to its
        // caller, while the ready listener swallows it.
        check(equalizer != null || loudness != null) { "设备未提供原生音效接口" }
    }

    private fun snapshot() {
        // Times are in seconds, and an unknown duration is sent as 0; paused follows
        // playWhenReady, so buffering while meant to play reports neither playing nor paused.
        val p = player ?: return
        emit(JSONObject()
            .put("generation", generation)
            .put("position", p.currentPosition / 1000.0)
            .put("duration", if (p.duration == C.TIME_UNSET) 0 else p.duration / 1000.0)
            .put("buffered", p.bufferedPosition / 1000.0)
            .put("playing", p.isPlaying)
            .put("paused", !p.playWhenReady)
            .put("state", p.playbackState)
            .put("width", p.videoSize.width)
            .put("height", p.videoSize.height)
            .put("error", lastError))
    }

    private fun layout(p: JSONObject) {
        val view = texture ?: return
        // viewport is the page width in page units; with a 1920 px web view and viewport 960 the
        // scale is 2, so x 100 becomes 200 px. The floor of 1 avoids dividing by zero.
        val viewport = maxOf(1.0, p.optDouble("viewport", 1.0))
        val scale = web.width / viewport
        val x = (p.optDouble("x") * scale).toInt()
        val y = (p.optDouble("y") * scale).toInt()
        val width = (p.optDouble("w") * scale).toInt().coerceAtLeast(1)
        val height = (p.optDouble("h") * scale).toInt().coerceAtLeast(1)
        view.layoutParams = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = x
            topMargin = y
        }
        // Zoom scales about the view's center and the translation is in pixels, so layout size and
        // margins stay those of the unzoomed box.
        val zoom = p.optDouble("zoom", 1.0).coerceIn(0.25, 12.0).toFloat()
        val zx = (p.optDouble("zoomX", 0.0) * scale).toFloat()
        val zy = (p.optDouble("zoomY", 0.0) * scale).toFloat()
        view.pivotX = width / 2f
        view.pivotY = height / 2f
        view.scaleX = zoom
        view.scaleY = zoom
        view.translationX = zx
        view.translationY = zy
        if (p.has("clipW") && p.has("clipH")) {
            val clipX = p.optDouble("clipX") * scale
            val clipY = p.optDouble("clipY") * scale
            val clipW = p.optDouble("clipW") * scale
            val clipH = p.optDouble("clipH") * scale
            // On-screen origin of the zoomed view, used to map the clip rectangle back into view coordinates
            val fittedX = x + zx + (width - width * zoom) / 2.0
            val fittedY = y + zy + (height - height * zoom) / 2.0
            // Dividing by zoom maps the clip into the view's own unscaled coordinates; ceil and
            // floor keep whole pixels inside the clip. With the example above, clipX 0 and clipW
            // 200 give left 50 and right 150, the middle half.
            val left = Math.ceil((clipX - fittedX) / zoom).toInt().coerceIn(0, width)
            val right = Math.floor((clipX + clipW - fittedX) / zoom).toInt().coerceIn(left, width)
            val top = Math.ceil((clipY - fittedY) / zoom).toInt().coerceIn(0, height)
            val bottom = Math.floor((clipY + clipH - fittedY) / zoom).toInt().coerceIn(top, height)
            view.clipBounds = Rect(left, top, right, bottom)
        } else view.clipBounds = null
    }

    /**
     * Returns true for control actions and a JSONObject for preview, and throws for unknown
     * actions; control actions do nothing when no player exists.
     */
    fun command(p: JSONObject): Any {
        when (p.optString("action")) {
            "open" -> {
                // Closing first keeps at most one player and one texture alive.
                close()
                generation = p.optLong("generation")
                lastError = ""
                val decoder = p.optString("decoder", "software")
                // Puts the preferred kind of video decoder first
                val selector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                    val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    // sortedByDescending is stable, so decoders of the preferred kind move first
                    // and keep their default order; audio and other decoder values keep the
                    // default list.
                    if (MimeTypes.isVideo(mimeType) && decoder == "hardware") decoders.sortedByDescending { it.hardwareAccelerated }
                    else if (MimeTypes.isVideo(mimeType) && decoder == "software") decoders.sortedByDescending { it.softwareOnly }
                    else decoders
                }
                val renderers = DefaultRenderersFactory(activity)
                    .setMediaCodecSelector(selector)
                    .setEnableDecoderFallback(true)
                val mediaSources = androidx.media3.exoplayer.source.DefaultMediaSourceFactory(
                    OkHttpDataSource.Factory(Http.client)
                )
                val instance = ExoPlayer.Builder(activity, renderers)
                    .setMediaSourceFactory(mediaSources)
                    .setLoadControl(
                        DefaultLoadControl.Builder()
                            .setBufferDurationsMs(15_000, 60_000, 1_000, 2_500)
                            .build()
                    )
                    .build()
                // true lets the player handle audio focus.
                instance.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true
                )
                player = instance
                val view = TextureView(activity)
                texture = view
                // Index 0 puts the video beneath the frame's other children; 1x1 is only a
                // placeholder until layout sets the size.
                frame.addView(view, 0, FrameLayout.LayoutParams(1, 1))
                web.setBackgroundColor(Color.TRANSPARENT)
                layout(p)
                instance.setVideoTextureView(view)
                instance.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // The audio session exists by now, so saved effects are reapplied;
                        // failures are swallowed so the snapshot still goes out.
                        if (playbackState == Player.STATE_READY) effectValues?.let { current ->
                            runCatching { effects(current) }
                        }
                        snapshot()
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) = snapshot()
                    override fun onVideoSizeChanged(videoSize: VideoSize) = snapshot()
                    override fun onPlayerError(error: PlaybackException) {
                        // Kept in every snapshot until the next open clears it.
                        lastError = "${error.errorCodeName}: ${error.message.orEmpty()}"
                        snapshot()
                    }
                })
                val item = MediaItem.Builder().setUri(p.getString("url"))
                if (p.optBoolean("hls")) item.setMimeType(MimeTypes.APPLICATION_M3U8)
                instance.setMediaItem(item.build())
                instance.playWhenReady = true
                instance.prepare()
                // Removing first ensures only one ticker chain runs.
                handler.removeCallbacks(ticker)
                handler.post(ticker)
                return true
            }
            "layout" -> { layout(p); return true }
            "play" -> { player?.play(); return true }
            "pause" -> { player?.pause(); return true }
            "seek" -> {
                // value is in seconds; negatives seek to 0.
                player?.seekTo((p.optDouble("value", 0.0).coerceAtLeast(0.0) * 1000).toLong())
                return true
            }
            "speed" -> {
                player?.setPlaybackSpeed(p.optDouble("value", 1.0).toFloat())
                return true
            }
            "close" -> { close(); return true }
            "effects" -> {
                // Missing values fall back to an empty object, which resets the picture to
                // defaults and, once a session exists, releases audio effects.
                effects(p.optJSONObject("values") ?: JSONObject())
                return true
            }
            "preview" -> {
                val instance = player ?: return JSONObject()
                val expected = p.optDouble("position", -1.0)
                // A frame is captured only for the current open, in STATE_READY, and within 0.8 s
                // of the requested position; otherwise an empty object is returned.
                if (p.optLong("generation") != generation || expected < 0 || instance.playbackState != Player.STATE_READY ||
                    abs(instance.currentPosition / 1000.0 - expected) > 0.8) return JSONObject()
                val view = texture ?: return JSONObject()
                // The 224x126 thumbnail is JPEG encoded at quality 78 and Base64 without line
                // breaks, and the bitmap is recycled even if encoding throws.
                val bitmap = view.getBitmap(224, 126) ?: return JSONObject()
                try {
                    val out = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 78, out)
                    return JSONObject().put("jpeg", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                } finally {
                    bitmap.recycle()
                }
            }
        }
        // Reached only for unknown actions, since every known branch returns.
        error("未知原生播放指令")
    }

    fun close() {
        // Effects are released before the player because they are attached to its audio session;
        // player is cleared before release so ticker runs and snapshots stop.
        handler.removeCallbacks(ticker)
        releaseAudioEffects()
        effectValues = null
        val current = player
        player = null
        current?.release()
        texture?.let { frame.removeView(it) }
        texture = null
        web.setBackgroundColor(opaqueBackground)
    }
}
