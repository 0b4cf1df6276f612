/*
 * Builds a black full-screen stage holding a video SurfaceView, a black shutter view and a
 * transparent WebView that runs the bundled JS interface, then keeps that stage sized to the root
 * layout. Window insets, layout changes and configuration changes feed safeInsets and the WebView
 * size into the page through __sabInsets. GET requests from the page can be rerouted through
 * Neutre or SabDns, and remote, volume and zoom keys become calls into the page or the player.
 * Network callbacks, the push token and onStart/onStop keep the page told about connectivity and
 * visibility. onCreate must run first, since most callbacks use the lateinit views and player.
 */
package com.callalor.pro2

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

/** Héberge l'interface JS (WebView) et le lecteur natif */
class MainActivity : Activity() {

    /**
     * Any exception from getSystemService gives null, so every use goes through ?. and the network
     * features simply stay inactive.
     */
    private val net: ConnectivityManager? by lazy {
        try { getSystemService(ConnectivityManager::class.java) } catch (e: Exception) { null }
    }
    /**
     * Kept so onDestroy can unregister the same callback; set to null when registration throws, so
     * onDestroy then skips it.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Time in ms of the last netSync that got through; onStart resets it to 0 so the next call is
     * never debounced.
     */
    @Volatile private var netAt = 0L

    companion object {
        /**
         * Set at the end of onCreate and cleared in onDestroy only if it still points at this
         * instance, so an old instance torn down after recreate does not wipe the newer one.
         */
        @Volatile var live: MainActivity? = null
        val MODEL: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        
        val ANDROID: String = Build.VERSION.RELEASE ?: ""
    }

    /**
     * Density at creation; onConfigurationChanged compares against it to choose between recreate
     * and a plain inset refresh.
     */
    private var dpi = 0
    /** ignorer la détection TV (émulateur, forme=tel) */
    private var forcePhone = false

    // la zone
    lateinit var stage: FrameLayout
    lateinit var surface: SurfaceView
    lateinit var shutter: View
    lateinit var web: WebView
    lateinit var player: NativePlayer
    /**
     * Written by pushToken from any thread and kept even when the page has no __sabPush yet.
     */
    @Volatile var pushTok: String = ""
    
    /**
     * Read once after the settings are applied and used as the user agent for SabDns fetches of
     * unmarked URLs; volatile because shouldInterceptRequest runs off the UI thread.
     */
    @Volatile private var pageUa: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dpi = resources.configuration.densityDpi
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Volume keys drive the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        // la zone
        stage = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        surface = SurfaceView(this)
        // Added first, so the shutter and then the WebView draw above the video surface.
        stage.addView(surface, FrameLayout.LayoutParams(0, 0))
        // black cover, hidden by default
        shutter = View(this).apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
        stage.addView(shutter, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        web = WebView(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        stage.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The stage starts at 0x0; the first layout of root reports a size change from 0, and
        // fitStage then gives the stage the root's size.
        root.addView(stage, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))

        setContentView(root)

        // gérer les insets
        root.setOnApplyWindowInsetsListener { _, i ->
            safeInsets = if (isTv()) intArrayOf(0, 0, 0, 0) else if (Build.VERSION.SDK_INT >= 30) {
                // API 30 and up: system bars and display cutout are merged in a single Insets
                // query.
                val x = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                intArrayOf(x.left, x.top, x.right, x.bottom)
            } else {
                // Below API 30 the bottom takes the smaller of the system-window and stable
                // bottoms, e.g. 300 against a stable 48 gives 48.
                val a = intArrayOf(i.systemWindowInsetLeft, i.systemWindowInsetTop, i.systemWindowInsetRight,
                                   minOf(i.systemWindowInsetBottom, i.stableInsetBottom))
                // On API 28–29 each side is widened to the cutout's safe inset when that is
                // larger, e.g. top 24 with a cutout top of 80 gives 80.
                if (Build.VERSION.SDK_INT >= 28) {
                    i.displayCutout?.let {
                        a[0] = maxOf(a[0], it.safeInsetLeft); a[1] = maxOf(a[1], it.safeInsetTop)
                        a[2] = maxOf(a[2], it.safeInsetRight); a[3] = maxOf(a[3], it.safeInsetBottom)
                    }
                }
                a
            }
            // The insets are returned unconsumed, so child views still receive them.
            sendSafeInsets(); i
        }
        // resize stage
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or2, ob ->
            val w = r - l; val h = b - t
            // Only a change in width or height refits the stage; a move at the same size does
            // nothing.
            if (w != or2 - ol || h != ob - ot) {
                fitStage(w, h)
                // re fetch insets
                web.post { root.requestApplyInsets(); sendSafeInsets() }
            }
        }
        immersive()

        // émulateur seulement : paramètres de page passés en extra "q"
        val emu = isAvdEmu()
        // Outside the emulator q is always empty, so the page URL gets no query and forcePhone
        // stays false.
        val q = if (emu) intent?.getStringExtra("q") ?: "" else ""
        forcePhone = emu && q.contains("forme=tel")

