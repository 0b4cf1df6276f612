package com.callalor.pro2

import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's WebView, as far as the app needs it: it takes the size its parent gives (the stock
 * shadow stays 0×0), keeps every script the app hands the page (the stock one keeps the last), tells
 * the listener of each script, loaded URL and network-available poke, and counts the pokes.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject lateinit var real: WebView

    @ForType(View::class)
    interface AsView {
        @Direct fun onMeasure(w: Int, h: Int)
        @Direct fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean
    }

    @Implementation protected fun onMeasure(w: Int, h: Int) = reflector(AsView::class.java, real).onMeasure(w, h)
    @Implementation protected fun setFrame(l: Int, t: Int, r: Int, b: Int) = reflector(AsView::class.java, real).setFrame(l, t, r, b)

    @Implementation protected fun setNetworkAvailable(on: Boolean) { if (on) { networkPokes++; listener?.invoke("network available") } }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script; listener?.invoke("js   $script")
        super.evaluateJavascript(script, callback)
        reply?.let { r -> callback?.let { real.post { it.onReceiveValue(r) } } }
    }

    @Implementation
    override fun loadUrl(url: String) { listener?.invoke("load $url"); super.loadUrl(url) }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        @Volatile var networkPokes = 0
        /** What the page's script answers, where a test plays the page; null: no answer. */
        @Volatile var reply: String? = null
        @Volatile var listener: ((String) -> Unit)? = null
    }
}

/**
 * The device's audio output: it plays what it is given at the track's rate on the clock (Robolectric's
 * counts each written frame as played at once, so a short stream could be done before it began).
 */
@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var head = 0L; private var at = 0L; private var was = false

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis(); val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        if (playing && was) head = minOf(super.getPlaybackHeadPosition().toLong(), head + (now - at) * track.sampleRate / 1000)
        at = now; was = playing
        return head.toInt()
    }

    @Implementation override fun flush() { super.flush(); head = 0 }
}

/** Runs the main looper for ms milliseconds of real time, so background threads keep up. */
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
}

/** Runs the main looper until done() holds or ms have passed; tells which. */
fun waitUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done()) { if (System.currentTimeMillis() >= end) return false; runFor(20) }
    return true
}

/** Runs the main looper until a recorded script contains text; fails after ms. */
fun waitScript(text: String, ms: Long = 10_000): String {
    waitUntil(ms) { RecordingWebView.scripts.any { text in it } }
    return RecordingWebView.scripts.firstOrNull { text in it }
        ?: throw AssertionError("no script with $text in ${RecordingWebView.scripts.takeLast(15)}")
}

fun waitEvent(name: String, ms: Long = 10_000) = waitScript("__sabEvt(\"$name\"", ms)

/** The device's network is up and validated (Robolectric's default network is not validated). */
fun online(): ConnectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!.also { cm ->
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
}

fun startApp(): ActivityController<MainActivity> {
    RecordingWebView.scripts.clear(); RecordingWebView.networkPokes = 0; RecordingWebView.reply = null
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { showSurface(it.get()) }
}

/** The device's part: the SurfaceView's surface is created (Robolectric's holder has none). */
fun showSurface(act: MainActivity) {
    val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { val s = Surface(SurfaceTexture(1)); override fun getSurface() = s }
    shadowOf(act.surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, 1, 1) }
}

private class Req(val u: String, val m: String, val h: Map<String, String>) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(u)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = m
    override fun getRequestHeaders() = h
}

/** A page request, as the WebView hands it to the app's WebViewClient. */
fun MainActivity.page(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
    shadowOf(web).webViewClient.shouldInterceptRequest(web, Req(url, method, headers))

/** The page's side of the bridge: calls a SabNative method as the page's script does. */
fun MainActivity.call(name: String, vararg args: Any): Any? {
    val b = shadowOf(web).getJavascriptInterface("SabNative")
    return b.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(b, *args)
}

/** An HTTP server on 127.0.0.1: each path gives its reply, others 404; it keeps each request. */
class Served(val routes: Map<String, Reply>) : AutoCloseable {
    class Reply(val code: Int = 200, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())
    class Hit(val uri: String, val headers: Map<String, List<String>>)

    val hits = CopyOnWriteArrayList<Hit>()
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            hits += Hit(x.requestURI.toString(), x.requestHeaders.mapKeys { it.key.lowercase() })
            val r = routes[x.requestURI.path] ?: Reply(404)
            r.headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
            x.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            x.responseBody.use { it.write(r.body) }
        }
        start()
    }
    fun url(path: String, host: String = "127.0.0.1") = "http://$host:${srv.address.port}$path"
    override fun close() = srv.stop(0)
}

