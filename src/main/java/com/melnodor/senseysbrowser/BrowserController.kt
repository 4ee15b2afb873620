/*
 * Drives the browser layout for MainActivity: the address bar and its in-app keyboard, the
 * WebView with fullscreen video and its fit modes, voice search, the menu drawer and the
 * senseys:// pages of this app (home, music, radio, live TV, trips), and passes the activity's
 * lifecycle on to the WebView and the players.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream

class BrowserController(private val rootView: View) {

    companion object {
        const val ROUTE_HOME = "senseys://home"
        const val ROUTE_TRIPS = "senseys://trips"
        const val ROUTE_MUSIC = "senseys://music"
        const val ROUTE_RADIO = "senseys://radio"
        const val ROUTE_LIVETV = "senseys://livetv"
        /**
         * Each character becomes one key; buildKeyboardRows adds the control row after these.
         */
        private val KEY_ROWS = listOf("1234567890", "qwertyuıopğü", "asdfghjklşi", "zxcvbnmöç.", "/:-_@")
        const val BASE_URL = "https://senseys.auto.local/"
        /**
         * Text that is not taken for an address is appended here URL-encoded.
         */
        const val SEARCH_URL = "https://www.google.com/search?q="
    }

    private val context: Context = rootView.context
    /**
     * The non-null assertions make construction throw when the layout lacks any of these views.
     */
    val webView: CarWebView = rootView.findViewById<CarWebView>(R.id.webView)!!
    private val urlInput: EditText = rootView.findViewById<EditText>(R.id.urlInput)!!
    private val progressBar: ProgressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)!!
    private val menuDrawer: View = rootView.findViewById<View>(R.id.menuDrawer)!!
    private val menuScrim: View = rootView.findViewById<View>(R.id.menuScrim)!!
    private val topBar: View = rootView.findViewById<View>(R.id.topBar)!!
    private val topLeftCornerTrigger: View = rootView.findViewById<View>(R.id.topLeftCornerTrigger)!!
    private val aaStatus: TextView = rootView.findViewById<TextView>(R.id.tvMenuAaStatus)!!
    private val keyboard: View = rootView.findViewById<View>(R.id.inAppKeyboard)!!
    private val kbTargetToggle: Button = rootView.findViewById<Button>(R.id.btnKbTargetToggle)!!
    private val fullscreenContainer: FrameLayout = rootView.findViewById<FrameLayout>(R.id.fullscreenContainer)!!
    private val fullscreenControls: View = rootView.findViewById<View>(R.id.fullscreenOverlayControls)!!
    private val videoModePanel: View = rootView.findViewById<View>(R.id.videoModeMenuPanel)!!
    private val videoModeTitle: TextView = rootView.findViewById<TextView>(R.id.tvMenuVideoModeTitle)!!

    /** The senseys:// route shown now, or null while a web page shows. */
    var currentRoute: String? = null
        private set
    /**
     * Kept in a field so the same instance is both registered and unregistered.
     */
    private val tripListener: () -> Unit = { pushTripState() }
    /**
     * Posted to the WebView so the script runs on its UI thread whichever thread the update comes
     * from.
     */
    private val weatherListener: () -> Unit = { webView.post { onLocationOrWeatherUpdated() } }
    /**
     * Active and break state last sent with a full dashboard; it starts empty, so the first push
     * carries the full state.
     */
    private var lastTripFullKey = ""
    /**
     * Created on the first live TV visit and registered once; the interface then stays on the
     * WebView.
     */
    private var iptvBridge: IptvBridge? = null
    /** The in-app keyboard types into the page's focused field when true, else the address bar. */
    private var keyboardTargetsPage = false
    /**
     * Set only while fullscreen video from the page is shown, and used to refuse a second one.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * One of standard, fill, cover or contain; it carries across pages and is applied again after
     * each page load.
     */
    private var videoFitMode = "standard"
    /**
     * Created on the first voice search, reused, and destroyed in onDestroy.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Lets page media start without a tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Every bridge but live TV is added before the first load, so generated pages can call
        // them by these window names.
        webView.addJavascriptInterface(HomeBridge(), "SenseysHomeBridge")
        webView.addJavascriptInterface(LocalMusicPlayerManager.MusicBridge(context, webView) { showKeyboard(true) }, "SenseysMusicBridge")
        webView.addJavascriptInterface(RadioPlayerEngine.RadioBridge(context, webView), "SenseysRadioBridge")
        webView.addJavascriptInterface(SenseysTripBridge(context) { showKeyboard(true) }, "SenseysTripBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("senseys://")) { loadUrl(url); return true }
                return false
            }
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Only cover art requests are answered here; returning null lets any other request
                // load normally.
                if (!request.url.toString().startsWith(LocalMusicPlayerManager.ART_URL_PREFIX)) return null
                // A missing id parameter is passed on empty; when no bytes come back the request
                // also loads normally.
                val bytes = LocalMusicPlayerManager.getCoverArtOrDefaultBytes(context, request.url.getQueryParameter("id").orEmpty()) ?: return null
                // Answered as PNG with no encoding set.
                return WebResourceResponse("image/png", null, ByteArrayInputStream(bytes))
            }
            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                // Only web pages write their address into the bar; route pages keep the route text
                // set by loadRoute.
                if (currentRoute == null && url != null && url.startsWith("http")) urlInput.setText(url)
                // Each load brings fresh video elements, so the chosen fit is applied again.
                applyVideoFitMode()
                // The radio page gets the trip cockpit only after it has finished loading.
                if (currentRoute == ROUTE_RADIO) injectTripCockpit()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar hides once progress reaches 100.
                progressBar.visibility = if (newProgress in 0..99) View.VISIBLE else View.GONE
            }
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A custom view offered while one is already shown is refused at once through its
                // callback.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customViewCallback = callback
                fullscreenContainer.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                enterFullscreen()
            }
            override fun onHideCustomView() { exitFullscreen() }
        }
        // Paired with the unregister call in onDestroy.
        SmartWeatherHelper.registerUpdateListener(weatherListener)
        buildKeyboardRows()
        click(R.id.btnGo) { submitAddress() }
        click(R.id.btnBack) { handleBackPress() }
        click(R.id.btnTopHome) { loadUrl(ROUTE_HOME) }
        click(R.id.btnHome) { closeMenu(); loadUrl(ROUTE_HOME) }
        click(R.id.btnMenu) { if (menuDrawer.visibility == View.VISIBLE) closeMenu() else openMenu() }
        menuScrim.setOnClickListener { closeMenu() }
        // Hiding the top bar shows a corner trigger, and tapping that trigger brings the bar back
        // and hides itself.
        click(R.id.btnHideTopBar) { topBar.visibility = View.GONE; topLeftCornerTrigger.visibility = View.VISIBLE }
        topLeftCornerTrigger.setOnClickListener { topBar.visibility = View.VISIBLE; it.visibility = View.GONE }
        click(R.id.btnAddCurrentFavorite) { closeMenu(); addCurrentFavorite() }
        click(R.id.btnChrome) { closeMenu(); openOutside(webView.url) }
        // These menu buttons open the same targets as home slots of the same type.
        mapOf(
            R.id.btnYoutube to "youtube", R.id.btnYtMusic to "ytmusic", R.id.btnTripTracker to "senseys",
            R.id.btnLocalMusic to "music", R.id.btnRadio to "radio", R.id.btnLiveTv to "livetv",
            R.id.btnWelcomeMessage to "welcome", R.id.btnSettings to "settings"
        ).forEach { (id, type) -> click(id) { closeMenu(); openSlotType(type) } }
        click(R.id.btnCustomizeHome) { closeMenu(); loadRoute(ROUTE_HOME, customize = true) }
        click(R.id.btnKeyboard) { if (keyboard.visibility == View.VISIBLE) keyboard.visibility = View.GONE else showKeyboard(false) }
        click(R.id.btnKbHide) { keyboard.visibility = View.GONE }
        // Clear acts on whichever target the keyboard has now.
        click(R.id.btnKbClear) { if (keyboardTargetsPage) typeIntoPage("", clear = true) else urlInput.setText("") }
        click(R.id.btnKbTargetToggle) { setKeyboardTarget(!keyboardTargetsPage) }
        click(R.id.btnKbVoice) { startVoiceSearch() }
        click(R.id.btnVoiceSearch) { startVoiceSearch() }
        click(R.id.btnFullscreen) { enterFullscreen() }
        click(R.id.btnExitFullscreen) { exitFullscreen() }
        click(R.id.btnFullscreenHome) { exitFullscreen(); loadUrl(ROUTE_HOME) }
        click(R.id.btnHideFullscreenControls) { fullscreenControls.visibility = View.GONE }
        click(R.id.btnVideoFitMode) { videoModePanel.visibility = if (videoModePanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        click(R.id.btnMenuVideoStandard) { setVideoFitMode("standard") }
        click(R.id.btnMenuVideoFill) { setVideoFitMode("fill") }
        click(R.id.btnMenuVideoCover) { setVideoFitMode("cover") }
        click(R.id.btnMenuVideoContain) { setVideoFitMode("contain") }
        // Runs last, after the views, clients and bridges are set up.
        loadUrl(ROUTE_HOME)
    }

    /**
     * Without the container no keys are built. Keys longer than one character weigh 2, so the
     * control row ⌫, Boşluk, Git splits as 1/5, 2/5, 2/5 of the width.
     */
    private fun buildKeyboardRows() {
        val rows = rootView.findViewById<LinearLayout>(R.id.keyboardRowsContainer) ?: return
        val keys = KEY_ROWS.map { row -> row.map { it.toString() } } + listOf(listOf("⌫", "Boşluk", "Git"))
        for (row in keys) {
            val line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for (key in row) {
                line.addView(Button(context).apply {
                    text = key
                    isAllCaps = false
                    setOnClickListener { onKey(key) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, if (key.length > 1) 2f else 1f))
            }
            rows.addView(line)
        }
    }

    private fun onKey(key: String) {
        val text = urlInput.text
        when {
            // With the page as target every key goes to typeIntoPage, and the address bar is left
            // alone.
            keyboardTargetsPage -> when (key) {
                "⌫" -> typeIntoPage("", backspace = true)
                "Boşluk" -> typeIntoPage(" ")
                "Git" -> typeIntoPage("", enter = true)
                else -> typeIntoPage(key)
            }
            // Backspace on an empty bar does nothing.
            key == "⌫" -> if (text.isNotEmpty()) text.delete(text.length - 1, text.length)
            key == "Boşluk" -> urlInput.append(" ")
            // Git hides the keyboard before loading what the bar holds.
            key == "Git" -> { keyboard.visibility = View.GONE; submitAddress() }
            else -> urlInput.append(key)
        }
    }

    /** Types into the page's focused field and fires its input event; Enter submits its form. */
    private fun typeIntoPage(text: String, clear: Boolean = false, backspace: Boolean = false, enter: Boolean = false) {
        // quote turns the text into a JavaScript string literal with quotes and escapes, so any
        // key text stays a string in the script.
        val t = JSONObject.quote(text)
        // The flags go in as true or false literals. A focused element without a value property is
        // ignored; Enter submits its form or, without one, fires a bubbling Enter keydown.
        webView.evaluateJavascript("""(function(){var e=document.activeElement;if(!e||!('value' in e))return;
if($enter){if(e.form)e.form.submit();else e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',bubbles:true}));return;}
if($clear)e.value='';else if($backspace)e.value=e.value.slice(0,-1);else e.value+=$t;
e.dispatchEvent(new Event('input',{bubbles:true}));})()""", null)
    }

    private fun setKeyboardTarget(page: Boolean) {
        keyboardTargetsPage = page
        // The toggle label shows the current target.
        kbTargetToggle.text = if (page) "Hedef: Sayfa" else "Hedef: Adres"
    }

    fun showKeyboard(targetPage: Boolean) {
        setKeyboardTarget(targetPage)
        keyboard.visibility = View.VISIBLE
    }

    /**
     * The container shows only when a custom view exists; from the toolbar button only the top bar
     * hides and the overlay controls appear.
     */
    private fun enterFullscreen() {
        topBar.visibility = View.GONE
        if (customView != null) fullscreenContainer.visibility = View.VISIBLE
        fullscreenControls.visibility = View.VISIBLE
    }

    /**
     * The view is removed before the callback tells the WebView it is hidden; both fields are
     * cleared so the callback runs at most once per view.
     */
    private fun exitFullscreen() {
        customView?.let { fullscreenContainer.removeView(it) }
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        fullscreenContainer.visibility = View.GONE
        fullscreenControls.visibility = View.GONE
        topBar.visibility = View.VISIBLE
    }

    /**
     * The title shows the mode name, and the panel closes after a choice.
     */
    private fun setVideoFitMode(mode: String) {
        videoFitMode = mode
        videoModeTitle.text = "Video: $mode"
        videoModePanel.visibility = View.GONE
        applyVideoFitMode()
    }

    /** Sets object-fit on the page's videos; "standard" leaves the page's own fit. */
    private fun applyVideoFitMode() {
        // An empty objectFit clears the inline style, so the page's own CSS applies again in
        // standard mode.
        val fit = JSONObject.quote(if (videoFitMode == "standard") "" else videoFitMode)
        webView.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.style.objectFit=$fit;})", null)
    }

    /** Listens once through SpeechRecognizer, after the microphone permission has answered. */
    fun startVoiceSearch() {
        // The permission request needs an Activity; any other context does nothing.
        val activity = context as? Activity ?: return
        AndroidAutoManager.ensureRecordAudioPermission(activity) {
            // Checked only after permission; when recognition is missing the search ends silently.
            if (!SpeechRecognizer.isRecognitionAvailable(context)) return@ensureRecordAudioPermission
            val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { speechRecognizer = it }
            // The listener is set again on each call; only final results are used, and only their
            // first candidate.
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { handleVoiceQuery(it) }
                }
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onError(error: Int) {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // Free-form recognition with Turkish as the language.
            recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR"))
        }
    }

    /** Radio and music words go to their players, trip words speak the trip status, the rest is searched. */
    fun handleVoiceQuery(heard: String) {
        val text = heard.trim()
        if (text.isEmpty()) return
        // Matching works on normalized words split at single spaces; the radio search still gets
        // the original text, the music search the normalized one.
        val norm = TurkeyLocationsData.normalizeSearchKey(text)
        val words = norm.split(' ')
        when {
            // Needs a radio word and a station found by the engine; a radio word with no station
            // falls through to the music, trip and search branches.
            words.any { it == "radyo" || it == "radio" } && RadioPlayerEngine.findAndPlayStationByVoiceQuery(context, text) != null -> loadUrl(ROUTE_RADIO)
            // The library is scanned first and the match runs in the callback; with no match the
            // heard text is searched instead.
            words.any { it in setOf("muzik", "sarki", "parca", "cal", "oynat") } -> LocalMusicPlayerManager.scanLibraryAsync(context) {
                if (LocalMusicPlayerManager.findAndPlayByVoiceQuery(context, norm) != null) loadUrl(ROUTE_MUSIC) else { urlInput.setText(text); loadUrl(text) }
            }
            // Trip words speak a status summary and leave the page as it is.
            words.any { it in setOf("surus", "yolculuk", "seyahat") } -> WelcomeVoiceManager.speakNow(context, TripTrackerManager.buildVoiceStatusSummary(context))
            else -> { urlInput.setText(text); loadUrl(text) }
        }
    }

    /** What a home slot, or the menu button of the same name, opens or does. */
    private fun openSlotType(type: String, customUrl: String = "") {
        // Unknown types do nothing, and custom with an empty address does nothing because loadUrl
        // ignores empty input.
        when (type) {
            "youtube" -> loadUrl("https://m.youtube.com/")
            "ytmusic" -> loadUrl("https://music.youtube.com/")
            "senseys" -> loadUrl(ROUTE_TRIPS)
            "music" -> loadUrl(ROUTE_MUSIC)
            "radio" -> loadUrl(ROUTE_RADIO)
            "livetv" -> loadUrl(ROUTE_LIVETV)
            "assistant" -> startVoiceSearch()
            "weather_brief" -> WelcomeVoiceManager.speakNow(context, SmartWeatherHelper.composeLiveBriefingWithoutWelcome(context))
            "welcome" -> (context as? Activity)?.let { SettingsDialogs.showWelcomeDialog(it) }
            "settings" -> (context as? Activity)?.let { SettingsDialogs.showSettingsDialog(it) }
            "custom" -> loadUrl(customUrl)
        }
    }

    private fun click(id: Int, action: () -> Unit) {
        // An id with no button in the layout is skipped.
        rootView.findViewById<Button>(id)?.setOnClickListener { action() }
    }

    private fun openMenu() {
        // The status line is refreshed each time the menu opens.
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
        // An empty or blank bar loads nothing.
        val raw = urlInput.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) return
        loadUrl(raw)
    }

    fun loadUrl(raw: String) {
        val target = raw.trim()
        if (target.isEmpty()) return
        if (target.startsWith("senseys://")) { loadRoute(target.lowercase()); return }
        // leaveRoute runs before currentRoute is cleared, so it still knows which page is being
        // left.
        leaveRoute()
        currentRoute = null
        webView.loadUrl(when {
            target.startsWith("http://") || target.startsWith("https://") || target.startsWith("file:") -> target
            target.contains('.') && !target.contains(' ') -> "https://$target"
            else -> SEARCH_URL + Uri.encode(target)
        })
    }

    private fun loadRoute(route: String, customize: Boolean = false) {
        // The previous route is undone even when the same route is loaded again, and then set up
        // anew.
        leaveRoute()
        currentRoute = route
        urlInput.setText(route)
        val html = when (route) {
            ROUTE_TRIPS -> {
                // Starts the tracker, marks its screen visible and registers for pushes before
                // building the page from the full dashboard.
                TripTrackerManager.ensureInitialized(context)
                TripTrackerManager.setHostScreenVisible(context, true)
                TripTrackerManager.registerListener(tripListener)
                TripTrackerHub.buildTripTrackerHtml(TripTrackerManager.buildFullDashboardJson(context))
            }
            ROUTE_MUSIC -> {
                // The player gets the WebView before the page is built, and the hub is marked
                // visible until leaveRoute clears it.
                LocalMusicPlayerManager.attachWebView(context, webView)
                LocalMusicPlayerManager.setMusicHubVisible(true)
                HubPages.buildMusicHtml()
            }
            ROUTE_RADIO -> {
                RadioPlayerEngine.attachWebView(context, webView)
                // The radio page also registers for trip pushes, for its embedded cockpit.
                TripTrackerManager.ensureInitialized(context)
                TripTrackerManager.registerListener(tripListener)
                HubPages.buildRadioHtml(RadioPlayerEngine.buildCatalogueJson(context))
            }
            ROUTE_LIVETV -> {
                if (iptvBridge == null) iptvBridge = IptvBridge(webView).also { webView.addJavascriptInterface(it, "SenseysIptvBridge") }
                HubPages.buildLiveTvHtml()
            }
            else -> {
                // Any unknown route is treated as home, so currentRoute and the address both read
                // as home.
                currentRoute = ROUTE_HOME
                buildHomeHtml(customize)
            }
        }
        // Always set by this point, either to the route or to home.
        val shown = currentRoute!!
        webView.loadDataWithBaseURL(BASE_URL + shown.removePrefix("senseys://"), html, "text/html", "utf-8", shown)
    }

    /**
     * Undoes what loadRoute set up for trips, radio and music; home and live TV need nothing
     * undone.
     */
    private fun leaveRoute() {
        when (currentRoute) {
            ROUTE_TRIPS -> {
                TripTrackerManager.unregisterListener(tripListener)
                TripTrackerManager.setHostScreenVisible(context, false)
            }
            ROUTE_RADIO -> TripTrackerManager.unregisterListener(tripListener)
            ROUTE_MUSIC -> LocalMusicPlayerManager.setMusicHubVisible(false)
        }
    }

    /** The trip cockpit goes into the radio page once it has loaded. */
    private fun injectTripCockpit() {
        // The script is built with the trip dashboard as it is at load time; later changes arrive
        // through pushTripState.
        val script = EmbeddedTripCockpit.buildDynamicRadioInjectorScript(TripTrackerManager.buildFullDashboardJson(context))
        webView.evaluateJavascript(script, null)
    }

    /** Live state on every change; the full dashboard when the trip starts, ends or breaks. */
    private fun pushTripState() {
        // Only the trip and radio pages receive pushes.
        val route = currentRoute
        if (route != ROUTE_TRIPS && route != ROUTE_RADIO) return
        val live = JSONObject.quote(TripTrackerManager.buildLiveActiveJson(context))
        // The key reads like true/false; the full dashboard is built only when this pair changes,
        // and live state goes every time.
        val key = "${TripTrackerManager.isActive()}/${TripTrackerManager.isCurrentlyOnBreak()}"
        val full = if (key != lastTripFullKey) JSONObject.quote(TripTrackerManager.buildFullDashboardJson(context)) else null
        lastTripFullKey = key
        // The standalone trip page and the radio's embedded cockpit use different callback names.
        val (tick, fullFn) = if (route == ROUTE_TRIPS) "__onNativeTripLiveTick" to "__onNativeTripFullState"
            else "__onNativeEmbeddedTripTick" to "__onNativeEmbeddedTripFull"
        // The full state runs before the tick so the page has its dashboard before live values;
        // the window checks skip a function that is not defined yet.
        webView.post {
            if (full != null) webView.evaluateJavascript("window.$fullFn && window.$fullFn($full)", null)
            webView.evaluateJavascript("window.$tick && window.$tick($live)", null)
        }
    }

    /** The home page: the slots of the saved home layout, the favorites bar and the weather line. */
    fun buildHomeHtml(customize: Boolean = false): String {
        // Customize mode gets the same layout and favorites but builds its editing page instead.
        val layout = HomeFavoritesManager.buildHomeLayoutJson(context)
        val favorites = HomeFavoritesManager.toJsonArrayString(context)
        if (customize) return buildHomeCustomizeHtml(layout, favorites)
        // Quoted so the weather text goes in as a JavaScript string.
        val weather = JSONObject.quote(weatherLine())
        // Only the first slotCount slots show, each titled by its custom title or else its type;
        // the favorites bar hides only when showFavoritesBar is explicitly false.
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<style>body{background:#121212;color:#fff;font-family:sans-serif}a,button{color:#fff;background:#4527A0;border:0;margin:6px;padding:14px;display:inline-block;text-decoration:none;border-radius:8px}</style></head>
<body><div id="weather"></div><div id="slots"></div><div id="favs"></div>
<script>
var layout=$layout, favs=$favorites;
document.getElementById('weather').textContent=$weather;
var slots=document.getElementById('slots');
(layout.slots||[]).slice(0,layout.slotCount).forEach(function(s){var b=document.createElement('button');b.textContent=s.customTitle||s.type;b.onclick=function(){SenseysHomeBridge.openSlot(JSON.stringify(s));};slots.appendChild(b);});
var fb=document.getElementById('favs');
if(layout.showFavoritesBar!==false){favs.forEach(function(f){var a=document.createElement('a');a.href=f.url;a.textContent=f.title;fb.appendChild(a);});}
</script></body></html>"""
    }

    /** The home page in customizing mode: slot count, each slot's type, title and address, the favorites. */
    private fun buildHomeCustomizeHtml(layout: String, favorites: String): String {
        // Slot types offered in each slot's selector; openSlotType handles each of them.
        val types = JSONArray(listOf("youtube", "ytmusic", "livetv", "radio", "senseys", "music", "assistant", "weather_brief", "welcome", "settings", "custom")).toString()
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<style>body{background:#121212;color:#fff;font-family:sans-serif}button,select,input{margin:4px;padding:8px}button{color:#fff;background:#4527A0;border:0;border-radius:6px}</style></head>
<body><div>Kutu sayısı <select id="count"></select> <label><input type="checkbox" id="fb"> Favori çubuğu</label>
<button onclick="H.resetHomeLayoutToDefault();location.reload()">Varsayılana dön</button> <button onclick="location.href='senseys://home'">Bitti</button></div>
<div id="slots"></div><div id="favs"></div>
<script>
var H=window.SenseysHomeBridge, layout=$layout, favs=$favorites, types=$types;
var c=document.getElementById('count');[6,8,10].forEach(function(i){var o=document.createElement('option');o.value=i;o.textContent=i;c.appendChild(o);});
c.value=layout.slotCount;c.onchange=function(){layout=JSON.parse(H.setSlotCount(+c.value));draw();};
var fb=document.getElementById('fb');fb.checked=layout.showFavoritesBar!==false;fb.onchange=function(){H.setFavoritesBarVisible(fb.checked);};
function draw(){var d=document.getElementById('slots');d.innerHTML='';(layout.slots||[]).slice(0,layout.slotCount).forEach(function(s,i){
 var r=document.createElement('div'),sel=document.createElement('select');types.forEach(function(t){var o=document.createElement('option');o.value=t;o.textContent=t;sel.appendChild(o);});sel.value=s.type;
 var ti=document.createElement('input');ti.placeholder='Başlık';ti.value=s.customTitle||'';var u=document.createElement('input');u.placeholder='Adres';u.value=s.customUrl||'';
 var b=document.createElement('button');b.textContent='Kaydet';b.onclick=function(){layout=JSON.parse(H.updateHomeSlot(i,sel.value,ti.value,'',u.value));draw();};
 r.appendChild(document.createTextNode((i+1)+'. '));[sel,ti,u,b].forEach(function(e){r.appendChild(e);});d.appendChild(r);});
 var f=document.getElementById('favs');f.innerHTML='';favs.forEach(function(x){var b=document.createElement('button');b.textContent='Sil: '+x.title;b.onclick=function(){H.removeFavorite(x.id);favs=favs.filter(function(y){return y.id!==x.id;});draw();};f.appendChild(b);});}
draw();
</script></body></html>"""
    }

    private fun weatherLine(): String {
        val s = SmartWeatherHelper.getWeatherStatusSummary(context)
        // Without ready data or a temperature only the location label is shown.
        if (!s.isReady || s.currentTempC == null) return s.locationLabel
        return "${s.locationLabel}: ${s.currentTempC}°C ${s.conditionDesc.orEmpty()}"
    }

    private fun addCurrentFavorite() {
        val url = webView.url ?: return
        // Only web pages become favorites; route pages are skipped, and the page title is used
        // when there is one.
        if (url.startsWith("senseys://") || currentRoute != null) return
        HomeFavoritesManager.addFavorite(context, webView.title ?: url, url)
    }

    private fun openOutside(url: String?) {
        // Route pages are not opened outside; runCatching swallows a failed start, such as no app
        // to handle the address.
        if (url.isNullOrBlank() || currentRoute != null) return
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Goes back in the WebView's history first; true when the press was used here. */
    fun handleBackPress(): Boolean {
        // Tried in order: close the menu, go back in history, return home; false only when home
        // shows with no history, leaving the press to the caller.
        if (menuDrawer.visibility == View.VISIBLE) { closeMenu(); return true }
        if (webView.canGoBack()) { webView.goBack(); return true }
        if (currentRoute != ROUTE_HOME) { loadUrl(ROUTE_HOME); return true }
        return false
    }

    fun onLocationOrWeatherUpdated() {
        // On home only the weather element is rewritten, without reloading the page.
        if (currentRoute == ROUTE_HOME) {
            val line = JSONObject.quote(weatherLine())
            webView.evaluateJavascript("document.getElementById('weather').textContent=$line", null)
        }
    }

    fun onResume() {
        webView.onResume()
        // Music is told the host screen is visible; the trip tracker only while its page shows.
        LocalMusicPlayerManager.setHostScreenVisible(context, true)
        if (currentRoute == ROUTE_TRIPS) TripTrackerManager.setHostScreenVisible(context, true)
    }

    fun onPause() {
        webView.onPause()
        // Both players are told about the move to the background.
        LocalMusicPlayerManager.markActivityBackgroundTransition(context)
        RadioPlayerEngine.markActivityBackgroundTransition(context)
    }

    fun onStop() {
        // Stop clears the visibility that onResume set.
        LocalMusicPlayerManager.setHostScreenVisible(context, false)
        if (currentRoute == ROUTE_TRIPS) TripTrackerManager.setHostScreenVisible(context, false)
    }

    fun onDestroy() {
        // Route listeners and the weather listener go before the recognizer and WebView are
        // destroyed.
        leaveRoute()
        SmartWeatherHelper.unregisterUpdateListener(weatherListener)
        speechRecognizer?.destroy()
        webView.destroy()
    }

    fun onTrimMemory(level: Int) {
        // RUNNING_LOW and every higher trim level, including the background levels, clear the
        // music caches.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) LocalMusicPlayerManager.trimMemoryCaches()
    }

    /** The home page's calls: each slot opens its page, URL or action. */
    inner class HomeBridge {
        /**
         * Bridge calls come in on a WebView background thread, so openSlot posts its navigation to
         * the UI thread; the other calls go straight to the managers.
         */
        @JavascriptInterface
        fun openSlot(slotJson: String) {
            // Malformed slot JSON is ignored; missing fields come through as empty strings.
            val slot = runCatching { JSONObject(slotJson) }.getOrNull() ?: return
            webView.post { openSlotType(slot.optString("type"), slot.optString("customUrl")) }
        }

        /**
         * Returns the updated layout JSON, which the customize page parses and redraws.
         */
        @JavascriptInterface
        fun updateHomeSlot(index: Int, type: String, title: String, desc: String, url: String): String =
            HomeFavoritesManager.updateHomeSlot(context, index, type, title, desc, url)

        /**
         * Also returns the updated layout, which the page uses to redraw its rows.
         */
        @JavascriptInterface
        fun setSlotCount(count: Int): String = HomeFavoritesManager.setSlotCount(context, count)

        @JavascriptInterface
        fun setFavoritesBarVisible(visible: Boolean): String = HomeFavoritesManager.setFavoritesBarVisible(context, visible)

        @JavascriptInterface
        fun resetHomeLayoutToDefault(): String = HomeFavoritesManager.resetHomeLayoutToDefault(context)

        @JavascriptInterface
        fun removeFavorite(id: String) = HomeFavoritesManager.removeFavorite(context, id)
    }
}
