package com.callalor.pro2

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DnsTest {
    @After fun systemDns() { SabDns.admin = ""; SabDns.client = ""; Neutre.hosts.clear() }

    @Test fun settings() {
        val act = startApp().get()
        assertEquals("", act.call("dns")); assertEquals("Système", act.call("dnsLabel"))
        act.call("setDns", "8.8.8.8"); assertEquals("google", act.call("dns")); assertEquals("Google (8.8.8.8)", act.call("dnsLabel"))
        act.call("setDns", "cloudflare"); assertEquals("", act.call("dns"))        // the client keeps system and google
        for ((given, kept) in listOf("Cloudflare" to "cloudflare", "1.1.1.1" to "cloudflare", "8.8.8.8" to "google",
                " 127.0.0.1 " to "127.0.0.1", "::1" to "::1", "256.1.1.1" to "", "1.2.3" to "", "dns.example" to "")) {
            act.call("setDnsAdmin", given); assertEquals(given, kept, act.call("dnsAdmin"))
        }
        act.call("setDns", "google"); act.call("setDnsAdmin", "1.1.1.1")
        assertEquals("cloudflare", act.call("dns")); assertEquals("Cloudflare (1.1.1.1)", act.call("dnsLabel"))
        act.call("setDnsAdmin", "system"); assertEquals("google", act.call("dns"))
    }

    @Test fun mediaThroughChosenDns() {
        val act = startApp().get()
        DnsResponder(mapOf("media.test" to "127.0.0.1")).use { dns -> files("/tone.wav" to wav(1.0)).use { s ->
            act.call("setDnsAdmin", "127.0.0.1")
            act.call("open", s.url("/tone.wav", "media.test"), "live"); act.call("prepare"); waitEvent("prepared")
            assertTrue(s.hits.isNotEmpty() && "media.test" in dns.asked)
            assertTrue("media.test → DNS 127.0.0.1 127.0.0.1 en " in waitEvent("dns"))
            val asked = dns.asked.size
            RecordingWebView.scripts.clear(); act.call("prepare"); waitEvent("prepared"); runFor(300)
            assertEquals(asked, dns.asked.size)                                   // from the cache
            assertTrue(RecordingWebView.scripts.none { "\"dns\"" in it })         // reported once
            act.call("setDnsAdmin", ""); act.call("setDnsAdmin", "127.0.0.1")     // a change clears the cache
            act.call("prepare"); waitEvent("prepared"); waitEvent("dns")
            assertTrue(dns.asked.size > asked)
            // a name the chosen server does not know: the system resolver, reported once
            RecordingWebView.scripts.clear()
            act.call("open", s.url("/tone.wav", "repli.test"), "live"); act.call("prepare"); waitEvent("prepared")
            assertTrue("repli.test → repli DNS du système 127.0.0.1 (DNS 127.0.0.1 : introuvable" in waitEvent("dns"))
        } }
    }

    @Test fun pageRelay() {
        val act = startApp().get()
        val json = Served.Reply(200, "{}".toByteArray(), mapOf("Content-Type" to "application/json; charset=\"ISO-8859-1\"",
            "X-Serveur" to "1", "Access-Control-Allow-Origin" to "https://ailleurs"))
        DnsResponder(mapOf("page.test" to "127.0.0.1")).use { Served(mapOf("/api" to json, "/moved" to Served.Reply(302), "/multi" to Served.Reply(207))).use { s ->
            assertNull(act.page(s.url("/api")))                                   // no DNS chosen: the WebView's own path
            act.call("setDnsAdmin", "127.0.0.1")
            val r = act.page(s.url("/api", "page.test"), headers = mapOf("X-Page" to "1", "If-None-Match" to "abc"))!!
            assertEquals(listOf("application/json", "ISO-8859-1", 200, "OK"), listOf(r.mimeType, r.encoding, r.statusCode, r.reasonPhrase))
            assertEquals("{}", r.data.readBytes().decodeToString())
            val h = r.responseHeaders.mapKeys { it.key.lowercase() }
            assertEquals("*", h["access-control-allow-origin"]); assertEquals("1", h["x-serveur"])
            val sent = s.hits.last().headers
            assertEquals(listOf("1"), sent["x-page"]); assertNull(sent["if-none-match"])
            assertEquals(listOf(act.web.settings.userAgentString), sent["user-agent"])
            assertEquals(502, act.page(s.url("/moved", "page.test"))!!.statusCode)
            val multi = act.page(s.url("/multi", "page.test"))!!                 // a status line without reason phrase
            assertEquals(listOf(207, "OK"), listOf(multi.statusCode, multi.reasonPhrase))
            assertNull(act.page(s.url("/api", "page.test"), "POST"))
            assertNull(act.page("file:///android_asset/v2/index.html"))
            assertNull(act.page("http://127.0.0.1:1/api"))
        } }
    }

    @Test fun neutralUserAgent() {
        val act = startApp().get()
        assertEquals("a?b=2", Neutre.strip("a?sabua=1&b=2")); assertEquals("a?x=1", Neutre.strip("a?x=1&sabua=1"))
        val hops = (1..6).associate { "/r$it" to Served.Reply(302, headers = mapOf("Location" to "/r${it + 1}")) }
        DnsResponder(mapOf("page.test" to "127.0.0.1")).use { Served(hops + mapOf("/tone.wav" to Served.Reply(body = wav(1.0)),
            "/r7" to Served.Reply(body = "{}".toByteArray()), "/gone" to Served.Reply(404, "absent".toByteArray()))).use { s ->
            fun ua() = s.hits.last().headers["user-agent"]!!.single()
            act.call("neutralUa", " " + s.url("").removePrefix("http://") + " ")   // host[:port], as the URL's authority
            act.call("open", s.url("/tone.wav"), "live"); act.call("prepare"); waitEvent("prepared")
            assertEquals(Neutre.MEDIA_UA, ua())
            RecordingWebView.scripts.clear()
            act.call("open", s.url("/tone.wav", "localhost"), "live"); act.call("prepare"); waitEvent("prepared")
            assertTrue(ua().startsWith("CallaLorPro/2 (Android ") && ua() != Neutre.MEDIA_UA)
            val r = act.page(s.url("/r2?sabua=1&b=2"))!!                         // 5 redirects are followed
            assertEquals(200, r.statusCode); assertEquals("/r7", s.hits.last().uri); assertEquals(Neutre.UA, ua())
            assertTrue(s.hits.any { it.uri == "/r2?b=2" })                        // the mark is stripped
            assertNull(act.page(s.url("/r1?sabua=1")))                           // 6 are not
            val gone = act.page(s.url("/gone?sabua=1"))!!
            assertEquals(404, gone.statusCode); assertEquals("absent", gone.data.readBytes().decodeToString())
            act.call("setDnsAdmin", "127.0.0.1")
            assertEquals(200, act.page(s.url("/r7?sabua=1", "page.test"))!!.statusCode)
            assertEquals("/r7", s.hits.last().uri); assertEquals(Neutre.UA, ua())
        } }
    }
}
