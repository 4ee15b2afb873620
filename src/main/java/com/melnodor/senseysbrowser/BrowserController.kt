/*
 * Drives the browser layout for MainActivity: the address bar, the WebView, the menu drawer and
 * the senseys:// pages of this app (home and the trip tracker), and passes the activity's
 * lifecycle on to the WebView and the players.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject

class BrowserController(private val rootView: View) {

    companion object {
        const val ROUTE_HOME = "senseys://home"
        const val ROUTE_TRIPS = "senseys://trips"
        const val BASE_URL = "https://senseys.auto.local/"
        const val SEARCH_URL = "https://www.google.com/search?q="
    }

    private val context: Context = rootView.context
    val webView: CarWebView = rootView.findViewById<CarWebView>(R.id.webView)!!
    private val urlInput: EditText = rootView.findViewById<EditText>(R.id.urlInput)!!
    private val progressBar: ProgressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)!!
    private val menuDrawer: View = rootView.findViewById<View>(R.id.menuDrawer)!!
    private val menuScrim: View = rootView.findViewById<View>(R.id.menuScrim)!!
    private val topBar: View = rootView.findViewById<View>(R.id.topBar)!!
    private val topLeftCornerTrigger: View = rootView.findViewById<View>(R.id.topLeftCornerTrigger)!!
    private val aaStatus: TextView = rootView.findViewById<TextView>(R.id.tvMenuAaStatus)!!

    /** The senseys:// route shown now, or null while a web page shows. */
    var currentRoute: String? = null
        private set
    private val tripListener: () -> Unit = { pushTripState() }

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(HomeBridge(), "SenseysHomeBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("senseys://")) { loadUrl(url); return true }
                return false
            }
            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                if (currentRoute == null && url != null && url.startsWith("http")) urlInput.setText(url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress in 0..99) View.VISIBLE else View.GONE
            }
        }
        click(R.id.btnGo) { submitAddress() }
        click(R.id.btnBack) { handleBackPress() }
        click(R.id.btnTopHome) { loadUrl(ROUTE_HOME) }
        click(R.id.btnHome) { closeMenu(); loadUrl(ROUTE_HOME) }
        click(R.id.btnMenu) { if (menuDrawer.visibility == View.VISIBLE) closeMenu() else openMenu() }
        menuScrim.setOnClickListener { closeMenu() }
        click(R.id.btnHideTopBar) { topBar.visibility = View.GONE; topLeftCornerTrigger.visibility = View.VISIBLE }
        topLeftCornerTrigger.setOnClickListener { topBar.visibility = View.VISIBLE; it.visibility = View.GONE }
        click(R.id.btnAddCurrentFavorite) { closeMenu(); addCurrentFavorite() }
        click(R.id.btnChrome) { closeMenu(); openOutside(webView.url) }
        click(R.id.btnYoutube) { closeMenu(); loadUrl("https://m.youtube.com/") }
        click(R.id.btnYtMusic) { closeMenu(); loadUrl("https://music.youtube.com/") }
        click(R.id.btnTripTracker) { closeMenu(); loadUrl(ROUTE_TRIPS) }
        loadUrl(ROUTE_HOME)
    }

    private fun click(id: Int, action: () -> Unit) {
        rootView.findViewById<Button>(id)?.setOnClickListener { action() }
    }

    private fun openMenu() {
        aaStatus.text = AndroidAutoManager.inspectStatus(context).toDisplayText()
        menuDrawer.visibility = View.VISIBLE
        menuScrim.visibility = View.VISIBLE
    }

    private fun closeMenu() {
        menuDrawer.visibility = View.GONE
        menuScrim.visibility = View.GONE
    }

    /** Loads what the address bar holds: an address as it is, other words as a web search. */
    fun submitAddress() {
        val raw = urlInput.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) return
        loadUrl(raw)
    }

    fun loadUrl(raw: String) {
        val target = raw.trim()
        if (target.isEmpty()) return
        leaveRoute()
        when {
            target.startsWith("senseys://") -> loadRoute(target.lowercase())
            target.startsWith("http://") || target.startsWith("https://") || target.startsWith("file:") -> {
                currentRoute = null
                webView.loadUrl(target)
            }
            target.contains('.') && !target.contains(' ') -> {
                currentRoute = null
                webView.loadUrl("https://$target")
            }
            else -> {
                currentRoute = null
                webView.loadUrl(SEARCH_URL + Uri.encode(target))
            }
        }
    }

    private fun loadRoute(route: String) {
        currentRoute = route
        urlInput.setText(route)
        when (route) {
            ROUTE_TRIPS -> {
                TripTrackerManager.ensureInitialized(context)
                TripTrackerManager.setHostScreenVisible(context, true)
                TripTrackerManager.registerListener(tripListener)
                val html = TripTrackerHub.buildTripTrackerHtml(TripTrackerManager.buildFullDashboardJson(context))
                webView.loadDataWithBaseURL(BASE_URL + "trips", html, "text/html", "utf-8", route)
            }
            else -> {
                currentRoute = ROUTE_HOME
                webView.loadDataWithBaseURL(BASE_URL + "home", buildHomeHtml(), "text/html", "utf-8", ROUTE_HOME)
            }
        }
    }

    private fun leaveRoute() {
        if (currentRoute == ROUTE_TRIPS) {
            TripTrackerManager.unregisterListener(tripListener)
            TripTrackerManager.setHostScreenVisible(context, false)
        }
    }

    private fun pushTripState() {
        if (currentRoute != ROUTE_TRIPS) return
        val live = TripTrackerManager.buildLiveActiveJson(context)
        webView.post { webView.evaluateJavascript("window.__onNativeTripLiveTick && window.__onNativeTripLiveTick($live)", null) }
    }

    /** The home page: the slots of the saved home layout, the favorites bar and the weather line. */
    fun buildHomeHtml(): String {
        val layout = HomeFavoritesManager.buildHomeLayoutJson(context)
        val favorites = HomeFavoritesManager.toJsonArrayString(context)
        val weather = weatherLine()
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<style>body{background:#121212;color:#fff;font-family:sans-serif}a,button{color:#fff;background:#4527A0;border:0;margin:6px;padding:14px;display:inline-block;text-decoration:none;border-radius:8px}</style></head>
<body><div id="weather">${escapeHtml(weather)}</div><div id="slots"></div><div id="favs"></div>
<script>
var layout=$layout, favs=$favorites;
var slots=document.getElementById('slots');
(layout.slots||[]).forEach(function(s){var b=document.createElement('button');b.textContent=s.customTitle||s.type;b.onclick=function(){SenseysHomeBridge.openSlot(JSON.stringify(s));};slots.appendChild(b);});
var fb=document.getElementById('favs');
if(layout.showFavoritesBar!==false){favs.forEach(function(f){var a=document.createElement('a');a.href=f.url;a.textContent=f.title;fb.appendChild(a);});}
</script></body></html>"""
    }

    private fun weatherLine(): String {
        val s = SmartWeatherHelper.getWeatherStatusSummary(context)
        if (!s.isReady || s.currentTempC == null) return s.locationLabel
        return "${s.locationLabel}: ${s.currentTempC}°C ${s.conditionDesc.orEmpty()}"
    }

    private fun escapeHtml(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun addCurrentFavorite() {
        val url = webView.url ?: return
        if (url.startsWith("senseys://") || currentRoute != null) return
        HomeFavoritesManager.addFavorite(context, webView.title ?: url, url)
    }

    private fun openOutside(url: String?) {
        if (url.isNullOrBlank() || currentRoute != null) return
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Goes back in the WebView's history first; true when the press was used here. */
    fun handleBackPress(): Boolean {
        if (menuDrawer.visibility == View.VISIBLE) { closeMenu(); return true }
        if (webView.canGoBack()) { webView.goBack(); return true }
        if (currentRoute != ROUTE_HOME) { loadUrl(ROUTE_HOME); return true }
        return false
    }

    fun onLocationOrWeatherUpdated() {
        if (currentRoute == ROUTE_HOME) {
            val line = JSONObject.quote(weatherLine())
            webView.evaluateJavascript("document.getElementById('weather').textContent=$line", null)
        }
    }

    fun onResume() {
        webView.onResume()
        LocalMusicPlayerManager.setHostScreenVisible(context, true)
        if (currentRoute == ROUTE_TRIPS) TripTrackerManager.setHostScreenVisible(context, true)
    }

    fun onPause() {
        webView.onPause()
        LocalMusicPlayerManager.markActivityBackgroundTransition(context)
    }

    fun onStop() {
        LocalMusicPlayerManager.setHostScreenVisible(context, false)
        if (currentRoute == ROUTE_TRIPS) TripTrackerManager.setHostScreenVisible(context, false)
    }

    fun onDestroy() {
        leaveRoute()
        webView.destroy()
    }

    fun onTrimMemory(level: Int) {
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) LocalMusicPlayerManager.trimMemoryCaches()
    }

    /** The home page's calls: each slot opens its page, URL or action. */
    inner class HomeBridge {
        @JavascriptInterface
        fun openSlot(slotJson: String) {
            val slot = runCatching { JSONObject(slotJson) }.getOrNull() ?: return
            webView.post {
                when (slot.optString("type")) {
                    "youtube" -> loadUrl("https://m.youtube.com/")
                    "ytmusic" -> loadUrl("https://music.youtube.com/")
                    "senseys" -> loadUrl(ROUTE_TRIPS)
                    "weather_brief" -> WelcomeVoiceManager.speakNow(context, SmartWeatherHelper.composeLiveBriefingWithoutWelcome(context))
                    "custom" -> loadUrl(slot.optString("customUrl"))
                }
            }
        }
    }
}
