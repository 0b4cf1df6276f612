package com.callalor.pro2

import android.content.Intent
import android.os.Build
import android.view.Display
import android.view.KeyEvent
import android.webkit.RenderProcessGoneDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppTest {
    @Test fun start() {
        val act = startApp().get()
        assertSame(act.surface, act.stage.getChildAt(0))
        assertSame(act.shutter, act.stage.getChildAt(1))
        assertSame(act.web, act.stage.getChildAt(2))
        assertTrue(act.web.settings.javaScriptEnabled && act.web.settings.domStorageEnabled)
        assertEquals("file:///android_asset/v2/index.html", shadowOf(act.web).lastLoadedUrl)
        assertSame(act.player.bridge, shadowOf(act.web).getJavascriptInterface("SabNative"))
        assertEquals(act.getString(R.string.app_name), act.applicationInfo.loadLabel(act.packageManager))
        assertSame(act, MainActivity.live)
    }

    @Test fun emulatorQuery() {
        ShadowBuild.setProduct("redroid_x86_64")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("q", "forme=tel&x=1")
        RuntimeEnvironment.setQualifiers("+television")
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("file:///android_asset/v2/index.html?forme=tel&x=1", shadowOf(act.web).lastLoadedUrl)
        assertEquals(false, act.call("isTv"))                               // forme=tel wins over the TV mode
    }

    @Test fun recreates() {
        val c = startApp(); val act = c.get()
        val gone = object : RenderProcessGoneDetail() { override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }
        assertTrue(shadowOf(act.web).webViewClient.onRenderProcessGone(act.web, gone))
        runFor(50); assertTrue(act.isDestroyed)
        val next = MainActivity.live!!
        RuntimeEnvironment.setQualifiers("xhdpi"); next.onConfigurationChanged(RuntimeEnvironment.getApplication().resources.configuration)
        runFor(50); assertTrue(next.isDestroyed)
        assertTrue(MainActivity.live !== next && MainActivity.live !== act)
    }

    @Test fun deviceInfo() {
        val c = startApp(); val act = c.get()
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}".trim(), act.call("model"))
        assertEquals(Build.MANUFACTURER, act.call("maker"))
        assertEquals(Build.VERSION.RELEASE, act.call("android"))
        assertEquals("106", act.call("appCode"))
        assertEquals(false, act.call("lite"))
        assertEquals(false, act.call("uhd"))
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 3840, 2160, 60f))
        assertEquals(true, act.call("uhd"))
        assertEquals(false, act.call("isTv"))
        RuntimeEnvironment.setQualifiers("+television"); c.configurationChange()
        assertEquals(true, act.call("isTv"))
    }

    @Test fun remoteKeys() {
        val act = startApp().get()
        RecordingWebView.scripts.clear()
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertEquals(listOf("(window.SAB2&&window.__sabKey)?(__sabKey('keydown',10252,0),1):0",
            "(window.SAB2&&window.__sabKey)?(__sabKey('keyup',10252,0),1):0"), RecordingWebView.scripts)
        RecordingWebView.scripts.clear()
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 255)))
        assertTrue(RecordingWebView.scripts.isEmpty())
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 255))
        assertEquals(listOf("window.__sabFormat&&__sabFormat()"), RecordingWebView.scripts)
        RecordingWebView.scripts.clear()
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertTrue(RecordingWebView.scripts.isEmpty())
        RecordingWebView.reply = "1"                                        // the page handled Back
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); runFor(20)
        assertFalse(act.isFinishing)
        RecordingWebView.reply = "0"                                        // it did not: the app quits
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); runFor(20)
        assertFalse(act.isFinishing)
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); runFor(20)
        assertTrue(act.isFinishing)
    }

    @Test fun windowAndLifecycle() {
        val cm = online()
        val c = startApp(); val act = c.get()
        waitScript("__sabInsets(0,0,0,0,${act.web.width},${act.web.height})")
        assertTrue(act.web.width > 0)
        assertEquals(1, RecordingWebView.networkPokes)
        act.call("netSync"); runFor(50)
        assertEquals(1, RecordingWebView.networkPokes)       // within 3 s of the start's call
        files("/tone.wav" to wav(20.0)).use { s ->
            act.call("open", s.url("/tone.wav"), "live"); act.call("prepare"); waitEvent("prepared")
            act.call("play"); waitEvent("time")
            c.pause().stop()
            assertTrue("window.__sabVis&&__sabVis(false)" in RecordingWebView.scripts)
            waitScript("__sabEvt(\"held\",\"1\"")
            RecordingWebView.scripts.clear()
            c.start()
            assertEquals("window.__sabVis&&__sabVis(true)", RecordingWebView.scripts[0])
            waitScript("__sabEvt(\"held\",\"0\""); waitEvent("time")
        }
        assertEquals(2, RecordingWebView.networkPokes)                      // a new start is not debounced
        runFor(3_100)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!) }
        runFor(20); assertEquals(3, RecordingWebView.networkPokes)          // the network woke up
    }

    @Test fun pageActions() {
        val act = startApp().get()
        shadowOf(act.application).clearNextStartedActivities()
        act.call("openUrl", "ftp://example.org/x"); act.call("openUrl", "file:///etc/hosts"); runFor(50)
        assertNull(shadowOf(act.application).nextStartedActivity)
        act.call("openUrl", "https://example.org/x"); runFor(50)
        val i = shadowOf(act.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://example.org/x", i.dataString)
        act.call("hide"); runFor(50)
        assertTrue(shadowOf(act).isTaskMovedToBack)
        assertFalse(act.isFinishing)
        act.call("exit"); runFor(50)
        assertTrue(act.isFinishing)
    }
}
