package com.callalor.pro2

import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ShadowWebView that keeps every script the app hands the page (the stock one keeps the last), and
 * takes the size its parent gives, as a device's WebView does (the stock one stays 0×0).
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

    @Implementation protected fun setNetworkAvailable(on: Boolean) { if (on) networkPokes++ }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script; listener?.invoke(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        @Volatile var networkPokes = 0
        @Volatile var listener: ((String) -> Unit)? = null
    }
}

/** Runs the main looper for ms milliseconds of real time, so background threads keep up. */
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
}

/** Runs the main looper until a recorded script contains text; fails after ms. */
fun waitScript(text: String, ms: Long = 10_000): String {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        RecordingWebView.scripts.firstOrNull { text in it }?.let { return it }
        runFor(20)
    }
    throw AssertionError("no script with $text in ${RecordingWebView.scripts.takeLast(15)}")
}

fun waitEvent(name: String, ms: Long = 10_000) = waitScript("__sabEvt(\"$name\"", ms)

fun startApp(): ActivityController<MainActivity> {
    RecordingWebView.scripts.clear(); RecordingWebView.networkPokes = 0
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The page's side of the bridge: calls a SabNative method as the page's script does. */
fun MainActivity.call(name: String, vararg args: Any): Any? {
    val b = shadowOf(web).getJavascriptInterface("SabNative")
    return b.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(b, *args)
}

/** Serves files from a map on 127.0.0.1; a missing path gives the status in codes, or 404. */
class Served(val files: Map<String, ByteArray>, val codes: Map<String, Int> = emptyMap()) : AutoCloseable {
    val headers = CopyOnWriteArrayList<Map<String, List<String>>>()
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            headers += x.requestHeaders.toMap()
            val body = files[x.requestURI.path]
            if (body == null) { x.sendResponseHeaders(codes[x.requestURI.path] ?: 404, -1); x.close(); return@createContext }
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) }
        }
        start()
    }
    val port get() = srv.address.port
    fun url(path: String) = "http://127.0.0.1:$port$path"
    override fun close() = srv.stop(0)
}

/** A PCM WAV: a sine of the given length, channels and rate. */
fun wav(seconds: Double, channels: Int = 2, rate: Int = 44100): ByteArray {
    val frames = (seconds * rate).toInt()
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until frames) for (c in 0 until channels)
        data.putShort((Math.sin(2 * Math.PI * 440 * i / rate) * 8000 * (c + 1) / channels).toInt().toShort())
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
        .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data.capacity())
    return ByteArrayOutputStream().apply { write(h.array()); write(data.array()) }.toByteArray()
}
