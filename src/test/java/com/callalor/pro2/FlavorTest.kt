package com.callalor.pro2

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class FlavorTest {
    @Test fun pushToken() {
        val c = startApp(); val act = c.get()
        val svc = Robolectric.buildService(SabMessaging::class.java).get()
        svc.onNewToken("jeton\"1"); runFor(20)
        assertTrue("window.__sabPush&&__sabPush(\"jeton\\\"1\")" in RecordingWebView.scripts)
        assertEquals("jeton\"1", act.call("pushToken"))
        c.pause().stop().destroy(); RecordingWebView.scripts.clear()
        svc.onNewToken("autre"); runFor(20)
        assertTrue(RecordingWebView.scripts.none { "__sabPush" in it })
    }

    @Test fun pushMessage() {
        val svc = Robolectric.buildService(SabMessaging::class.java).create().get()
        val nm = shadowOf(svc.getSystemService(NotificationManager::class.java))
        fun data(vararg d: Pair<String, String>) = RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*d)).build()
        fun shown() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        svc.onMessageReceived(data("title" to "Titre", "title_en" to "Title", "message" to "Texte", "message_en" to ""))
        val n = nm.allNotifications.single()
        assertEquals(listOf("Title" to "Texte"), shown())
        assertEquals(R.drawable.ic_notif, n.smallIcon.resId); assertEquals(svc.getColor(R.color.notif), n.color)
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        svc.onMessageReceived(data("title" to "T", "body" to "Corps"))
        svc.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "NT"); putString("gcm.n.body", "NB") }))
        svc.onMessageReceived(data("title" to "T", "message" to "M", "visible" to "0"))
        svc.onMessageReceived(data("title" to "", "message" to ""))
        assertEquals(setOf("Title" to "Texte", "T" to "Corps", "NT" to "NB"), shown().toSet())
    }

    @Test fun identity() {
        val act = startApp().get()
        val mac = act.call("mac") as String
        assertTrue(mac, Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}").matches(mac))
        val old = Flavor.oldMac(act)
        if (old == null) {          // a stored random address, locally administered and unicast
            assertEquals(2, mac.substring(0, 2).toInt(16) and 3)
            assertEquals(mac, act.getSharedPreferences("sab", Context.MODE_PRIVATE).getString("mac", null))
        } else assertEquals(old, mac)
        val other = NativePlayer(act).bridge
        assertEquals(mac, other.javaClass.getMethod("mac").invoke(other))
        assertEquals(Flavor.oldPass(mac), act.call("pass"))
        assertEquals("231977", Flavor.oldPass("AA:BB:CC:DD:EE:FF")); assertEquals("231977", Flavor.oldPass("aa:bb:cc:dd:ee:ff"))
    }

    @Test fun storeCalls() {
        val c = startApp(); val act = c.get()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(act).lastRequestedPermission.requestedPermissions)
        act.call("askReview")
        assertEquals(true, act.call("event", "ouverture")); assertEquals(false, act.call("event", " "))
        c.pause().stop()
        fun logged(text: String, n: Int = 1) =
            assertTrue(text, waitUntil { ShadowLog.getLogsForTag("CallaLor").count { text in it.msg } >= n })
        logged("avis indisponible"); logged("mise à jour indisponible", 2); logged("jeton push indisponible")
    }
}
