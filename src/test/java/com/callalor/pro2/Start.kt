/*
 * Reads commands from standard input, one per line, and turns each into an action on a live
 * activity. Words are split on whitespace, and each command either drives the lifecycle, the page,
 * keys and push messages directly, or calls a same-named `SabNative` method on the player's bridge
 * by reflection. After every command the loop prints any new notifications and the Android effects
 * it can observe, so the output stays in step with the input. `main` runs this single test through
 * JUnitCore and turns the result into the process exit code.
 */
package com.callalor.pro2

import android.app.Notification
import android.app.NotificationManager
import android.view.KeyEvent
import android.webkit.WebResourceResponse
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, the host here, and plays the host's and the page's part from
 * commands on standard input, one a line, until its end or `quit` (README.md lists them). It prints
 * each script the app hands the page, each URL it loads, each notification it posts and what Android
 * did for it: activities started, the task moved back, the activity finishing, network pokes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class Start {
    @Test fun session() {
        RecordingWebView.listener = { println(it) }
        deviceDecoders(); online()
        val c = startApp(); val act = c.get()
        val bridge = act.player.bridge
        val push = Robolectric.buildService(SabMessaging::class.java).create().get()
        val nm = shadowOf(act.getSystemService(NotificationManager::class.java))
        val shown = HashSet<Notification>(); val sa = shadowOf(act); var finished = false
        // Each notification is printed once, since `shown` remembers every one already seen. New
        // notifications are ordered by post time, then id.
        fun notes() = nm.activeNotifications.filter { shown.add(it.notification) }.sortedWith(compareBy({ it.postTime }, { it.id })).forEach {
            println("notification ${it.notification.extras.getString(Notification.EXTRA_TITLE)} — ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        fun android() {
            // Drains the started-activity queue until it is empty.
            generateSequence { sa.nextStartedActivity }.forEach { println("started ${it.action} ${it.dataString}") }
            // The flag is cleared by reflection so that a later move back is reported again.
            if (sa.isTaskMovedToBack) { println("moved back"); ReflectionHelpers.setField(sa, "isTaskMovedToBack", false) }
            // `isFinishing` stays true, so `finished` makes sure it is printed only once.
            if (act.isFinishing && !finished) { finished = true; println("finished") }
        }
        while (true) {
            // End of input ends the session just like `quit` does.
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // A bare `""` word stands for an empty argument, which whitespace splitting could not
            // express otherwise.
            val w = line.split(Regex("\\s+")).map { if (it == "\"\"") "" else it }; val a = w.drop(1)
            try {
                when (w[0]) {
                    "quit" -> break
                    "wait" -> runFor(a[0].toLong())
                    "key" -> { act.dispatchKeyEvent(KeyEvent(if (a[1] == "up") KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN, a[0].toInt())); runFor(20) }
                    "reply" -> RecordingWebView.reply = a[0]
                    "page" -> {     // the WebView's part: a page GET handed to the app's WebViewClient on a thread of its own
                        // The response is written by the worker thread and read only after that
                        // thread has ended.
                        var r: WebResourceResponse? = null
                        val t = thread { r = act.page(a[0], headers = a.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }) }
                        // The main looper keeps advancing while the request runs, so anything the
                        // client posts to it can complete.
                        while (t.isAlive) runFor(20)       // the app's own timeouts end it
                        // A null response means the client left the load to the WebView, which is
                        // printed as "page webview".
                        r?.let { p -> println("page ${p.statusCode} ${p.reasonPhrase} ${p.mimeType} ${p.encoding} ${p.data?.use { it.readBytes().size } ?: 0} bytes")
                            p.responseHeaders?.forEach { (k, v) -> println("  $k: $v") } } ?: println("page webview")
                    }
                    "background" -> c.pause().stop()
                    "foreground" -> c.start().resume()
                    "size" -> { RuntimeEnvironment.setQualifiers("w${a[0]}dp-h${a[1]}dp-" + if (a[0].toInt() > a[1].toInt()) "land" else "port")
                        c.configurationChange() }
                    "push" -> push.onMessageReceived(RemoteMessage.Builder("start@fcm.googleapis.com")
                        .setData(Regex("""(\S+?)=(.*?)(?=\s+\S+=|$)""").findAll(line.substringAfter(' ', "")).associate { it.groupValues[1] to it.groupValues[2] }).build())
                    "token" -> push.onNewToken(a[0])
                    else -> {
                        // Methods are matched on name and argument count only, so the first
                        // overload with that count wins.
                        val m = bridge.javaClass.methods.firstOrNull { it.name == w[0] && it.parameterCount == a.size }
                            ?: throw IllegalArgumentException("no SabNative method ${w[0]} with ${a.size} argument(s)")
                        val args = m.parameterTypes.zip(a).map { (t, v) -> when (t) {
                            // Any other parameter type gets the word as a string. `toBoolean` is
                            // true only for "true", ignoring case.
                            Int::class.java -> v.toInt(); Long::class.java -> v.toLong(); Boolean::class.java -> v.toBoolean(); else -> v } }
                        val r = m.invoke(bridge, *args.toTypedArray())
                        runFor(20)
                        // Void methods print nothing; all others print their result, null
                        // included.
                        if (m.returnType != Void.TYPE) println("= $r")
                    }
                }
            } catch (e: Exception) { println("! ${(e.cause ?: e).javaClass.simpleName}: ${(e.cause ?: e).message}") }
            notes(); android()
        }
        // Tears the activity down. The listener is then cleared so later tests in the same process
        // print nothing.
        c.pause().stop().destroy()
        RecordingWebView.listener = null
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Failures print their stack traces, and the exit code is 0 only if the session
            // passed.
            val r = JUnitCore.runClasses(Start::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
