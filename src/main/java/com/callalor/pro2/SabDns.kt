package com.callalor.pro2

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps

object SabDns : Dns {

    // ─── stockage ────────────────────────────────────────────────────────────
    private const val SYS = ""
    private const val CF = "cloudflare"
    private const val GOOGLE = "google"
    private lateinit var prefs: SharedPreferences
    fun init(ctx: Context) { if (!::prefs.isInitialized) prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE) }

    // ─── modes ───────────────────────────────────────────────────────────────
    var client: String                 // réglage client : seuls "" et "google" sont gardés
        get() = prefs.getString("dns", SYS) ?: SYS
        set(v) { prefs.edit().putString("dns", norm(v).let { if (it == SYS || it == GOOGLE) it else "" } ).apply(); cache.clear() }

    var admin: String                  // ordre serveur, prioritaire sur le réglage client
        get() = prefs.getString("dns.admin", SYS) ?: SYS
        set(v) { val n = norm(v); if (n == admin) return; prefs.edit().putString("dns.admin", n).apply(); cache.clear(); seen.clear() }

    val mode: String get() = admin.ifEmpty { client }.let { if (it == SYS) "" else it }   // "" = système
    val on: Boolean get() = mode.isNotEmpty()

    fun label(m: String = mode): String = when (m) {
        GOOGLE    -> "Google (8.8.8.8)"
        SYS       -> "Système"
        CF        -> "Cloudflare (1.1.1.1)"
        else      -> m
    }

    private fun norm(v: String): String {
        val t = v.trim().lowercase()
        if (t.isEmpty()) return SYS
        if (t == SYS || t == "system" || t == "systeme") return SYS
        if (t == CF || t == "cloudflare" || t == "1.1.1.1") return CF
        if (t == GOOGLE || t == "8.8.8.8") return GOOGLE
        return if (ipLiteral(t)) t else SYS
    }

    private fun ipLiteral(s: String): Boolean =
        Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(s) && s.split('.').all { it.toInt() in 0..255 } || (':' in s && Regex("[0-9a-f:.]+").matches(s))

    // ─── DoH ─────────────────────────────────────────────────────────────────
    private val boot by lazy {
        OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
    }
    private val doh = ConcurrentHashMap<String, DnsOverHttps>()
    private fun dohFor(url: String, ips: List<String>): DnsOverHttps =
        doh.getOrPut(url) {
            DnsOverHttps.Builder().client(boot).url(url.toHttpUrl())
                .bootstrapDnsHosts(ips.map { InetAddress.getByName(it) }).includeIPv6(true).build()
        }

    // ─── résolution côté Android (media + page) ─────────────────────────────
    private class Hit(val ips: List<InetAddress>, val by: String, val until: Long)
    private val cache = ConcurrentHashMap<String, Hit>()

    @Volatile
    var report: ((String) -> Unit)? = null   // remontée des diagnostics DNS
    private val seen = ConcurrentHashMap<String, Boolean>()

    override fun lookup(hostname: String): List<InetAddress> {
        val m = mode
        if (m.isEmpty() || ipLiteral(hostname.lowercase())) return Dns.SYSTEM.lookup(hostname)

        val now = System.currentTimeMillis()
        val k = "$m|$hostname"
        cache[k]?.let { if (it.until > now) return it.ips }

        // méthodes essayées dans l’ordre, puis le DNS du système en repli
        val order: List<Pair<String, () -> List<InetAddress>>> = when (m) {
            CF -> listOf(
                "Cloudflare DoH"  to { dohFor("https://cloudflare-dns.com/dns-query", listOf("1.1.1.1", "1.0.0.1")).lookup(hostname) },
                "Cloudflare 1.1.1.1" to { udp("1.1.1.1", hostname) },
            )
            GOOGLE -> listOf(
                "Google DoH" to { dohFor("https://dns.google/dns-query", listOf("8.8.8.8", "8.8.4.4")).lookup(hostname) },
                "Google 8.8.8.8" to { udp("8.8.8.8", hostname) },
            )
            else -> listOf(
                "DNS $m" to { udp(m, hostname) },
                "DNS $m" to { dohFor("https://$m/dns-query", listOf(m)).lookup(hostname) },
            )
        }
        val fails = ArrayList<String>()
        for ((tag, q) in order) {
            try {
                val r = q().sortedBy { if (it is Inet4Address) 0 else 1 }
                if (r.isNotEmpty()) { cache[k] = Hit(r, tag, now + 300_000); note(hostname, tag, r, System.currentTimeMillis() - now, fails); return r }
                fails += "$tag : vide"
            } catch (e: Exception) {
                fails += "$tag : " + if (e is UnknownHostException) "introuvable" else e.javaClass.simpleName
            }
        }
        // tout a échoué : repli DNS système
        val r = try { Dns.SYSTEM.lookup(hostname) } catch (e: UnknownHostException) {
            if (seen.putIfAbsent(hostname, true) == null) report?.invoke("$hostname → introuvable partout (${fails.joinToString(" ; ")} ; système : introuvable)")
            throw e
        }
        cache[k] = Hit(r, "système", now + 60_000)
        // On signale un repli système (DoH/UDP ont échoué).
        if (seen.putIfAbsent(hostname, true) == null) {
            val ip = r.firstOrNull()?.hostAddress ?: "?"
            report?.invoke("$hostname → repli DNS du système $ip (${fails.joinToString(" ; ")})")
        }
        return r
    }

    // Signale la 1re résolution de l’hôte : la méthode gagnante, l’IP obtenue, le délai,
    // le résultat du DNS du système (pour repérer un blocage) et les échecs précédents.
    private fun note(host: String, by: String, ips: List<InetAddress>, ms: Long, fails: List<String>) {
        if (seen.putIfAbsent(host, true) == null) {
            val report = this.report ?: return
            // Comparaison avec le DNS du système, en arrière-plan.
            Thread {
                val sysRes = try {
                    val sys = Dns.SYSTEM.lookup(host)
                    val sysIps = sys.map { it.hostAddress ?: "" }
                    val chosenIps = ips.map { it.hostAddress }
                    when {
                        sys.any { it.isAnyLocalAddress || it.isLoopbackAddress } -> "FAI bloque (${sysIps.first()})"
                        sysIps.any { it in chosenIps } -> "" // même IP que la méthode choisie → pas de blocage
                        else -> sysIps.first()
                    }
                } catch (e: Exception) { "FAI introuvable (blocage probable)" }
                report("$host → $by ${ips.first().hostAddress} en $ms ms · système : ${sysRes.ifEmpty { "même IP" }}" +
                       if (fails.isNotEmpty()) " · " + fails.joinToString(" ; ") else "")
            }.start()
        }
    }

    // Requête DNS brute (UDP, A puis AAAA) vers un serveur, indépendamment du résolveur système.
    // Lève UnknownHostException si le nom n’existe pas ; toute autre erreur vers le repli suivant.
    private fun udp(server: String, host: String): List<InetAddress> {
        val out = ArrayList<InetAddress>()
        var nx = false
        for (qtype in intArrayOf(1, 28)) {   // A (v4) puis AAAA (v6)
            try { out += udpQuery(server, host, qtype) }
            catch (e: UnknownHostException) { nx = true }
            if (out.isNotEmpty()) break
        }
        if (out.isEmpty() && nx) throw UnknownHostException(host)
        return out
    }

    private val rng = SecureRandom()

    // Une requête DNS (UDP) et le décodage de la réponse (formes A/AAAA, compression).
    private fun udpQuery(server: String, host: String, qtype: Int): List<InetAddress> {
        val id = rng.nextInt(65536)
        val q = ByteBuffer.allocate(512)
        q.putShort(id.toShort()).putShort(0x0100.toShort()).putShort(1).putShort(0).putShort(0).putShort(0)
        for (label in host.trimEnd('.').split('.')) { val lb = label.toByteArray(); q.put(lb.size.toByte()).put(lb) }
        q.put(0).putShort(qtype.toShort()).putShort(1)   // QNAME (fin), QTYPE, QCLASS=IN
        val query = q.array().copyOf(q.position())

        DatagramSocket().use { sock ->
            sock.soTimeout = 2000
            val srv = InetAddress.getByName(server)
            sock.connect(InetSocketAddress(srv, 53))   // épingle la réponse au serveur et écarte les paquets aléatoires
            // 2 essais par résolveur (UDP peut se perdre) avant de passer au résolveur suivant.
            for (attempt in 0 until 2) {
                try {
                    sock.send(DatagramPacket(query, query.size, srv, 53))
                    val buf = ByteArray(1500)
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    val r = ByteBuffer.wrap(buf, 0, pkt.length)
                    if ((r.short.toInt() and 0xFFFF) != id) continue            // mauvais id → réémettre
                    val flags = r.short.toInt() and 0xFFFF
                    if ((flags and 0x8000) == 0 || (flags and 0x0200) != 0) throw IOException("réponse tronquée")
                    if ((flags and 0x000F) == 3) throw UnknownHostException(host)   // NXDOMAIN
                    val qd = r.short.toInt() and 0xFFFF
                    val an = r.short.toInt() and 0xFFFF
                    r.short; r.short                        // NSCOUNT + ARCOUNT : ignorés
                    repeat(qd) { skipName(r); r.short; r.short }
                    val out = ArrayList<InetAddress>()
                    repeat(an) {
                        skipName(r)
                        val type = r.short.toInt() and 0xFFFF
                        val cls = r.short.toInt() and 0xFFFF
                        r.int                                          // TTL
                        val len = r.short.toInt() and 0xFFFF
                        val data = ByteArray(len).also { r.get(it) }
                        if (cls == 1 && ((type == 1 && len == 4) || (type == 28 && len == 16)))
                            out += InetAddress.getByAddress(host, data)
                    }
                    return out
                } catch (e: SocketTimeoutException) { /* réémettre, puis résolveur suivant */ }
            }
            throw IOException("")   // aucune réponse valable
        }
    }

    // Saute un nom DNS (étiquettes ou pointeur de compression).
    private fun skipName(r: ByteBuffer) {
        while (true) {
            val len = r.get().toInt() and 0xFF
            when {
                len == 0 -> return
                (len and 0xC0) == 0xC0 -> { r.get(); return }   // pointeur de 2 octets : terminé
                else -> r.position(r.position() + len)
            }
        }
    }

    // ─── clients : media / page ──────────────────────────────────────────────
    // Le client media garde la trace des appels en cours pour pouvoir les couper (cf. mediaSnapshot/cancel).
    internal val mediaCalls: MutableSet<Call> = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())
    val media by lazy {
        OkHttpClient.Builder().dns(this)
            // Aucune connexion gardée entre deux requêtes.
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .eventListenerFactory { object : EventListener() {
                override fun callStart(call: Call) { mediaCalls.add(call) }
                override fun callEnd(call: Call) { mediaCalls.remove(call) }
                override fun callFailed(call: Call, ioe: IOException) { mediaCalls.remove(call) }
                override fun canceled(call: Call) { mediaCalls.remove(call) }
            } }
            // Pas de réémission automatique après une connexion coupée.
            .retryOnConnectionFailure(false)
            .followRedirects(true).followSslRedirects(true)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    }
    private val page by lazy {
        OkHttpClient.Builder().dns(this)
            // Pas de keep-alive entre requêtes de page.
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            // Pas de réémission automatique après une connexion coupée.
            .retryOnConnectionFailure(false)
            .followRedirects(true).followSslRedirects(true)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }

    // Instantané des appels media en cours, et leur annulation.
    fun mediaSnapshot(): List<Call> = mediaCalls.toList()
    fun cancel(calls: List<Call>) {
        fun Call.kill() = try { cancel() } catch (e: Throwable) {}
        calls.forEach { it.kill() }
    }

    // ─── relais des requêtes de la page ──────────────────────────────────────
    private val HOP = setOf("host", "connection", "content-length", "accept-encoding", "transfer-encoding", "if-none-match", "if-modified-since")

    // Réponse d’erreur à corps vide renvoyée à la WebView.
    private fun fail(code: Int, why: String): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", code, why,
        mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0))
    )

    // Relaie une requête GET de la page via le DNS choisi ; null laisse la requête à la WebView.
    fun fetch(req: WebResourceRequest, url: String, ua: String?): WebResourceResponse? {
        if (!on || !req.method.equals("GET", true)) return null
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return null
        var resp: Response? = null
        return try {
            val b = Request.Builder().url(url)
            req.requestHeaders.orEmpty().forEach { (k, v) -> if (k.lowercase() !in HOP) b.header(k, v) }
            // En-têtes de la page hors en-têtes de saut, et User-Agent du WebView s’il est donné.
            ua?.let { b.header("User-Agent", it) }
            resp = page.newCall(b.build()).execute()
            val code = resp.code
            if (code !in 100..599 || code in 300..399) {
                resp.close()   // 3xx ou code hors plage → 502
                return fail(502, "Bad Gateway")
            }
            val ctRaw = resp.header("Content-Type") ?: "application/octet-stream"
            val mime = ctRaw.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
            val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(ctRaw)
                ?.groupValues?.get(1)?.trim()?.trim('"') ?: "utf-8"
            // Message de statut : ASCII imprimable seulement, avec un repli selon le code.
            val reason = resp.message.filter { it.code in 0x20..0x7E }.ifBlank { if (code >= 400) "Error" else "OK" }
            val headers = HashMap<String, String>()
            resp.headers.names().forEach { n ->
                if (n.lowercase() !in HOP && n.lowercase() != "content-type" && !n.lowercase().startsWith("access-control-"))
                    headers[n] = resp.header(n) ?: ""
            }
            headers["Access-Control-Allow-Origin"] = "*"
            // Corps transmis en flux à la WebView.
            WebResourceResponse(mime, charset, code, reason, headers, resp.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0)))
        } catch (e: Exception) {
            // échec avant la réponse : la requête suit le chemin normal de la WebView ;
            // après : la réponse est fermée et la page reçoit 502, sans repasser hors du DNS choisi
            resp?.let { it.close(); fail(502, "Bad Gateway") }
        }
    }
}