        WebView.setWebContentsDebuggingEnabled(false)

        // Initialised before the WebView client is installed, since shouldInterceptRequest reads
        // SabDns.on for every GET.
        SabDns.init(this)
        player = NativePlayer(this)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            textZoom = 100
            minimumFontSize = 1
            minimumLogicalFontSize = 1
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Makes the WebView focusable so requestFocus after loadUrl can take effect.
        web.isFocusable = true; web.isFocusableInTouchMode = true

        // 1x1 default video poster so <video> elements show no grey placeholder.
        web.webChromeClient = object : WebChromeClient() {
            // A new 1x1 bitmap is built on each call.
            override fun getDefaultVideoPoster(): Bitmap? =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                view.requestApplyInsets()
                sendSafeInsets()
            }
            // GET requests go through Neutre / SabDns when they apply
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                // Returning null, here and for any non-GET method, leaves the request to the
                // WebView's own loading.
                val u = req.url?.toString() ?: return null

                if (!req.method.equals("GET", true)) return null
                // le hook
                return if (Neutre.marked(u)) {
                    // Marked URLs have the mark stripped and go through SabDns with Neutre.UA when
                    // it is on; otherwise Neutre fetches the marked URL as it stands.
                    if (SabDns.on) SabDns.fetch(req, Neutre.strip(u), Neutre.UA) else Neutre.fetch(u)
                } else if (SabDns.on) {
                    // host dns
                    SabDns.fetch(req, u, pageUa)
                } else null   // default
            }
            
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true reports the crash as handled, so the app process is not killed; a
                // crash from another WebView is only acknowledged.
                if (view !== web) return true       // not our web
                // The dead WebView is detached and recreate builds a fresh activity with a new
                // WebView.
                stage.removeView(web)               // rebuild web
                recreate(); return true
            }
        }
        // cache user agent
        pageUa = web.settings.userAgentString

        // bridge usage
        web.addJavascriptInterface(player.bridge, "SabNative")
        // The query is appended only when non-empty, e.g. q = "forme=tel" loads
        // index.html?forme=tel.
        web.loadUrl("file:///android_asset/v2/index.html" + if (q.isEmpty()) "" else "?" + q)
        web.requestFocus()

        live = this

        Flavor.start(this)
        // wake up online + when changing network 
        netCb = object : ConnectivityManager.NetworkCallback() {
            // A validated network, or one that stops being blocked, pokes the page through the
            // debounced netSync.
            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) { if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) netSync() }
            override fun onBlockedStatusChanged(n: Network, blocked: Boolean) { if (!blocked) netSync() }
        }
        try { net?.registerDefaultNetworkCallback(netCb!!) } catch (e: Exception) { netCb = null }
    }

    /** ALREADY CONNECTED ? */
    private fun netOk(): Boolean = try {
        // Requires the active network to have both INTERNET and VALIDATED and activeNetworkInfo to
        // report connected; a null manager or any exception gives false.
        net?.let { n -> n.getNetworkCapabilities(n.activeNetwork)?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } == true } ?: false &&
        net?.activeNetworkInfo?.isConnected == true
    } catch (e: Exception) { false }

    /** tell the WebView the network is available — debounced (3 s)
     *  + on UI thread (webview) + skip if Activity is destroyed (so no stale poke) */
    fun netSync() {
        // Calls within 3000 ms of the last accepted one are dropped, e.g. accepted at 1000,
        // dropped at 2500, accepted at 4100. netAt is updated before netOk is checked, so a call
        // that finds no network still starts a new window.
        val t = System.currentTimeMillis(); if (t - netAt < 3000) return; netAt = t
        runOnUiThread { if (!isDestroyed && netOk()) web.setNetworkAvailable(true) }
    }

    /** The push token arrived: store it and hand it to the page. */
    fun pushToken(t: String) {
        pushTok = t
        runOnUiThread {
            // JSONObject.quote turns the token into a JS string literal, and the guard makes the
            // call a no-op when the page has not defined __sabPush.
            if (!isDestroyed) web.evaluateJavascript("window.__sabPush&&__sabPush(${JSONObject.quote(t)})", null)
        }
    }
    /**
     * Non-positive sizes are ignored; otherwise the stage gets the exact root size, centred, and
     * the player is told the same size.
     */
    private fun fitStage(w: Int, h: Int) { if (w <= 0 || h <= 0) return; stage.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.CENTER); player.stageSize(w, h) }
    private fun sendSafeInsets() {
        // Skips the call before onCreate builds the WebView, after destroy, or before the WebView
        // has a real size.
        if (!this::web.isInitialized || isDestroyed || web.width <= 0 || web.height <= 0) return
        val s = safeInsets
        // Arguments are left, top, right, bottom, then the WebView width and height, all in
        // pixels.
        web.evaluateJavascript("window.__sabInsets&&__sabInsets(${s[0]},${s[1]},${s[2]},${s[3]},${web.width},${web.height})", null)
    }
    /**
     * Order left, top, right, bottom; stays all zero on TV, where the insets listener never fills
     * it.
     */
    private var safeInsets = intArrayOf(0, 0, 0, 0)

    private fun isAvdEmu(): Boolean = Build.PRODUCT.startsWith("redroid") || Build.MODEL.startsWith("redroid")
    /** TV = television UI mode, no touchscreen, or a leanback / Fire TV feature.
     *  forcePhone overrides it. */
    fun isTv(): Boolean {
        if (forcePhone) return false
        val pm = packageManager
        // Any one signal is enough: television UI mode, no touchscreen, or either feature flag.
        return (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
               resources.configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ||
               pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature("amazon.hardware.fire_tv")
    }
    /**
     * These flags can be cleared by the system, so onWindowFocusChanged applies them again each
     * time focus returns.
     */
    private fun immersive() { @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) { immersive(); if (this::web.isInitialized) web.requestApplyInsets() }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // zoom-mode key (255) → format toggle in the JS UI
        if (e.keyCode == KeyEvent.KEYCODE_TV_ZOOM_MODE) {
            // Only the key-up runs the toggle; down and repeat events are consumed without effect.
            if (e.action == KeyEvent.ACTION_UP) web.evaluateJavascript("window.__sabFormat&&__sabFormat()", null)
            return true
        }
        // Volume keys → player first, else system.
        if (e.keyCode == KeyEvent.KEYCODE_VOLUME_UP || e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            // The player gets the key first; when it returns false, or before onCreate has built
            // it, the system's volume handling runs.
            return (this::player.isInitialized && player.volumeKey(e)) || super.dispatchKeyEvent(e)
        // Remote keys → web key codes expected by the JS UI.
        val code = when (e.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE                   -> 10009 // back
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO                     -> 457   // info
            KeyEvent.KEYCODE_GUIDE                                           -> 10073
            KeyEvent.KEYCODE_LAST_CHANNEL                                    -> 10190
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP            -> 427   // CH+
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN        -> 428   // CH-
            KeyEvent.KEYCODE_MEDIA_PLAY                                      -> 415   // play
            KeyEvent.KEYCODE_MEDIA_PAUSE                                     -> 19    // pause
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE                                -> 10252 // play/pause
            KeyEvent.KEYCODE_MEDIA_STOP                                      -> 413   // stop
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> 417   // >>
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND   -> 412   // <<
            KeyEvent.KEYCODE_PROG_RED                                        -> 403
            KeyEvent.KEYCODE_PROG_GREEN                                      -> 404
            KeyEvent.KEYCODE_PROG_YELLOW                                     -> 405
            KeyEvent.KEYCODE_PROG_BLUE                                       -> 406
            else -> 0
        }
        // Unmapped keys take the default dispatch; mapped keys are always consumed below.
        if (code == 0) return super.dispatchKeyEvent(e)
        // Actions other than down and up are consumed without reaching the page.
        val type = when (e.action) {
            KeyEvent.ACTION_DOWN -> "keydown"
            KeyEvent.ACTION_UP   -> "keyup"
            else -> return true
        }
        // Back on keyup: quit if the JS UI did not handle it (returned 0)
        val finishIfUnhandled = code == 10009 && type == "keyup"
        // The script yields 1 whenever window.SAB2 and __sabKey both exist, whatever __sabKey
        // returns, and 0 otherwise; the callback gets that as the string "1" or "0", so Back
        // finishes the activity only when the page has no key handler.
        web.evaluateJavascript(
            "(window.SAB2&&window.__sabKey)?(__sabKey('$type',$code,${e.repeatCount}),1):0",
            { if (finishIfUnhandled && it == "0") finish() })
        return true
    }

    // conf change
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A density change rebuilds the activity; any other change re-queries insets after the
        // next layout pass.
        if (newConfig.densityDpi != dpi) { dpi = newConfig.densityDpi; recreate() }
        else { web.post { web.requestApplyInsets(); sendSafeInsets() } }
    }
    /**
     * The page is told it is hidden, the player moves to background mode, then Flavor.arrierePlan
     * runs.
     */
    override fun onStop() { super.onStop(); web.evaluateJavascript("window.__sabVis&&__sabVis(false)", null); player.background(true); Flavor.arrierePlan(this) }
    /**
     * netAt is reset to 0 so this netSync skips the 3 s debounce and the page learns about
     * connectivity right away.
     */
    override fun onStart() { super.onStart(); if (this::player.isInitialized) player.background(false); web.evaluateJavascript("window.__sabVis&&__sabVis(true)", null); web.requestApplyInsets(); netAt = 0; netSync(); Flavor.miseAJour(this) }
    /**
     * The network callback is unregistered, ignoring errors, before the player is released and the
     * WebView destroyed.
     */
    override fun onDestroy() { if (live === this) live = null; try { netCb?.let { net?.unregisterNetworkCallback(it) } } catch (_: Exception) {}; player.release(); web.destroy(); super.onDestroy() }
}