fun files(vararg f: Pair<String, ByteArray>) = Served(f.associate { it.first to Served.Reply(body = it.second) })
fun media(name: String): ByteArray = Served::class.java.getResourceAsStream("/media/$name")!!.readBytes()

/** The device's decoders: Robolectric has none, so H.264 gets a pass-through one and AAC one that gives a tone. */
fun deviceDecoders() {
    MediaCodecUtil.clearDecoderInfoCache()          // media3 keeps the lists it found in a static cache
    addDecoder("c2.device.avc.decoder", MimeTypes.VIDEO_H264) { i, o -> o.put(i) }
    addDecoder("c2.device.aac.decoder", MimeTypes.AUDIO_AAC, object : Codec {    // one access unit gives 1024 frames: a square tone
        var channels = 2
        override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) { channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
        override fun process(i: ByteBuffer, o: ByteBuffer) {
            if (!i.hasRemaining()) return
            i.position(i.limit()); o.order(ByteOrder.LITTLE_ENDIAN)
            repeat(1024 * channels) { o.putShort(if (it / channels % 32 < 16) 2000 else -2000) }
        }
    })
}

/** Lists a decoder in the device's codec list and hands Robolectric its codec. */
fun addDecoder(name: String, mime: String, codec: Codec) {
    val video = MimeTypes.isVideo(mime)
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(if (video) MediaFormat.createVideoFormat(mime, 1920, 1080) else MediaFormat.createAudioFormat(mime, 48000, 2))
    if (video) caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65536, 65536, codec))
}

/** A DNS server on 127.0.0.1:53 (UDP): A records for the names it knows, NXDOMAIN for the others. */
class DnsResponder(private val names: Map<String, String>) : AutoCloseable {
    val asked = CopyOnWriteArrayList<String>()
    private val sock = DatagramSocket(InetSocketAddress("127.0.0.1", 53))

    init { Thread { while (!sock.isClosed) try { answer() } catch (_: Exception) { } }.apply { isDaemon = true }.start() }

    private fun answer() {
        val p = DatagramPacket(ByteArray(512), 512); sock.receive(p)
        val q = ByteBuffer.wrap(p.data, 0, p.length).position(12) as ByteBuffer
        val labels = ArrayList<String>()
        while (true) { val n = q.get().toInt(); if (n == 0) break; labels += String(ByteArray(n).also { q.get(it) }) }
        val type = q.short.toInt(); q.short
        asked += labels.joinToString(".")
        val ip = names.entries.firstOrNull { it.key.split('.') == labels }?.value; val an = if (ip != null && type == 1) 1 else 0
        val r = ByteBuffer.allocate(512).put(p.data, 0, 2).putShort((if (ip == null) 0x8183 else 0x8180).toShort())
            .putShort(1).putShort(an.toShort()).putShort(0).putShort(0).put(p.data, 12, q.position() - 12)
        if (an == 1) r.putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(60).putShort(4).put(InetAddress.getByName(ip).address)
        sock.send(DatagramPacket(r.array(), r.position(), p.socketAddress))
    }

    override fun close() = sock.close()
}

/** A 16-bit PCM WAV of the given length, channels and rate; a sine unless sample says otherwise. */
fun wav(seconds: Double, channels: Int = 2, rate: Int = 44100,
        sample: (Int, Int) -> Int = { i, c -> (Math.sin(2 * Math.PI * 440 * i / rate) * 8000 * (c + 1) / channels).toInt() }): ByteArray {
    val frames = (seconds * rate).toInt()
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until frames) for (c in 0 until channels)
        data.putShort(sample(i, c).toShort())
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
        .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data.capacity())
    return ByteArrayOutputStream().apply { write(h.array()); write(data.array()) }.toByteArray()
}
