/*
 * Wraps an ExoPlayer behind a JavaScript bridge so the web page can open, prepare, play, seek,
 * pick tracks and place the video of a "vod" or "live" stream. Results go back to the page as
 * evt() calls into window.__sabEvt. The constructor builds the player: renderers whose audio sink
 * accepts only PCM, downmixes multichannel audio and checks for audible samples; a codec selector
 * that drops decoders that already failed; and HTTP factories whose transfer listener counts open
 * network connections. A 250 ms tick polls the position and runs watchdogs for "no picture" and
 * "no sound". On decoder or output failures, onPlayerError, muted and audioError change a fallback
 * flag, stop the player and call prepareWhenFree with a fresh prepGen. Every delayed callback
 * compares its generation with prepGen, so work left over from an earlier attempt is dropped.
 */
package com.callalor.pro2

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.edit
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.BundledExtractorsAdapter
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegLibrary
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import java.io.IOException
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

@UnstableApi
class NativePlayer(private val act: MainActivity) {

    /**
     * Main-looper handler: ui() work, evt posts, the tick loop and delayed connection cuts all run
     * here, and release() clears every pending callback on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Sources HTTP réellement ouvertes (posées par l'écouteur de transfert). */
    private val openConns = AtomicInteger(0)
    /**
     * DataSources with a network transfer in progress. It is a concurrent set because loader
     * threads call the transfer listener; cutStale works on a snapshot of it.
     */
    private val liveSources = ConcurrentHashMap.newKeySet<DataSource>()
    /**
     * Lets prepareWhenFree call cutStale at most once per prepGen value; starting at -1 means it
     * never matches a real generation.
     */
    private var cutGen = -1 // génération pour laquelle les connexions ont déjà été coupées
    /**
     * Volatile because getState() reads it on the WebView bridge thread while the main thread
     * writes it.
     */
    @Volatile private var state = "NONE"     // NONE | IDLE | READY | PLAYING | PAUSED
    private var url = ""
    /**
     * Requested box as x, y, width, height on a 1920-wide page. The default full 1920×1080 box is
     * what layoutVideo treats as full screen.
     */
    private var rect = intArrayOf(0, 0, 1920, 1080)
    /**
     * Real pixel size of the stage, set by stageSize(); layoutVideo does nothing while the width
     * is still 0.
     */
    private var stageW = 0
    private var stageH = 0
    /**
     * JSON strings rebuilt by buildTracks and returned unchanged by tracks() and current(); open()
     * resets both to empty arrays.
     */
    private var trackJson = "[]"
    private var currentJson = "[]"
    /**
     * Cleared and refilled by every buildTracks, so an index from the page only means something
     * for the last list it received.
     */
    private val trackMap = HashMap<Int, Pair<Int, Int>>()   // index SAB -> (groupe, piste)
    /**
     * When false, onCues drops incoming cues; selecting a TEXT track turns it back on.
     */
    private var subsOn = true

    private val tv = act.isTv()
    /**
     * Model words containing "bot" in any case are removed and runs of spaces are collapsed. For
     * example "X Robot 5" becomes "X 5".
     */
    private val uaFull: String = "CallaLorPro/2 (Android ${MainActivity.ANDROID}; " +
        "${MainActivity.MODEL.replace(Regex("(?i)\\w*bot\\w*"), "").replace(Regex("\\s+"), " ").trim()})"
    private val prefs = act.getSharedPreferences("sab", Context.MODE_PRIVATE)
    /**
     * Clamped to 0..3. When "format" was never stored, the older "fill" key decides: 1 gives
     * format 1 (fill), anything else gives 2.
     */
    private var format = prefs.getInt("format",
        if (prefs.getInt("fill", 0) == 1) 1 else 2).coerceIn(0, 3)
    /**
     * Percentage snapped down to a BOOST_STEPS value, so a stored 180 loads as 150.
     */
    private var boost = snapBoost(prefs.getInt("renfort", 100))
    private var boostErr = ""      // pourquoi le renfort n'a pas pu s'installer
    /**
     * Incremented by every boostTo; the delayed note only fires if no later change has happened in
     * the meantime.
     */
    private var boostGen = 0
    private var enhancer: LoudnessEnhancer? = null
    /**
     * Audio session the current enhancer is bound to; 0 means no enhancer.
     */
    private var enhancerSession = 0
    private var playFrom = -1L      // position de référence pour le filet "pas une image en 6 s"
    private var videoDecoder = ""
    private var kind = ""           // "vod" | "live"
    private var audioDecoder = ""
    /**
     * Shared with PcmOnlySink: the audio thread sets loud when it sees a non-silent sample, and
     * the main thread clears it before each preparation or track test.
     */
    internal val level = AudioLevel()
    /**
     * When true, the codec selector offers no device decoders for formats FFmpeg supports, so the
     * FFmpeg audio renderer takes them. The start value comes from razSonFfmpeg. It is volatile
     * because the selector runs on the playback thread.
     */
    @Volatile private var softAudio = razSonFfmpeg()
    /**
     * Set once FFmpeg audio has itself failed; the selector then returns the device decoders
     * unchanged for the rest of this stream.
     */
    @Volatile private var noSoft = false
    @Volatile private var badVideo: Set<String> = emptySet()   // décodeurs vidéo écartés pour cette lecture
    /**
     * When set, prepareWhenFree builds the item with the HLS MIME type so the default factory
     * parses it as HLS.
     */
    @Volatile private var hlsTry = false
    /**
     * Position chosen by the first restart during a preparation. Chained restarts before READY
     * reuse it instead of the player's reset position. It is cleared on READY.
     */
    private var restartAt = -1L
    /**
     * Position at which the silence watchdog started counting; -1 means not started.
     */
    private var muteFrom = -1L
    /**
     * Stereo downmix stored for this device under "sonStereo"; a successful stereo trial turns it
     * on.
     */
    @Volatile private var stereo = prefs.getBoolean("sonStereo", false)
    // multicanal ramené en stéréo : demi-gain en mode téléphone, plein gain sinon
    internal val mixer = StereoMixer { n ->
        val m = stereoFrom(n)
        when {
            m == null -> null
            autoStereo -> FloatArray(m.size) { m[it] * 0.5f }
            stereo -> m
            else -> null
        }
    }
    /**
     * Recomputed on every open() because the audio outputs can change between streams.
     */
    @Volatile private var autoStereo = phoneStereo()
    /**
     * Start position used once by prepareWhenFree and then reset to -1; -1 means the default
     * start.
     */
    private var resumeMs = -1L
    /**
     * AudioTrack description (encoding, rate, channels, offload, tunnel) used only in diagnostic
     * notes.
     */
    private var audioOut = ""
    /**
     * Position at which the 10 s diagnostic timer started; -1 means not started.
     */
    private var diagFrom = -1L
    /**
     * Rebuilt by tick while playing after the first frame, and returned as is by stats() on the
     * bridge.
     */
    @Volatile private var statsJson = "{}"
    /**
     * Replaced as a whole new array, never changed in place, so a reader never pairs one frame's
     * PTS with another frame's release time.
     */
    @Volatile private var lastFrame = longArrayOf(-1, 0)    // (PTS média µs, horloge de lâchage ns) de la dernière image peinte
    /**
     * Reused window so syncSample does not allocate on every tick.
     */
    private val win = Timeline.Window()
    /**
     * Ring buffer written at avN % 20; drift() sums it.
     */
    private val avLast = LongArray(20)               // 20 dernières mesures, pour la dérive
    /**
     * Every setRect call takes the next number, and only the call holding the newest number moves
     * the surface.
     */
    private val rectSeq = AtomicInteger(0)
    /**
     * Low-RAM flag, or total memory between 1 byte and 1,610,612,736 bytes (1.5 × 1024³). A total
     * of 0 (unknown) does not count. This sets the buffer byte target and the page's lite()
     * answer.
     */
    val lowRam: Boolean = run {
        val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memMi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        am.isLowRamDevice || (memMi.totalMem in 1..1_610_612_736L) // ≤ 1,5 Go de RAM
    }

    /**
     * Volatile because the bridge getters time() and duration() read these off the main thread.
     */
    @Volatile private var posMs = 0L
    @Volatile private var durMs = 0L
    @Volatile private var released = false
    @Volatile private var audioAdvancing = false
    /**
     * Generation counter bumped by open, prepare, stop, close and every restart. Pending
     * prepareWhenFree loops and delayed cuts keep their own value and stop when it no longer
     * matches.
     */
    private var prepGen = 0
    /**
     * True from prepareWhenFree until READY or an error. It decides between the "prepared" and
     * "buffering" events and between "prepareError" and "error".
     */
    private var preparing = false
    /**
     * Marks a restart made after playback had started, so READY reports PLAYING with "buffering 0"
     * instead of "prepared".
     */
    private var resuming = false
    private var seeking = false
    private var firstFrame = false
    private var diagDone = false
    /**
     * Set when FFmpeg failed while FFmpeg was forced by the stored preference. Audible sound from
     * the device decoders then removes that preference.
     */
    private var nativePending = false
    /**
     * An FFmpeg trial is running; if it produces audible sound, tick stores "sonFfmpeg" as true.
     */
    private var softPending = false
    /**
     * Stereo trial already attempted on this player; audioError starts at most one trial until a
     * pending trial is abandoned.
     */
    private var stereoDone = false
    /**
     * Stereo trial waiting for the audio position to advance before it is saved.
     */
    private var stereoPending = false
    /**
     * While set, onPlayerError only logs, because errors then come from the session stopped for
     * the stereo trial. prepareWhenFree clears it.
     */
    private var stereoWait = false
    private var stretch = false
    private var trackTry = false
    private var videoRetry = false   // évite les relances en boucle
    private var underruns = 0
    private var volKey = 0           // touche de volume en cours (répétitions ignorées)
    private var lastAr = 0f          // rapport d'aspect de la dernière vidéo (0 avant la 1re)
    private var wasPlaying = false
    /**
     * Last hold value sent to the page, so "held" is emitted only when it changes.
     */
    private var held = false
    /**
     * Unsupported-video or final silent-audio error already reported for this preparation; blocks
     * repeats and the silence watchdog.
     */
    private var silentDone = false
    private var muteDone = false
    /**
     * Audio errors on the current timeline; only the first one produces a note.
     */
    private var audioErrors = 0
    private var audioErr = ""
    /**
     * Sync statistics in µs: sample count, running sum, largest error by absolute value, and the
     * sum of the first 20 samples.
     */
    private var avN = 0; private var avSum = 0L; private var avMax = 0L; private var avHead = 0L

