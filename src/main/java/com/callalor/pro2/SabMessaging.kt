package com.callalor.pro2

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Réception FCM : transmet le nouveau jeton à l'activité vivante et monte
 * la notification à la main à partir des données du message.
 */
class SabMessaging : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token is dropped when no activity is live.
        MainActivity.live?.pushToken(token)
    }

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        // Data fields take precedence over the notification payload, and a missing title becomes
        // empty.
        val title = Flavor.pick(d, "title") ?: m.notification?.title ?: ""
        val msg = Flavor.pick(d, "message") ?: d["body"] ?: m.notification?.body ?: ""
        // visible:"0" — message silencieux : jamais de notification
        if (d["visible"] == "0") return
        // Nothing is shown when both the title and the text are empty.
        if (title.isEmpty() && msg.isEmpty()) return
        Flavor.show(this, title, msg)
    }
}
