/*
 * Fetches an HTTP or HTTPS URL that carries a sabua=1 query flag, sending a browser-style
 * User-Agent, and returns the response as a WebView WebResourceResponse. The marked function
 * detects the flag and strip removes it. The fetch function strips the flag, follows redirects by
 * hand and maps the final status, content type and body onto the response. Any failure gives null.
 * The hosts set is a concurrent set that no code in this file reads.
 */
package com.callalor.pro2

import android.os.Build
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Récupération neutre : télécharge une URL marquée avec un User-Agent de
 * navigateur et la rend sous forme de WebResourceResponse.
 */
object Neutre {
    /**
     * Embeds the device's Android release and is resent on every redirect hop.
     */
    val UA =
        "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; K) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    val MEDIA_UA = "CallaLorPro/2 (Android ${Build.VERSION.RELEASE})"

    /** Ensemble d'hôtes partagé, sûr entre threads. */
    val hosts: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Matches only a complete "sabua=1" parameter followed by "&" or the end of the string, so
     * "sabua=10" does not match.
     */
    private val MARK = Regex("""([?&])sabua=1(&|$)""")

    fun marked(u: String) = MARK.containsMatchIn(u)

    /**
     * Keeps the leading separator only when another parameter follows. For example,
     * "a?sabua=1&b=2" becomes "a?b=2", and "a?x=1&sabua=1" becomes "a?x=1".
     */
    fun strip(u: String) = MARK.replace(u) { m -> if (m.groupValues[2] == "&") m.groupValues[1] else "" }

    /** Récupère avec le UA neutre ; null si échec. */
    fun fetch(marked: String): WebResourceResponse? {
        val u = strip(marked)
        // The scheme check ignores case, and any other scheme gives null before a connection is
        // opened.
        if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) return null
        return try {
            // Les redirections sont suivies à la main (5 sauts au plus) pour
            // renvoyer le UA à chaque saut.
            var url = URL(u)
            var c: HttpURLConnection
            var hops = 0
            while (true) {
                c = url.openConnection() as HttpURLConnection
                c.instanceFollowRedirects = false
                c.connectTimeout = 5000
                c.readTimeout = 9000
                c.setRequestProperty("User-Agent", UA)
                c.setRequestProperty("Accept", "*/*")
                val rc = c.responseCode
                if (rc !in 300..399) break
                val loc = c.getHeaderField("Location")
                c.disconnect()
                // A missing Location header or a sixth redirect gives null. Location may be
                // relative and is resolved against the current URL.
                if (loc == null || ++hops > 5) return null
                url = URL(url, loc)
            }
            val code = c.responseCode
            // WebResourceResponse throws on codes outside 100..599 or inside 300..399, so such
            // codes return null here instead.
            if (code !in 100..599 || code in 300..399) return null
            val ct = c.contentType ?: "application/json; charset=utf-8"
            // Given "text/html; charset=\"ISO-8859-1\"", mime is text/html and enc is ISO-8859-1.
            // A missing Content-Type defaults to JSON in UTF-8.
            val mime = ct.substringBefore(';').trim().ifEmpty { "application/json" }
            val enc = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                .find(ct)?.groupValues?.get(1)?.trim()?.trim('"') ?: "utf-8"
            val stream = (if (code >= 400) c.errorStream else c.inputStream)
                ?: ByteArrayInputStream(ByteArray(0))
            // Keeps only printable ASCII, because an empty reason phrase is rejected by
            // WebResourceResponse. A blank or missing phrase falls back to "Error" or "OK".
            val msg = c.responseMessage?.filter { it.code in 32..126 }?.ifBlank { null }
                ?: if (code >= 400) "Error" else "OK"
            WebResourceResponse(mime, enc, code, msg,
                mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
                stream)
        } catch (e: Exception) {
            null
        }
    }
}