    /**
     * Assigned in init before any bridge call can reach open(), which sets its user agent per URL.
     */
    private lateinit var httpF: DnsHttpFactory
    private val exo: ExoPlayer

    init {
        // The audio sink is DefaultAudioSink with the stereo mixer as its only processor, wrapped
        // in PcmOnlySink. Only decoded PCM reaches output, and the level flag is fed from every
        // buffer.
        val renderers = object : NextRenderersFactory(act) {
            // sortie PCM uniquement, avec le mixage stéréo et le relevé du niveau sonore
            override fun buildAudioSink(
                context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean
            ): AudioSink = PcmOnlySink(DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf<AudioProcessor>(mixer))
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build(), level)

            override fun buildVideoRenderers(
                context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
                enableDecoderFallback: Boolean, eventHandler: Handler, eventListener: VideoRendererEventListener,
                allowedVideoJoiningTimeMs: Long, out: ArrayList<Renderer>
            ) {
                // The default renderers are built first; any whose name starts with "Ffmpeg" is
                // then wrapped so it gives up large frames when the device has a decoder.
                super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
                    eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
                for (i in out.indices) if (out[i].name.startsWith("Ffmpeg")) out[i] = FfmpegVideoLimit(out[i])
            }
        }
        // In ON mode extension renderers come after the MediaCodec ones. Filtering or emptying the
        // MediaCodec list below is therefore what hands a format to FFmpeg.
        renderers.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mime, secure, tunneling ->
                val infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
                // Video MIME types: decoders listed in badVideo are removed by name, so a restart
                // picks the next one.
                if (!MimeTypes.isAudio(mime)) {
                    // décodeurs vidéo déjà en échec sur cette lecture : écartés
                    if (badVideo.isNotEmpty()) infos.filter { it.name !in badVideo } else infos
                } else if (FfmpegLibrary.supportsFormat(mime) && !noSoft) {
                    // seuls les décodeurs logiciels Google passent devant FFmpeg, sauf FFmpeg imposé ou MPEG couches I/II
                    if (!softAudio && mime != "audio/mpeg-L1" && mime != "audio/mpeg-L2")
                        // Audio that FFmpeg supports: only decoders named "c2.android." or
                        // "OMX.google." are kept. If softAudio is on or the format is MPEG layer
                        // I/II, the list is empty. For example, a track whose only decoders are
                        // vendor ones ends up with an empty list and plays through FFmpeg.
                        infos.filter { it.name.startsWith("c2.android.") || it.name.startsWith("OMX.google.") }
                    else emptyList()
                } else infos
            }
        // One listener shared by both HTTP stacks. Only network transfers are counted, and each
        // start is paired with its end by the same DataSource object.
        val listener = object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                if (isNetwork) { liveSources.add(source); openConns.incrementAndGet() }
            }
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {}
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                if (isNetwork) {
                    liveSources.remove(source)
                    // The count never stays below zero, even if an end arrives without a counted
                    // start.
                    if (openConns.decrementAndGet() < 0) openConns.set(0)
                }
            }
        }
        // Platform HTTP stack: 10 s connect timeout, 20 s read timeout, and redirects allowed
        // between http and https.
        val android = DefaultHttpDataSource.Factory().setUserAgent(uaFull)
            .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)
            .setTransferListener(listener)
        // DNS messages from SabDns reach the page as "dns" events.
        SabDns.report = { evt("dns", it) }
        // OkHttp stack built on the SabDns.media client, with the same user agent and transfer
        // listener.
        val okhttp = OkHttpDataSource.Factory(SabDns.media).setUserAgent(uaFull).setTransferListener(listener)
        // Both stacks go into DnsHttpFactory, which every media source below reads through.
        val dnsFactory = DnsHttpFactory(android, okhttp)
        // Buffer at least 15 s and at most 50 s; start after 1 s and resume after 2 s once
        // rebuffered. The byte cap is 24 MiB on low-RAM devices, 64 MiB otherwise.
        val control = DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 50_000, 1_000, 2_000)
            .setTargetBufferBytes(if (lowRam) 25_165_824 else 67_108_864).build()   // 24 Mo / 64 Mo
        httpF = dnsFactory
        // Each progressive load wraps the default extractors in SeekSafeExtractor and uses the VOD
        // refusal retry policy.
        val progressive = ProgressiveMediaSource.Factory(dnsFactory, ProgressiveMediaExtractor.Factory { _ ->
            SeekSafeExtractor(BundledExtractorsAdapter(DefaultExtractorsFactory()))
        }).setLoadErrorHandlingPolicy(VodRefusPolicy())
        // Adaptive formats use the default factory with only the 407 rule added to default
        // retries.
        val other = DefaultMediaSourceFactory(dnsFactory).setLoadErrorHandlingPolicy(Refus407Policy())
        // fichiers simples par la source progressive, flux adaptatifs par la fabrique par défaut
        val sources = object : MediaSource.Factory {
            override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
                progressive.setDrmSessionManagerProvider(drmSessionManagerProvider)
                other.setDrmSessionManagerProvider(drmSessionManagerProvider)
                return this
            }
            // chaque source garde sa propre politique de relance
            override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = this
            override fun getSupportedTypes(): IntArray = other.supportedTypes
            override fun createMediaSource(mediaItem: MediaItem): MediaSource {
                val cfg = mediaItem.localConfiguration
                // For example "film.mkv" gives CONTENT_TYPE_OTHER and goes progressive, while a
                // ".m3u8" URI or the HLS MIME type set on an hlsTry goes to the default factory.
                val type = if (cfg == null) C.CONTENT_TYPE_OTHER
                           else Util.inferContentTypeForUriAndMimeType(cfg.uri, cfg.mimeType)
                return if (type == C.CONTENT_TYPE_OTHER) progressive.createMediaSource(mediaItem)
                       else other.createMediaSource(mediaItem)
            }
        }
        exo = ExoPlayer.Builder(act, renderers).setMediaSourceFactory(sources).setLoadControl(control).build()
        // Video is drawn into the activity's SurfaceView, whose layout params layoutVideo later
        // changes.
        exo.setVideoSurfaceView(act.surface)
        // Records PTS and release time of each rendered frame for syncSample.
        exo.setVideoFrameMetadataListener { presentationTimeUs, releaseTimeNs, _, _ ->
            lastFrame = longArrayOf(presentationTimeUs, releaseTimeNs)
        }
        exo.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(et: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData,
                                     e: IOException, canceled: Boolean) {
                // Only logged; whether the load is retried is left to the retry policies.
                Log.w("CallaLor", "chargement interrompu à ${info.dataSpec.position} : " +
                    "${e.javaClass.simpleName} ${e.message?.take(80) ?: ""}")
            }
            // The decoder name is stored before tracks are rebuilt, so the current-track JSON
            // carries it.
            override fun onVideoDecoderInitialized(et: AnalyticsListener.EventTime, name: String, initMs: Long, durMs: Long) {
                videoDecoder = name
                buildTracks(exo.currentTracks)
            }
            override fun onAudioUnderrun(et: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long,
                                         elapsedSinceLastFeedMs: Long) {
                underruns++
            }
            // Same for audio; audioDiag and muted also report this name.
            override fun onAudioDecoderInitialized(et: AnalyticsListener.EventTime, name: String, initMs: Long, durMs: Long) {
                audioDecoder = name
                buildTracks(exo.currentTracks)
            }
            override fun onAudioTrackInitialized(et: AnalyticsListener.EventTime, c: AudioSink.AudioTrackConfig) {
                // Channels are counted from the bits set in the mask; a six-channel mask gives "6
                // can.".
                val enc = when (c.encoding) {
                    C.ENCODING_PCM_16BIT -> "16 bits"
                    C.ENCODING_PCM_FLOAT -> "float"
                    else -> "encodage ${c.encoding}"
                }
                audioOut = "$enc ${c.sampleRate} Hz ${Integer.bitCount(c.channelConfig)} can." +
                    (if (c.offload) " offload" else "") + (if (c.tunneling) " tunnel" else "")
            }
            // First proof that the output really plays; this is the point at which a pending
            // stereo trial is saved.
            override fun onAudioPositionAdvancing(et: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
                audioAdvancing = true
                confirmStereo()
            }
            override fun onAudioSinkError(et: AnalyticsListener.EventTime, e: Exception) {
                audioError("sortie", e, et)
            }
            override fun onAudioCodecError(et: AnalyticsListener.EventTime, e: Exception) {
                audioError("décodeur", e, et)
            }
        })
        // Passing true lets the player manage audio focus itself; focus-loss pauses reach
        // onPlayWhenReadyChanged.
        exo.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
        // The player pauses by itself when audio becomes noisy (output unplugged).
        exo.setHandleAudioBecomingNoisy(true)
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                when (s) {
                    // No buffering event during the first preparation; the page waits for
                    // "prepared".
                    Player.STATE_BUFFERING -> if (!preparing) evt("buffering", "1")
                    Player.STATE_READY -> {
                        // An unknown or negative duration is stored as 0, which is what live
                        // streams report.
                        val d = exo.duration
                        durMs = if (d == C.TIME_UNSET || d < 0) 0L else d
                        // A VOD that has audio groups but no video group is reported as
                        // unsupported instead of playing sound only.
                        if (preparing && kind == "vod") {
                            val groups = exo.currentTracks.groups
                            // film avec du son mais sans piste vidéo lisible
                            if (groups.none { it.type == C.TRACK_TYPE_VIDEO } && groups.any { it.type == C.TRACK_TYPE_AUDIO }) {
                                silentFail("aucune piste vidéo lisible dans le fichier")
                                return
                            }
                        }
                        // READY means later restarts take the live position again instead of the
                        // stored one.
                        restartAt = -1L
                        // A restart after playback started resumes as PLAYING; a first preparation
                        // reports READY and "prepared"; anything else just ends buffering.
                        if (preparing && resuming) {
                            preparing = false; resuming = false; state = "PLAYING"
                            evt("buffering", "0")
                        } else if (preparing) {
                            preparing = false; state = "READY"
                            evt("prepared")
                        } else evt("buffering", "0")
                        // A seek made with seekTo is reported once, on the next READY.
                        if (seeking) { seeking = false; evt("seeked") }
                    }
                    // ENDED leaves the player IDLE; the page decides what follows.
                    Player.STATE_ENDED -> { state = "IDLE"; evt("ended") }
                }
            }

            // Fallback steps are tried in order, and the first that matches schedules a restart
            // and returns. Otherwise the error is mapped to a page code.
            override fun onPlayerError(e: PlaybackException) {
                if (stereoWait) {
                    Log.w("CallaLor", "erreur de la lecture arrêtée (passage en stéréo) : ${e.errorCodeName}")
                    return
                }
                // rendererFormat exists only for renderer errors, so network and parsing errors
                // skip the decoder steps.
                val rf = (e as? ExoPlaybackException)?.rendererFormat
                val mime = rf?.sampleMimeType
                val cause = e.cause?.message.orEmpty().take(80)
                val audioFail = mime != null && MimeTypes.isAudio(mime) &&
                    (e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                        e.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED)
                // Step 1: a device audio decoder failed on a format FFmpeg supports, so FFmpeg is
                // switched on. softPending is set only for init failures, so later audible sound
                // stores that choice.
                if (audioFail && !softAudio && !noSoft && FfmpegLibrary.supportsFormat(mime!!)) {
                    softAudio = true
                    softPending = e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    level.loud = false
                    restartSame("décodeur audio en échec ($mime, ${audioDecoder.ifEmpty { "?" }}, " +
                        "${e.errorCodeName} $cause) → décodeur FFmpeg de l'appli")
                    return
                }
                // Step 2: FFmpeg failed too. An unconfirmed trial is reverted to the stored
                // setting, FFmpeg is disabled for this stream, and nativePending waits for sound
                // so a stored forcing can be cleared.
                if (audioFail && softAudio && !noSoft) {
                    if (softPending) { softPending = false; softAudio = prefs.getBoolean("sonFfmpeg", false) }
                    noSoft = true
                    nativePending = prefs.getBoolean("sonFfmpeg", false)
                    level.loud = false
                    restartSame("décodeur FFmpeg en échec ($mime, ${e.errorCodeName} $cause) " +
                        "→ décodeurs de l'appareil pour cette lecture")
                    return
                }
                // Step 3, once per stream: a non-FFmpeg video decoder failed while decoding, so
                // its name is excluded and the selector offers the next decoder.
                if (mime != null && MimeTypes.isVideo(mime) && e.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED &&
                    !videoRetry && videoDecoder.isNotEmpty() && !videoDecoder.startsWith("ffmpeg")) {
                    videoRetry = true
                    badVideo = badVideo + videoDecoder
                    restartSame("décodeur vidéo en échec ($mime ${rf?.width}x${rf?.height}, $videoDecoder, $cause) " +
                        "→ autre décodeur")
                    return
                }
                // Step 4, once per stream: a live URL without ".m3u8" whose container is
                // unsupported is retried with the HLS MIME type.
                if (kind == "live" && e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED &&
                    !hlsTry && !url.contains(".m3u8", ignoreCase = true)) {
                    hlsTry = true
                    restartSame("flux qui n'est pas du TS → essai en HLS")
                    return
                }
                val code = when (e.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "PLAYER_ERROR_CONNECTION_FAILED"
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                    PlaybackException.ERROR_CODE_DECODING_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "PLAYER_ERROR_NOT_SUPPORTED_FORMAT"
                    else -> "PLAYER_ERROR_GENERIC"
                }
                // au-delà de 1920×1088 : vidéo signalée comme 4K
                val uhd = rf != null && mime != null && MimeTypes.isVideo(mime) &&
                    rf.width.toLong() * rf.height > 2_088_960L
                // Detail and the 4K hint are appended to the code, for example
                // "PLAYER_ERROR_NOT_SUPPORTED_FORMAT ... · vidéo 4K 3840x2160".
                val detail = e.cause?.message.orEmpty().take(120)
                val msg = "$code ${e.errorCodeName} $detail" + if (uhd) " · vidéo 4K ${rf!!.width}x${rf.height}" else ""
                state = "IDLE"
                // Errors in a first preparation go to "prepareError"; errors during playback or a
                // restart go to "error".
                if (preparing && !resuming) { preparing = false; evt("prepareError", msg); return }
                preparing = false; resuming = false
                evt("error", msg)
            }

            // A new size or pixel ratio changes lastAr, so the surface box is recomputed.
            override fun onVideoSizeChanged(v: VideoSize) { layoutVideo() }
            // Any suppression reason (such as transient focus loss) marks playback as held until
            // it clears.
            override fun onPlaybackSuppressionReasonChanged(reason: Int) { hold(reason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) }
            override fun onPlayWhenReadyChanged(pwr: Boolean, reason: Int) {
                // Focus loss that pauses playback is also held; onIsPlayingChanged clears it when
                // playback starts again.
                if (!pwr && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) hold(true)
            }
            override fun onIsPlayingChanged(playing: Boolean) { if (playing) hold(false) }
            // Hides the shutter and enables sync stats, the diagnostic timer and the silence
            // watchdog.
            override fun onRenderedFirstFrame() {
                firstFrame = true
                act.shutter.visibility = View.GONE
            }
            // The track lists are rebuilt on every change, but the page is told only when there
            // are tracks.
            override fun onTracksChanged(t: Tracks) {
                buildTracks(t)
                if (!t.isEmpty) evt("tracks")
                val video = t.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                // pistes vidéo présentes mais aucune retenue : aucun décodeur ne convient
                if (video.isNotEmpty() && video.none { it.isSelected }) {
                    val f = video[0].getTrackFormat(0)
                    silentFail((if (f.width.toLong() * f.height > 2_088_960L) "4K " else "") + "${f.sampleMimeType} non décodée")
                }
            }
            // All cue texts of the group are joined line by line; an empty result clears the
            // subtitle on the page.
            override fun onCues(c: CueGroup) {
                if (!subsOn) return
                evt("sub", "0", c.cues.joinToString("\n") { (it.text ?: "").toString() }.trim())
            }
            // A new session id moves the loudness enhancer to that session.
            override fun onAudioSessionIdChanged(id: Int) { applyBoost(id) }
        })
        // The boost is applied to whatever session exists now, and the polling loop starts.
        applyBoost()
        tick()
    }

    // champ privé de DefaultHttpDataSource qui tient la connexion ouverte (pour la couper)
    private val connField: Field? by lazy {
        // Reflection picks the first declared field of type HttpURLConnection; null on failure, in
        // which case cutStale does nothing.
        try {
            DefaultHttpDataSource::class.java.declaredFields
                .firstOrNull { it.type == HttpURLConnection::class.java }
                ?.apply { isAccessible = true }
        } catch (_: Throwable) { null }
    }

    /**
     * Object exposed to the WebView. Its methods run on a bridge thread, so anything touching the
     * player goes through ui(), whose Boolean only says the task was posted. Getters return the
     * last stored values.
     */
    val bridge: Any = object {
        @JavascriptInterface fun neutralUa(h: String) {
            // Hosts are trimmed and lowercased so uaFor can compare them with parsed URLs.
            if (h.isNotBlank()) Neutre.hosts.add(h.trim().lowercase(Locale.ROOT))
        }
        // Bumps prepGen so any preparation still waiting for the old stream stops. The player is
        // stopped and stereo and fallback trials are reset; it does not prepare.
        @JavascriptInterface fun open(u: String, k: String): Boolean = ui { // "vod" | "live"
            prepGen++
            url = u; kind = k; httpF.setUserAgent(uaFor(u)); state = "IDLE"; resumeMs = -1L; resuming = false
            exo.stop(); abandonStereoTrial(); autoStereo = phoneStereo(); trackJson = "[]"; currentJson = "[]"; resetTrials()
        }
        @JavascriptInterface fun prepare(): Boolean = ui {
            // Each prepare() starts a new generation, and prepareWhenFree waits for old
            // connections before loading.
            prepGen++
            val gen = prepGen
            prepareWhenFree(gen, System.currentTimeMillis())
        }
        @JavascriptInterface fun play(): Boolean = ui { state = "PLAYING"; exo.play() }
        @JavascriptInterface fun pause(): Boolean = ui { state = "PAUSED"; exo.pause() }
        // If no other call changed the generation within 300 ms, connections still open are cut.
        @JavascriptInterface fun stop(still: Boolean): Boolean = ui {
            prepGen++
            val gen = prepGen
            state = "IDLE"; preparing = false; exo.stop(); abandonStereoTrial()
            if (!still) act.shutter.visibility = View.VISIBLE     // 'still' : garder la dernière image
            main.postDelayed({ if (gen == prepGen) cutStale() }, 300) // coupe ce qui reste ouvert si rien n'a été relancé
        }
        // Same as stop() except state becomes NONE, which makes tick skip position polling and
        // watchdogs.
        @JavascriptInterface fun close(still: Boolean): Boolean = ui {
            prepGen++
            val gen = prepGen
            state = "NONE"; preparing = false; exo.stop(); abandonStereoTrial()
            if (!still) act.shutter.visibility = View.VISIBLE
            main.postDelayed({ if (gen == prepGen) cutStale() }, 300)
        }
        // seeking makes the next READY emit "seeked". The watchdog origins are reset so the jump
        // is not counted as 6 s without picture or sound, and posMs is set at once so time()
        // reports the target.
        @JavascriptInterface fun seekTo(ms: Long): Boolean = ui { seeking = true; posMs = ms; muteFrom = -1; playFrom = -1
            diagFrom = -1; exo.seekTo(ms) }
        // Same resets as seekTo, but no "seeked" event follows.
        @JavascriptInterface fun startAt(ms: Long): Boolean = ui { muteFrom = -1; playFrom = -1;
            diagFrom = -1; exo.seekTo(ms) }     // reprise initiale
        @JavascriptInterface fun time(): Long = posMs
        @JavascriptInterface fun duration(): Long = durMs
        @JavascriptInterface fun getState(): String = state
        @JavascriptInterface fun tracks(): String = trackJson
        @JavascriptInterface fun current(): String = currentJson
        @JavascriptInterface fun stats(): String = statsJson
        @JavascriptInterface fun select(type: String, index: Int): Boolean = ui {
            // The page index is turned back into group and track through trackMap; unknown indexes
            // and types other than AUDIO or TEXT do nothing.
            val tg = trackMap[index] ?: return@ui
            val group = exo.currentTracks.groups.getOrNull(tg.first) ?: return@ui
            val t = when (type) { "AUDIO" -> C.TRACK_TYPE_AUDIO; "TEXT" -> C.TRACK_TYPE_TEXT; else -> return@ui }
            // The override replaces any earlier one for that type and also re-enables the type, in
            // case subs(false) disabled text.
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, tg.second))
                .setTrackTypeDisabled(t, false).build()
            if (t == C.TRACK_TYPE_TEXT) subsOn = true
        }
        @JavascriptInterface fun subs(on: Boolean): Boolean = ui { subsOn = on
            // Turning subtitles off disables the text type and clears the line shown on the page.
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on).build()
            if (!on) evt("sub", "0", "") }
        // Not routed through ui() because the calling JS thread must block until the surface has
        // moved.
        @JavascriptInterface fun setRect(x: Int, y: Int, w: Int, h: Int) {
            // le JS attend (150 ms au plus) que la surface soit replacée avant de continuer
            val placed = CountDownLatch(1)
            // Only the newest request and a live player move the surface; an older one just
            // releases its waiter.
            val seq = rectSeq.incrementAndGet()
            val place = {
                if (seq == rectSeq.get() && !released) {
                    rect = intArrayOf(x, y, w, h)
                    layoutVideo()
                    val vto = act.surface.viewTreeObserver
                    // One-shot pre-draw listener: it releases the waiting JS thread when the
                    // surface is about to be drawn at its new place.
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            if (vto.isAlive) vto.removeOnPreDrawListener(this)
                            placed.countDown()
                            return true
                        }
                    })
                    act.surface.invalidate()
                } else placed.countDown()
            }
            main.post {
                // rétrécissement : on attend deux images pour que la page se soit redessinée
                if (w.toLong() * h < rect[2].toLong() * rect[3])
                    Choreographer.getInstance().postFrameCallback {
                        Choreographer.getInstance().postFrameCallback { place() }
                    }
                else place()
            }
            // A timeout or interruption just returns; the placement may still happen later on the
            // main thread.
            try { placed.await(150, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { }
        }
        @JavascriptInterface fun setStretch(on: Boolean): Boolean = ui { stretch = on; layoutVideo() }
        // Clamped and stored, so the next player instance starts with the same format.
        @JavascriptInterface fun setFormat(m: Int): Boolean = ui { format = m.coerceIn(0, 3)
            prefs.edit { putInt("format", format) }; layoutVideo() }
        @JavascriptInterface fun format(): Int = format
        @JavascriptInterface fun boost(): Int = boost
        @JavascriptInterface fun setBoost(p: Int): Boolean = ui { boostTo(p, "réglages") }
        @JavascriptInterface fun dns(): String = SabDns.mode
        @JavascriptInterface fun dnsLabel(): String = SabDns.label()
        @JavascriptInterface fun dnsAdmin(): String = SabDns.admin
        @JavascriptInterface fun setDns(m: String) { SabDns.client = m }
        @JavascriptInterface fun setDnsAdmin(m: String) { SabDns.admin = m }
        // Maps the older on/off fill to format 1 (fill) or 0 (fit).
        @JavascriptInterface fun setFill(on: Boolean): Boolean = setFormat(if (on) 1 else 0) // compatibilité
        @JavascriptInterface fun netSync() { act.netSync() }
        @JavascriptInterface fun mac(): String = deviceMac()
        @JavascriptInterface fun pass(): String = Flavor.oldPass(deviceMac())
        @JavascriptInterface fun pushToken(): String = act.pushTok
        @JavascriptInterface fun model(): String = MainActivity.MODEL
        @JavascriptInterface fun maker(): String = Build.MANUFACTURER ?: ""
        // longVersionCode from API 28, versionCode below; an empty string if the package lookup
        // fails.
        @JavascriptInterface fun appCode(): String = try {   // version de l'APK
            val pi = act.packageManager.getPackageInfo(act.packageName, 0)
            (if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()).toString()
        } catch (_: Exception) { "" }
        @JavascriptInterface fun android(): String = MainActivity.ANDROID
        @JavascriptInterface fun isTv(): Boolean = act.isTv()
        // Lite mode when RAM is low or the system is below API 26.
        @JavascriptInterface fun lite(): Boolean =
            lowRam || Build.VERSION.SDK_INT < 26
        // l'écran sait-il afficher du 4K
        @JavascriptInterface fun uhd(): Boolean {
            // True when any display mode is at least 3840 pixels wide; false if the modes cannot
            // be read.
            val display = act.windowManager.defaultDisplay
            return try { display.supportedModes.any { it.physicalWidth >= 3840 } } catch (_: Exception) { false }
        }
        @JavascriptInterface fun openUrl(u: String): Boolean = ui {
            try {
                // Only http and https links are opened, in a new task.
                if (u.startsWith("https://") || u.startsWith("http://"))
                    act.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) { }   // pas de navigateur installé : on se tait
        }
        @JavascriptInterface fun askReview(): Boolean = ui { Flavor.demanderNote(act) }
        @JavascriptInterface fun event(nom: String): Boolean = Flavor.evenement(act.applicationContext, nom)
        @JavascriptInterface fun exit(): Boolean = ui { act.finish() }
        @JavascriptInterface fun hide(): Boolean = ui { act.moveTaskToBack(true) }
        @JavascriptInterface fun playStore(): Boolean = true
    }

    // un hôte déclaré neutre reçoit l'UA média neutre, les autres l'UA complet
    private fun uaFor(u: String): String {
        val host = try { Uri.parse(u).authority?.substringAfterLast('@')?.lowercase(Locale.ROOT) } catch (_: Exception) { null }
        return if (host != null && host in Neutre.hosts) Neutre.MEDIA_UA else uaFull
    }

    /**
     * The "razSonFfmpeg106" marker makes the stored FFmpeg forcing be removed only on the first
     * run; later runs read it as stored.
     */
    private fun razSonFfmpeg(): Boolean {
        // le forçage FFmpeg mémorisé est effacé une seule fois
        if (!prefs.getBoolean("razSonFfmpeg106", false)) {
            prefs.edit { remove("sonFfmpeg"); putBoolean("razSonFfmpeg106", true) }
        }
        return prefs.getBoolean("sonFfmpeg", false)
    }

    // téléphone sans sortie HDMI, numérique ou USB : le multicanal est ramené en stéréo
    private fun phoneStereo(): Boolean {
        // TVs never get automatic stereo. On a phone any HDMI, digital-line or USB output turns it
        // off, and an error also gives false.
        if (tv) return false
        return try {
            val am = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).none { d ->
                d.type == AudioDeviceInfo.TYPE_HDMI ||
                d.type == AudioDeviceInfo.TYPE_HDMI_ARC ||
                d.type == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
                d.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                (Build.VERSION.SDK_INT >= 30 &&
                    d.type == AudioDeviceInfo.TYPE_HDMI_EARC)
            }
        } catch (_: Throwable) { false }
    }

    // matrice de mixage vers L/R, deux coefficients par canal d'entrée
    private fun stereoFrom(n: Int): FloatArray? = when (n) {
        // Two gains (left, right) per input channel in channel order. The third channel goes to
        // both sides at 0.7071, and in 6 and 8 channels the fourth is dropped. Example for 6
        // channels: L 0.2, R 0.1, C 0.4 gives left 0.483, right 0.383.
        3 -> floatArrayOf(1f, 0f, 0f, 1f, 0.7071f, 0.7071f)                      // 0.7071f ≈ 1/√2
        4 -> floatArrayOf(1f, 0f, 0f, 1f, 0.7071f, 0f, 0f, 0.7071f)
        5 -> floatArrayOf(1f, 0f, 0f, 1f, 0.7071f, 0.7071f, 0.7071f, 0f, 0f, 0.7071f)
        6 -> floatArrayOf(1f, 0f, 0f, 1f, 0.7071f, 0.7071f, 0f, 0f, 0.7071f, 0f, 0f, 0.7071f)
        8 -> floatArrayOf(1f, 0f, 0f, 1f, 0.7071f, 0.7071f, 0f, 0f, 0.7071f, 0f, 0f, 0.7071f, 0.7071f, 0f, 0f, 0.7071f)
        else -> null
    }

    /**
     * Saved only when a trial is pending and the output has started advancing; after that the
     * preference makes stereo the default.
     */
    private fun confirmStereo() {
        if (!stereoPending || !audioAdvancing) return
        stereoPending = false
        prefs.edit { putBoolean("sonStereo", true) }
        evt("note", "son revenu en stéréo par l'appli : gardé pour cet appareil")
    }

    // chaque nouveau flux repart sans les essais de repli du précédent
    private fun resetTrials() {
        noSoft = false; nativePending = false; badVideo = emptySet(); videoRetry = false; hlsTry = false; trackTry = false
        restartAt = -1L; softPending = false
        softAudio = prefs.getBoolean("sonFfmpeg", false)
        val overrides = exo.trackSelectionParameters.overrides
        if (overrides.isEmpty()) return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()
    }

    // essai stéréo interrompu avant d'avoir été confirmé : oublié
    private fun abandonStereoTrial() {
        // A trial stopped before confirmation clears stereo and stereoDone, so the next stream
        // starts from the stored choice.
        if (!stereoPending) return
        stereoPending = false
        stereo = false
        stereoDone = false
    }

    // décalage entre le lâchage d'une image et son affichage (80 % d'une période d'écran)
    private fun vsyncOffNs(): Long {
        // At 60 Hz this gives 1e9 / 60 × 0.8 ≈ 13,333,333 ns; it returns 0 when the rate is
        // unknown.
        val hz = act.windowManager.defaultDisplay.refreshRate
        return if (hz > 1f) (1e9 / hz * 0.8).toLong() else 0
    }

    /**
     * Runs every 250 ms until release and reposts itself every time. In state NONE it skips all
     * work but keeps the loop going.
     */
    private fun tick() {
        if (released) return
        main.postDelayed({
            if (released) return@postDelayed
            if (state != "NONE") {
                posMs = exo.currentPosition.coerceAtLeast(0L)
                if (exo.isPlaying) evt("time", posMs.toString())
                // Sync sampling and stats need a rendered frame to measure against.
                if (exo.isPlaying && firstFrame) { syncSample(); statsJson = stats() }
                // vidéo sélectionnée, lecture en cours, mais aucune image affichée
                if (!firstFrame && !silentDone && exo.isPlaying && exo.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                    if (playFrom < 0) playFrom = posMs
                    else if (posMs - playFrom > 6_000) silentFail("aucune image en 6 s (${videoDecoder.ifEmpty { "décodeur ?" }})")
                }
                // One diagnostic note after 10 s of playback following the first frame.
                if (!diagDone && firstFrame && exo.isPlaying) {
                    if (diagFrom < 0) diagFrom = posMs
                    else if (posMs - diagFrom > 10_000) { diagDone = true; evt("note", audioDiag("bilan")) }
                }
                // The device decoders produced sound after FFmpeg failed, so the stored FFmpeg
                // forcing is removed.
                if (nativePending && level.loud) {
                    nativePending = false; softAudio = false
                    prefs.edit { remove("sonFfmpeg") }
                    evt("note", "son rendu par les décodeurs de l'appareil après un échec de FFmpeg : FFmpeg n'est plus imposé")
                }
                // An FFmpeg trial produced sound, so FFmpeg is stored as the choice for this
                // device.
                if (softPending && level.loud && !noSoft) { softPending = false; prefs.edit { putBoolean("sonFfmpeg", true) }
                    evt("note", "son revenu avec le décodeur FFmpeg : gardé pour cette TV") }
                // Filet : une image est affichée, une piste son existe, mais rien d'audible depuis 6 s
                if (firstFrame && !muteDone && !silentDone && exo.isPlaying && !level.loud) {
                    val groups = exo.currentTracks.groups
                    if (groups.any { it.type == C.TRACK_TYPE_AUDIO }) {
                        if (muteFrom < 0) muteFrom = posMs else if (posMs - muteFrom > 6_000) muted()
                    }
                }
            }
            tick()
        }, 250)
    }

    // écart image/son (µs) mesuré sur la dernière image affichée
    private fun syncSample() {
        val frame = lastFrame
        val pts = frame[0]
        val releasedNs = frame[1]
        // The shown frame's media time is its PTS plus time since release, minus the display
        // offset. The player position converted to µs and offset by the window start is
        // subtracted. Example: PTS 10,000,000, released 20 ms ago at 60 Hz, position 10,000 ms
        // gives about +6,667 µs.
        val now = System.nanoTime()
        if (pts < 0) return
        // Skipped when the last frame is over 150 ms old (pause or stall) or in the first 2 s.
        if (abs(now - releasedNs) > 150_000_000 || posMs < 2_000) return  // image trop ancienne ou tout début
        val windowUs = if (!exo.currentTimeline.isEmpty) {
            exo.currentTimeline.getWindow(exo.currentMediaItemIndex, win).positionInFirstPeriodUs
        } else 0L
        val err = pts + (now - releasedNs - vsyncOffNs()) / 1_000 - (exo.currentPosition * 1_000 + windowUs)
        val n = avN
        // The first 20 samples also build avHead, the baseline for drift().
        if (n < 20) avHead += err
        avLast[n % 20] = err; avN = n + 1; avSum += err
        if (abs(err) > abs(avMax)) avMax = err
    }
    // dérive : moyenne des 20 dernières mesures moins celle des 20 premières
    private fun drift(): Long = if (avN >= 40) (avLast.sum() - avHead) / 20 else 0L
    /**
     * Values are converted to ms. Dropped frames add buffers dropped one by one and those skipped
     * to a keyframe; ensureUpdated syncs the counters first.
     */
    private fun stats(): String {
        val cnt = exo.videoDecoderCounters?.apply { ensureUpdated() }
        return JSONObject().put("n", avN).put("ecart", if (avN > 0) avSum / avN / 1000 else 0L)
            .put("max", avMax / 1000).put("derive", drift() / 1000).put("images", cnt?.renderedOutputBufferCount ?: 0)
            .put("perdues", (cnt?.droppedBufferCount ?: 0) + (cnt?.droppedToKeyframeCount ?: 0))
            .put("suite", cnt?.maxConsecutiveDroppedBufferCount ?: 0)
            .put("coupures", underruns).toString()
    }

    /**
     * JSON quoting also makes a valid JavaScript string literal, so any text can be passed to the
     * page.
     */
    private fun q(s: String): String = JSONObject.quote(s)
    /**
     * The call does nothing until the page defines window.__sabEvt; it is always posted to the
     * main thread for the WebView.
     */
    private fun evt(name: String, a: String = "", b: String = "") {
        val s = "window.__sabEvt&&__sabEvt(${q(name)},${q(a)},${q(b)})"
        main.post { act.web.evaluateJavascript(s, null) }
    }
    /**
     * Every audio, video and text track gets a running index across all groups. Image subtitle
     * formats are skipped without using an index, and selected tracks also go to the current list.
     */
    private fun buildTracks(t: Tracks) {
        val all = JSONArray(); val current = JSONArray(); trackMap.clear(); var n = 0
        t.groups.forEachIndexed { gi, g ->
            val type = when (g.type) { C.TRACK_TYPE_AUDIO -> "AUDIO"; C.TRACK_TYPE_VIDEO -> "VIDEO"; C.TRACK_TYPE_TEXT -> "TEXT"; else -> return@forEachIndexed }
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                // sous-titres en image : non proposés
                if (type == "TEXT" && f.sampleMimeType in IMAGE_SUBS) continue
                val extra = JSONObject().apply {
                    val lang = f.language ?: ""
                    // The label is used when it is not empty, otherwise the language; lang_code
                    // always keeps the raw language.
                    put("language", f.label?.ifEmpty { null } ?: lang); put("track_lang", f.label?.ifEmpty { null } ?: lang); put("lang_code", lang)
                    if (f.channelCount > 0) put("channels", f.channelCount)
                    put("fourCC", f.sampleMimeType ?: f.codecs ?: "")
                    if (f.width > 0) { put("Width", f.width); put("Height", f.height) }
                }
                all.put(JSONObject().put("index", n).put("type", type).put("extra_info", extra.toString()))
                trackMap[n] = gi to i
                // la piste en cours porte aussi le nom de son décodeur
                if (g.isTrackSelected(i)) {
                    val decoder = when (type) { "VIDEO" -> videoDecoder; "AUDIO" -> audioDecoder; else -> "" }
                    // Copied so the decoder name is added only to the current-track entry.
                    val dExtra = JSONObject(extra.toString())
                    if (decoder.isNotEmpty()) dExtra.put("decoder", decoder)
                    current.put(JSONObject().put("index", n).put("type", type).put("extra_info", dExtra.toString()))
                }
                n++
            }
        }
        trackJson = all.toString()
        currentJson = current.toString()
    }

    /**
     * Called with the real stage size; the surface is placed again at once.
     */
    fun stageSize(w: Int, h: Int) { stageW = w; stageH = h; layoutVideo() }

    // attend (1,5 s au plus) que les connexions du flux précédent soient fermées avant de préparer
    private fun prepareWhenFree(gen: Int, t0: Long) {
        // Polls every 15 ms while connections are open. After 150 ms it cuts them once, and after
        // 1,500 ms it prepares anyway. For example, a socket closing at 400 ms lets preparation
        // start then.
        if (released || gen != prepGen) return
        val waited = System.currentTimeMillis() - t0
        if (openConns.get() > 0) {
            if (waited >= 150 && cutGen != gen) { cutGen = gen; cutStale() }
            if (waited < 1_500) { main.postDelayed({ prepareWhenFree(gen, t0) }, 15); return }
        }
        preparing = true
        // Per-preparation state is reset here and not in open(), so restarts also begin with fresh
        // watchdogs and stats.
        firstFrame = false; silentDone = false; playFrom = -1; videoDecoder = ""; audioDecoder = ""
        seeking = false; posMs = 0L; durMs = 0L; level.loud = false; muteFrom = -1; muteDone = false
        audioOut = ""; audioAdvancing = false; audioErrors = 0; audioErr = ""; diagFrom = -1
        stereoWait = false
        lastFrame = longArrayOf(-1, 0); avN = 0; avSum = 0; avMax = 0; avHead = 0; underruns = 0; statsJson = "{}"
        // The HLS MIME type makes the source factory route the item to HLS parsing even without a
        // ".m3u8" URL.
        val item = if (hlsTry) MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                   else MediaItem.fromUri(url)
        // A stored resume position (from a restart) is used once and then cleared.
        if (resumeMs >= 0) exo.setMediaItem(item, resumeMs) else exo.setMediaItem(item)
        resumeMs = -1
        exo.prepare()
    }

    // ferme de force les connexions encore ouvertes (DNS OkHttp et HttpURLConnection)
    private fun cutStale() {
        // Needs the reflected field; works on a snapshot taken now.
        val field = connField ?: return
        val stale = liveSources.toList().takeIf { it.isNotEmpty() } ?: return
        // The SabDns media snapshot is taken only when an OkHttp source is open, and SabDns.cancel
        // gets it.
        val media = if (stale.any { it is OkHttpDataSource }) SabDns.mediaSnapshot()
                    else emptyList()
        // Closing runs on a new thread, off the main looper; any failure on one source is ignored
        // and the rest continue.
        Thread {
            SabDns.cancel(media)
            for (ds in stale) try { (field.get(ds) as? HttpURLConnection)?.disconnect() } catch (_: Throwable) {}
        }.start()
    }

    // place la surface dans le rectangle demandé (coordonnées sur 1920 de large) selon le format choisi
    private fun layoutVideo() {
        // Scale is stage width / 1920; with a 1280 stage, box (960, 0, 960, 540) becomes (640, 0,
        // 640, 360). The full box uses the exact stage size to avoid rounding gaps.
        if (stageW <= 0) return
        val s = stageW / 1920f
        var l = (rect[0] * s).roundToInt()
        var t = (rect[1] * s).roundToInt()
        var w = (rect[2] * s).roundToInt()
        var h = (rect[3] * s).roundToInt()
        val fullRect = rect[0] == 0 && rect[1] == 0 && rect[2] == 1920 && rect[3] == 1080
        if (fullRect) { l = 0; t = 0; w = stageW; h = stageH }
        val size = exo.videoSize
        // lastAr keeps the last known aspect ratio, so the box does not jump while the size is
        // momentarily unknown.
        if (size.width > 0 && size.height > 0)
            lastAr = size.width * size.pixelWidthHeightRatio / size.height
        // format : 1 remplir, 2 étirer, 3 taille d'origine, sinon adapter ; seulement en plein écran
        val fmt = if (fullRect) format else 0
        // fitW means the box is wider than the video. For a 1920×1080 box and a 4:3 video, fit
        // gives 1440 wide with left +240, and fill gives 1440 high with top -180 (cropped).
        if (!stretch && fmt != 2 && lastAr > 0f && w > 0 && h > 0) {
            val fitW = w.toFloat() / h > lastAr
            // Original size is used only if it fits the box; otherwise fmt 3 falls back to the fit
            // branch.
            if (fmt == 3 && size.width > 0 && size.height > 0 &&
                size.width * size.pixelWidthHeightRatio <= w && size.height <= h) {
                val nW = (size.width * size.pixelWidthHeightRatio).roundToInt(); val nH = size.height
                l += (w - nW) / 2; t += (h - nH) / 2; w = nW; h = nH
            } else if (fitW != (fmt == 1)) { val nW = (h * lastAr).roundToInt(); l += (w - nW) / 2; w = nW }
            else { val nH = (w / lastAr).roundToInt(); t += (h - nH) / 2; h = nH }
        }
        // At least 1×1 so a zero box never produces an invalid layout.
        act.surface.layoutParams = FrameLayout.LayoutParams(
            w.coerceAtLeast(1), h.coerceAtLeast(1), Gravity.TOP or Gravity.START)
            .apply { leftMargin = l; topMargin = t }
    }

    /**
     * Returns whether the task was queued, not whether it ran.
     */
    private fun ui(f: () -> Unit): Boolean = main.post { f() }

    /**
     * Going to the background always pauses and remembers whether it was playing; coming back only
     * resumes in that case.
     */
    fun background(on: Boolean) {
        if (released) return
        if (on) { wasPlaying = exo.isPlaying; if (wasPlaying) hold(true); exo.pause() }
        else if (wasPlaying) exo.play()
    }

    private fun silentFail(detail: String) {
        // Only one unsupported-video report per preparation, sent as "prepareError" or "error"
        // like onPlayerError.
        if (silentDone) return
        silentDone = true
        val msg = "PLAYER_ERROR_NOT_SUPPORTED_FORMAT vidéo $detail"
        state = "IDLE"
        if (preparing && !resuming) { preparing = false; evt("prepareError", msg) }
        else { preparing = false; resuming = false; evt("error", msg) }
    }

    // image sans son : FFmpeg d'abord, puis une autre piste son, sinon on le signale
    private fun muted() {
        // Steps: try FFmpeg with a restart; for live, give up with an error; for VOD, try another
        // audio group once; otherwise inform the user.
        muteDone = true
        val prof = exo.audioFormat?.let { "${it.sampleMimeType} ${it.codecs ?: ""}".trim() } ?: "piste son non retenue"
        val dec = audioDecoder.ifEmpty { "aucun décodeur" }
        if (!softAudio && !noSoft) {
            softAudio = true; softPending = true
            evt("note", audioDiag("image sans son en 6 s") + " → décodeur FFmpeg de l'appli")
            // VOD restarts at the current position; resuming makes READY report PLAYING.
            resumeMs = if (kind == "vod") posMs else -1; resuming = true
            exo.stop(); prepareWhenFree(++prepGen, System.currentTimeMillis()); return
        }
        if (kind == "live") {
            evt("note", audioDiag("image sans son en 6 s même avec FFmpeg") + " → lecteur mpegts")
            silentDone = true; state = "IDLE"
            evt("error", "PLAYER_ERROR_NOT_SUPPORTED_FORMAT son muet $prof $dec"); return
        }
        val groups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        val cur = groups.indexOfFirst { it.isSelected }
        val overridden = exo.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_AUDIO }
        // Used once per stream, only with several audio groups and no override chosen by the user.
        // The next group wraps around: current 2 of 3 gives 0, and none selected gives 0.
        if (!trackTry && groups.size > 1 && !overridden) {
            trackTry = true
            val next = groups[(cur + 1) % groups.size]
            evt("note", audioDiag("image sans son en 6 s même avec FFmpeg") +
                " → autre piste son (${next.getTrackFormat(0).language ?: "?"})")
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(next.mediaTrackGroup, 0)).build()
            // The watchdog is re-armed so the new track gets its own 6 s test.
            muteDone = false; muteFrom = -1; level.loud = false
            val fr = Locale.getDefault().language == "fr"
            Toast.makeText(act, if (fr) "Aucun son sur cette piste : piste son changée (${next.getTrackFormat(0).let { it.label ?: it.language ?: "?" }})"
                else "No sound on this track: audio switched (${next.getTrackFormat(0).let { it.label ?: it.language ?: "?" }})",
                Toast.LENGTH_LONG).show()
            return
        }
        // All steps used: a note for the page and a toast telling the user to try another version.
        evt("note", audioDiag("image sans son en 6 s même avec FFmpeg"))
        val fr = Locale.getDefault().language == "fr"
        Toast.makeText(act, if (fr) "Aucun son sur cette piste du film. Essayez une autre version du film."
            else "No sound on this movie's audio track. Try another version of the movie.",
            Toast.LENGTH_LONG).show()
    }

    // relance le même flux à la même position (films) après un changement de décodeur
    private fun restartSame(note: String) {
        evt("note", note)
        // During a preparation the first chosen position is reused. Otherwise the larger of posMs
        // and the player position wins, so a just-requested seek target is not lost.
        val rs = if (preparing && restartAt >= 0) restartAt
                 else maxOf(posMs, exo.currentPosition.coerceAtLeast(0L))
        restartAt = rs
        // Live streams restart at the live edge, not at a position.
        resumeMs = if (kind == "vod") rs else -1
        // Stays true once set and turns true for restarts made after playback started.
        resuming = resuming || !preparing
        exo.stop()
        prepareWhenFree(++prepGen, System.currentTimeMillis())
    }

    /**
     * One-line audio summary: source format, decoder, output config, whether output advances,
     * audibility, FFmpeg, downmix, errors, boost and outputs.
     */
    private fun audioDiag(what: String): String {
        val f = exo.audioFormat
        val src = f?.let { "${it.sampleMimeType} ${it.codecs ?: ""} ${it.sampleRate} Hz ${it.channelCount} can.".replace("  ", " ").trim() } ?: "piste son non retenue"
        val dec = audioDecoder.ifEmpty { "aucun" }
        val out = audioOut.ifEmpty { "non ouverte" }
        val adv = if (audioAdvancing) "oui" else "non"
        val heard = if (level.loud) "audible" else "silencieux"
        val ffm = if (softAudio) " · FFmpeg forcé" else ""
        // Downmix is reported only when the source has more than two channels.
        val mix = if ((exo.audioFormat?.channelCount ?: 0) > 2)
            when { autoStereo -> " · stéréo par l'appli (téléphone)"
                   stereo -> " · stéréo par l'appli"
                   else -> "" } else ""
        val errs = if (audioErrors > 0) " · $audioErrors erreur(s) audio : $audioErr" else ""
        val ren = if (boost > 100) " · volume de l'appli $boost % (${boostState()})" else ""
        return "$what : $src · décodeur $dec · sortie $out · sortie qui avance $adv · PCM $heard$ffm$mix$errs$ren · ${outputs()}"
    }

    // gain du renfort en millibels
    private fun boostMb(p: Int) = (log10(p / 100.0) * 2000.0).roundToInt()

    /**
     * At 100 % or less, the enhancer is released. Session 0 waits for onAudioSessionIdChanged, and
     * an enhancer on the same session is reused. Gain is 2000·log10(p/100) mB: 200 % gives 602,
     * 400 % gives 1204.
     */
    private fun applyBoost(session: Int = exo.audioSessionId) {
        if (boost <= 100) {
            dropEnhancer(); boostErr = ""
            return
        }
        if (session == 0) return
        try {
            val e = enhancer?.takeIf { enhancerSession == session } ?: run {
                dropEnhancer()
                LoudnessEnhancer(session).also {
                    enhancer = it; enhancerSession = session
                }
            }
            e.setTargetGain(boostMb(boost))
            val err = e.setEnabled(true)
            // A non-zero status is treated as a failure, so the catch drops the enhancer and
            // stores the reason for boostState.
            if (err != 0) throw IllegalStateException("setEnabled $err")
            boostErr = ""
        } catch (t: Throwable) { dropEnhancer(); boostErr = "${t.javaClass.simpleName} ${t.message.orEmpty().take(60)}".trim() }
    }

    private fun dropEnhancer() {
        // Errors while disabling or releasing are ignored; the fields are always cleared.
        try { enhancer?.run { setEnabled(false); release() } } catch (_: Throwable) { }
        enhancer = null; enhancerSession = 0
    }

    /**
     * French number format: 200 % prints "renfort +6,0 dB".
     */
    private fun boostState(): String = when {
        boost <= 100 -> "sans renfort"
        enhancer != null -> "renfort +%.1f dB".format(Locale.FRANCE, boostMb(boost) / 100.0)
        boostErr.isNotEmpty() -> "renfort indisponible : $boostErr"
        else -> "renfort en attente de la session audio"
    }

    /**
     * Snapped value; an unchanged value does nothing. The note comes 4 s later and only for the
     * last change.
     */
    private fun boostTo(p: Int, from: String) {
        val v = snapBoost(p)
        if (v == boost) return
        boost = v
        prefs.edit { putInt("renfort", v) }
        applyBoost(exo.audioSessionId)
        val my = ++boostGen
        main.postDelayed({ if (my == boostGen && !released)
            evt("note", "volume de l'appli $boost % ($from) · ${boostState()} · ${outputs()}") }, 4_000)
    }

    // touches de volume sur TV : au-delà du maximum système, le renfort de l'appli prend le relais
    fun volumeKey(e: KeyEvent): Boolean {
        // A key-up is consumed only if its key-down was; repeats are consumed for the held key but
        // do not move the boost again.
        if (e.action == KeyEvent.ACTION_UP) {
            val was = volKey == e.keyCode
            if (was) volKey = 0
            return was
        }
        if (e.action != KeyEvent.ACTION_DOWN) return false
        if (e.repeatCount > 0) return volKey == e.keyCode
        volKey = 0
        // Only on TV while PLAYING or PAUSED; on fixed-volume devices the key is left to the
        // system.
        if (released || !tv || state != "PLAYING" && state != "PAUSED") return false
        val up = e.keyCode == KeyEvent.KEYCODE_VOLUME_UP
        val v = try {
            val am = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.isVolumeFixed) return false
            val hdmi = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { d ->
                d.type == AudioDeviceInfo.TYPE_HDMI ||
                d.type == AudioDeviceInfo.TYPE_HDMI_ARC ||
                Build.VERSION.SDK_INT >= 30 && d.type == AudioDeviceInfo.TYPE_HDMI_EARC
            }
            val belowMax = up && am.getStreamVolume(AudioManager.STREAM_MUSIC) <
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // sortie HDMI ou volume système pas encore au maximum : la touche garde son rôle normal
            if (hdmi || belowMax) return false
            // Up at system maximum moves to the next step, for example 150 to 200, and stays at
            // 400 at the top. Down moves back, for example 250 to 200, and at 100 falls through to
            // the system.
            if (up) BOOST_STEPS.firstOrNull { it > boost } ?: boost
            else if (boost > 100) BOOST_STEPS.lastOrNull { it < boost } ?: 100
            else return false
        } catch (_: Throwable) { return false }
        volKey = e.keyCode
        boostTo(v, "touche")
        boostToast()
        return true
    }

    private fun boostToast() {
        // Shown through the page's SAB2.App.toast. "(maximum)" appears at the top step, and a note
        // is added when the enhancer could not be installed.
        val fr = Locale.getDefault().language == "fr"
        var msg = (if (fr) "Volume de l’appli : " else "App volume: ") + "$boost %"
        if (boost >= BOOST_STEPS.last()) msg += " (maximum)"
        val text = if (boost > 100 && enhancer == null && boostErr.isNotEmpty())
            msg + if (fr) " — indisponible sur cet appareil" else " — not available on this device" else msg
        act.web.evaluateJavascript("try{SAB2.App.toast(${q(text)})}catch(e){}", null)
    }

    // volume système et sorties audio actives, pour les bilans
    private fun outputs(): String = try {
        // Known device types get labels, while earpiece, telephony and remote submix are left out.
        // Duplicates are merged, and any error gives "volume ?".
        val am = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val list = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { d ->
            when (d.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_TELEPHONY,
                AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> null
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "haut-parleurs"
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "casque"
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth"
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
                AudioDeviceInfo.TYPE_HDMI -> "HDMI"
                AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI-ARC"
                AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI-eARC"
                AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_AUX_LINE -> "ligne"
                AudioDeviceInfo.TYPE_LINE_DIGITAL -> "optique/numérique"
                else -> "type ${d.type}"
            }
        }.distinct().joinToString(", ")
        val vol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val muted = if (am.isStreamMute(AudioManager.STREAM_MUSIC)) " (coupé)" else ""
        "volume $vol/$max$muted · sorties ${list.ifEmpty { "?" }}"
    } catch (_: Throwable) { "volume ?" }

    // sortie qui refuse le multicanal : essai du son ramené en stéréo par l'appli
    private fun audioError(where: String, e: Exception, et: AnalyticsListener.EventTime) {
        // Ignored when the player is idle or the event belongs to an older timeline, so errors
        // from a stopped session do not count.
        if (exo.playbackState == Player.STATE_IDLE || et.timeline != exo.currentTimeline) return
        audioErrors++
        audioErr = "$where ${e.javaClass.simpleName} ${e.message.orEmpty().take(100)}"
        if (audioErrors == 1) evt("note", "erreur audio ($audioErr) · décodeur ${audioDecoder.ifEmpty { "aucun" }} · sortie ${audioOut.ifEmpty { "non ouverte" }}")
        val writeFailed = e is AudioSink.WriteException
        val n = when (e) {
            is AudioSink.WriteException -> e.format.channelCount
            is AudioSink.InitializationException -> e.format.channelCount
            else -> exo.audioFormat?.channelCount ?: 0
        }
        // A stereo trial needs all of these: an output error, more than two channels, no stereo
        // mode active, no trial yet, a write or init failure, output never advanced, and a matrix
        // for that count. A 6-channel init failure qualifies; 7 channels do not.
        if (stereo || autoStereo || stereoDone || where != "sortie" || n <= 2) return
        if (!writeFailed && e !is AudioSink.InitializationException) return
        if (audioAdvancing || stereoFrom(n) == null) return
        stereoDone = true; stereo = true; stereoPending = true
        evt("note", "sortie audio qui refuse le son en $n canaux ($audioErr) → essai du son ramené en stéréo par l'appli")
        val rs = if (preparing && restartAt >= 0) restartAt
                 else maxOf(posMs, exo.currentPosition.coerceAtLeast(0L))
        restartAt = rs
        resumeMs = if (kind == "vod") rs else -1
        resuming = resuming || !preparing
        // The stop below ends the old session, and its errors are only logged until the next
        // preparation clears this.
        stereoWait = true
        exo.stop()
        prepareWhenFree(++prepGen, System.currentTimeMillis())
    }

    /**
     * Sends "held" only when the value changes.
     */
    private fun hold(on: Boolean) { if (on != held) { held = on; evt("held", if (on) "1" else "0") } }

    /**
     * released goes first so tick and delayed callbacks stop. The enhancer is released before the
     * player, and connections still open are cut last.
     */
    fun release() { released = true; main.removeCallbacksAndMessages(null); dropEnhancer(); exo.release(); cutStale() }

    // identifiant de l'appareil : ancienne adresse si connue, sinon une adresse aléatoire mémorisée
    private fun deviceMac(): String {
        // An old address from Flavor comes first, then the stored "mac". Otherwise six random
        // bytes are used: the first byte is made locally administered and unicast (0xA5 becomes
        // 0xA6) and the result is stored.
        Flavor.oldMac(act)?.let { return it }
        prefs.getString("mac", null)?.let { return it }
        val b = ByteArray(6); SecureRandom().nextBytes(b)
        b[0] = ((b[0].toInt() and 0xFC) or 0x02).toByte()      // administrée localement, unicast
        return b.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }.also {
            prefs.edit { putString("mac", it) }
        }
    }

    /**
     * Single flag shared between the audio thread and the main thread.
     */
    internal class AudioLevel {
        @Volatile var loud = false
    }

    companion object {
        /**
         * Bitmap subtitle formats, which buildTracks leaves out.
         */
        private val IMAGE_SUBS = setOf("application/pgs", "application/vobsub", "application/dvbsubs")
        /**
         * Kept ascending, because snapBoost and volumeKey search it by order; snapBoost turns 275
         * into 250, 999 into 400, and anything below 100 into 100.
         */
        val BOOST_STEPS = intArrayOf(100, 150, 200, 250, 300, 400)

        // plus grand palier ne dépassant pas p (100 au minimum)
        fun snapBoost(p: Int): Int = BOOST_STEPS.lastOrNull { it <= p } ?: 100
    }

    // le décodeur vidéo FFmpeg laisse la 4K aux décodeurs de l'appareil quand il y en a un
    internal class FfmpegVideoLimit(r: Renderer) : ForwardingRenderer(r) {
        private val caps: RendererCapabilities = r.capabilities
        /**
         * Passes every query through except supportsFormat.
         */
        private val limited = object : RendererCapabilities {
            override fun getName(): String = caps.name
            override fun getTrackType(): Int = caps.trackType
            override fun supportsMixedMimeTypeAdaptation(): Int = caps.supportsMixedMimeTypeAdaptation()
            override fun setListener(listener: RendererCapabilities.Listener) { caps.setListener(listener) }
            override fun clearListener() { caps.clearListener() }
            override fun supportsFormat(format: Format): Int {
                var support = caps.supportsFormat(format)
                // Above 2,088,960 pixels (1920×1088), if any MediaCodec decoder exists for the
                // MIME type, FFmpeg reports an unsupported subtype and the MediaCodec renderer
                // gets the track. Without one, FFmpeg's own answer stands.
                if (format.width > 0 && format.height > 0 && format.width.toLong() * format.height > 2_088_960L) {
                    val mime = format.sampleMimeType
                    if (mime != null) {
                        val hw = try {
                            MediaCodecUtil.getDecoderInfos(mime, false, false).isNotEmpty()
                        } catch (_: Exception) { false }
                        if (hw) support = RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
                    }
                }
                return support
            }
        }

        /**
         * Track selection reads support from these capabilities, so the limit applies there.
         */
        override fun getCapabilities(): RendererCapabilities = limited
    }

    // n'accepte que le PCM et relève si le son est audible
    internal class PcmOnlySink(sink: AudioSink, private val level: AudioLevel) : ForwardingAudioSink(sink) {
        private fun pcm(f: Format) = MimeTypes.AUDIO_RAW == f.sampleMimeType

        /**
         * Runs only until loud is set. It reads two 16-bit values every 16 bytes from a duplicate,
         * so the real buffer position is untouched. For 16-bit stereo that is one frame in four,
         * and any value above ±8 counts.
         */
        override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
            if (!level.loud && buffer.hasRemaining()) {
                val b = buffer.duplicate().order(ByteOrder.nativeOrder())
                var p = b.position()
                // deux échantillons 16 bits relevés tous les 16 octets
                while (p + 3 < b.limit()) {
                    if (abs(b.getShort(p).toInt()) > 8 || abs(b.getShort(p + 2).toInt()) > 8) {
                        level.loud = true
                        break
                    }
                    p += 16
                }
            }
            return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        }

        /**
         * Non-PCM formats are refused, so compressed audio is never passed through; a decoder must
         * always produce PCM.
         */
        override fun supportsFormat(format: Format): Boolean = pcm(format) && super.supportsFormat(format)

        override fun getFormatSupport(format: Format): Int =
            if (pcm(format)) super.getFormatSupport(format) else AudioSink.SINK_FORMAT_UNSUPPORTED

        override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport =
            if (pcm(format)) super.getFormatOffloadSupport(format) else AudioOffloadSupport.DEFAULT_UNSUPPORTED
    }

    // pas de nouvel essai quand le proxy exige une authentification (407)
    private open class Refus407Policy : DefaultLoadErrorHandlingPolicy() {
        /**
         * C.TIME_UNSET stops retries, so a 407 fails at once; other errors keep default retries.
         */
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
            if (refus407(info.exception)) C.TIME_UNSET else super.getRetryDelayMsFor(info)

        /**
         * Walks at most six levels of causes, looking for a 407 response code or its text in a
         * message.
         */
        private fun refus407(start: Throwable?): Boolean {
            var e = start
            var depth = 0
            while (e != null && depth++ < 6) {
                if (e is HttpDataSource.InvalidResponseCodeException && e.responseCode == 407) return true
                val message = e.message ?: ""
                if (message.contains("HTTP_PROXY_AUTH") || message.contains("(407)")) return true
                e = e.cause
            }
            return false
        }
    }

    // après une demande de saut, la position courante de l'extracteur n'est plus fiable
    private class SeekSafeExtractor(private val inner: ProgressiveMediaExtractor) : ProgressiveMediaExtractor {
        /**
         * Set when the inner extractor asks for a seek; cleared by the next init.
         */
        @Volatile private var afterSeek = false

        override fun init(dataReader: DataReader, uri: Uri, responseHeaders: Map<String, List<String>>,
                          position: Long, length: Long, output: ExtractorOutput) {
            afterSeek = false
            inner.init(dataReader, uri, responseHeaders, position, length, output)
        }

        override fun read(positionHolder: PositionHolder): Int {
            val read = inner.read(positionHolder)
            if (read == Extractor.RESULT_SEEK) afterSeek = true
            return read
        }

        /**
         * After a seek request the inner position refers to the old stream position, so -1
         * (unknown) is reported instead.
         */
        override fun getCurrentInputPosition(): Long = if (afterSeek) -1L else inner.currentInputPosition

        override fun disableSeekingOnMp3Streams() { inner.disableSeekingOnMp3Streams() }

        override fun release() { inner.release() }

        override fun seek(position: Long, seekTimeUs: Long) { inner.seek(position, seekTimeUs) }
    }

    // ramène le multicanal en stéréo avec la matrice choisie par pick (null : pas de mixage)
    internal class StereoMixer(private val pick: (Int) -> FloatArray?) : BaseAudioProcessor() {
        /**
         * The matrix in use comes into effect on flush, as BaseAudioProcessor applies
         * configuration only then.
         */
        private var mix: FloatArray? = null
        private var pending: FloatArray? = null

        override fun onConfigure(f: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
            // Active only for more than two channels in 16-bit or float PCM, with a matrix of
            // exactly 2 × channels. NOT_SET leaves the processor inactive, so audio passes
            // unchanged.
            val m = if (f.channelCount > 2 && (f.encoding == C.ENCODING_PCM_16BIT || f.encoding == C.ENCODING_PCM_FLOAT))
                pick(f.channelCount)?.takeIf { it.size == f.channelCount * 2 } else null
            pending = m
            return if (m == null) AudioProcessor.AudioFormat.NOT_SET
                   else AudioProcessor.AudioFormat(f.sampleRate, 2, f.encoding)
        }

        override fun onFlush() { mix = pending }

        override fun onReset() { pending = null; mix = null }

        /**
         * Without a matching matrix the input is copied through as is.
         */
        override fun queueInput(b: ByteBuffer) {
            val n = inputAudioFormat.channelCount
            val isFloat = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
            val m = mix
            if (m == null || m.size != n * 2) {
                replaceOutputBuffer(b.remaining()).put(b).flip()
                return
            }
            val bytes = if (isFloat) 4 else 2
            // Six channels of 16-bit audio in 1200 bytes make 100 frames and 400 output bytes.
            // Bytes of a trailing partial frame are skipped when the position jumps to the limit.
            val frames = b.remaining() / (n * bytes)
            val out = replaceOutputBuffer(frames * 2 * bytes)
            repeat(frames) {
                var l = 0f
                var r = 0f
                for (c in 0 until n) {
                    // Interleaved samples are read one channel after another; 16-bit values stay
                    // in the short range until clamped.
                    val s = if (isFloat) b.float else b.short.toFloat()
                    l += m[c * 2] * s
                    r += s * m[c * 2 + 1]
                }
                if (isFloat) {
                    out.putFloat(l.coerceIn(-1f, 1f))
                    out.putFloat(r.coerceIn(-1f, 1f))
                } else {
                    out.putShort(l.coerceIn(-32768f, 32767f).toInt().toShort())
                    out.putShort(r.coerceIn(-32768f, 32767f).toInt().toShort())
                }
            }
            b.position(b.limit())
            out.flip()
        }
    }

    // film ou épisode refusé (4xx) dès le premier octet : inutile de réessayer
    private class VodRefusPolicy : Refus407Policy() {
        private val vodPath = Regex("/(movie|series)/")

        /**
         * A 4xx on the very first byte of a path containing /movie/ or /series/ stops at once; for
         * example "/movie/123.mkv" returning 404. Everything else goes to the 407 rule and then
         * the default retries.
         */
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val e = info.exception
            if (e is HttpDataSource.InvalidResponseCodeException && e.responseCode in 400..499 &&
                e.dataSpec.position == 0L && vodPath.containsMatchIn(e.dataSpec.uri.path ?: "")) {
                return C.TIME_UNSET
            }
            return super.getRetryDelayMsFor(info)
        }
    }
}
