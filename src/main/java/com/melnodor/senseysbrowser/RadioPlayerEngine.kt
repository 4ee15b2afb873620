/*
 * Plays internet radio: it keeps a station catalog (built-in or sent by the page, saved to
 * preferences), finds a stream URL that answers, plays it with ExoPlayer, and reports status to a
 * WebView page, the media session and a playback service. Commands from RadioBridge and other
 * callers converge on startStationPlayback, which walks currentCandidateList from
 * currentCandidateIndex on a background executor and then builds the player through the main
 * handler. Timeouts, errors and stream ends advance the index; once it runs out, Radio Browser
 * mirrors are queried once per station. playbackGeneration, bumped by every start, pause and stop,
 * lets stale async work discard itself.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Collator
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Held as a Kotlin object, so its fields live for the whole process and are shared by every bridge
 * and caller.
 */
object RadioPlayerEngine {

    /**
     * SharedPreferences file and keys holding the last played station and the whole catalog as
     * JSON strings; written by saveCurrentStateToPrefs and read back by
     * ensureInitializedFromPrefs.
     */
    private const val PREFS_NAME = "senseys_native_radio_prefs"
    private const val KEY_LAST_STATION_JSON = "last_station_json"
    private const val KEY_LAST_STATIONS_LIST_JSON = "last_stations_list_json"

    /**
     * Browser-style User-Agent sent on every stream request: quick probes, .pls resolution and
     * ExoPlayer's HTTP data source. The catalog lookup sends its own agent instead.
     */
    private const val STREAM_USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    /**
     * Radio Browser API hosts, tried in this order; the first one that returns at least one stream
     * URL ends the lookup.
     */
    private val API_MIRRORS = listOf(
        "https://de1.api.radio-browser.info",
        "https://fi1.api.radio-browser.info",
        "https://at1.api.radio-browser.info"
    )

    /**
     * A catalog entry as exchanged with the page. streams is mutable and apiResolved is a var
     * because the catalog lookup replaces the URLs in place and marks the object, so the lookup
     * runs at most once per object.
     */
    data class RadioStation(
        val id: String,
        val name: String,
        val cat: String,
        val desc: String,
        val badge: String,
        val color: String,
        val searchQuery: String,
        val streams: MutableList<String>,
        var apiResolved: Boolean = false,
        val logo: String = ""
    ) {
        // Writes every field except apiResolved, so a station saved to prefs or sent to the page
        // comes back through fromJson with the flag false unless the JSON carries "__apiResolved".
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("cat", cat)
            put("desc", desc)
            put("badge", badge)
            put("color", color)
            put("searchQuery", searchQuery)
            put("logo", logo)
            put("streams", JSONArray().apply { streams.forEach { put(it) } })
        }

        companion object {
            /**
             * Returns null when the trimmed id or name is empty, so callers can skip bad entries.
             * Stream URLs are trimmed, blanks dropped and duplicates kept once in first-seen
             * order. Other fields fall back to their defaults only when the key is absent; for
             * example, a missing badge on the name "abcd" becomes "ABC".
             */
            fun fromJson(obj: JSONObject): RadioStation? {
                val id = obj.optString("id").trim()
                val name = obj.optString("name").trim()
                if (id.isEmpty() || name.isEmpty()) return null
                val streamsArr = obj.optJSONArray("streams")
                val streamList = mutableListOf<String>()
                if (streamsArr != null) {
                    for (i in 0 until streamsArr.length()) {
                        val u = streamsArr.optString(i).trim()
                        if (u.isNotEmpty() && !streamList.contains(u)) streamList.add(u)
                    }
                }
                return RadioStation(
                    id = id,
                    name = name,
                    cat = obj.optString("cat", "pop"),
                    desc = obj.optString("desc", "Canlı Radyo"),
                    badge = obj.optString("badge", name.take(3).uppercase()),
                    color = obj.optString("color", "linear-gradient(135deg, #ff6d00, #c62828)"),
                    searchQuery = obj.optString("searchQuery", name),
                    streams = streamList,
                    apiResolved = obj.optBoolean("__apiResolved", false),
                    logo = obj.optString("logo", "")
                )
            }
        }
    }

    /**
     * Main-thread handler used for all ExoPlayer access, the connect timeout and WebView calls.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cached pool for blocking network work (probes, .pls fetches, catalog lookups) and the prefs
     * write; threads are created on demand, so these tasks can run at the same time.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Current catalog, starting with the built-in stations sorted by name. Copy-on-write lets the
     * executor, the JavaScript thread and the main thread iterate it while another thread replaces
     * or inserts entries.
     */
    private val stationList = CopyOnWriteArrayList<RadioStation>().apply { addAll(buildDefaultStations()) }

    /**
     * The live player, or null between attempts and after pause or stop; releaseCurrentPlayer
     * clears it before the old instance is released.
     */
    @Volatile private var exoPlayer: ExoPlayer? = null
    @Volatile private var attachedWebViewRef: WeakReference<WebView>? = null
    /**
     * isRadioActiveSession means the radio owns playback and is cleared only by stop;
     * isPlayingState is the wish to hear audio and is already true while connecting, which is what
     * togglePlayPause tests.
     */
    @Volatile private var isRadioActiveSession: Boolean = false
    @Volatile private var isPlayingState: Boolean = false
    /**
     * Station shown and played. Its presence also tells ensureInitializedFromPrefs that loading
     * has already happened.
     */
    @Volatile var currentStation: RadioStation? = null
        private set
    /**
     * Stream URLs being tried for currentStation and the position reached. An index equal to the
     * list size means every URL failed, and the next start goes to the catalog lookup.
     */
    @Volatile private var currentCandidateList: List<String> = emptyList()
    @Volatile private var currentCandidateIndex: Int = 0
    /**
     * Incremented by each startStationPlayback, pause and stop. Background tasks, listeners,
     * timeouts and page notifications capture the value when they begin and do nothing once it has
     * moved on, so a slow probe for an earlier station cannot start audio after the user switched.
     */
    private val playbackGeneration = AtomicInteger(0)

    /**
     * Pending 7 s connect check from prepareAndStartExoPlayer; kept so that READY, playing,
     * errors, pause and stop can remove it.
     */
    private var connectTimeoutRunnable: Runnable? = null

    // Aktivitenin arka plana en son geçtiği an (isWithinActivityTransitionWindow için)
    @Volatile private var lastActivityBackgroundTransitionTime: Long = 0L

    /**
     * Records the time before anything else so isWithinActivityTransitionWindow sees it. The
     * refresh happens only when radio is both active and meant to be playing; a paused session is
     * left untouched.
     */
    fun markActivityBackgroundTransition(context: Context) {
        lastActivityBackgroundTransitionTime = SystemClock.elapsedRealtime()
        
        // Radyo çalıyorsa ses odağını, MediaSession ve bildirimi "çalıyor" durumunda tazeler
        if (isRadioActiveSession && isPlayingState) {
            val station = currentStation
            if (station != null) {
                AndroidAutoManager.requestDrivingAudioFocus(context)
                AndroidAutoManager.updateMediaSessionMetadata(context, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, "Online Radyo", true)
                RadioPlaybackService.startOrUpdate(context, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, true)
            }
        }
    }

    /**
     * delta is measured on elapsedRealtime, which keeps counting through deep sleep, and negative
     * values fall outside the range. Before any mark the stored time is 0, so delta equals uptime
     * and the window is closed once the device has been up more than 1.1 s. Example: a mark at
     * 50000 ms and a check at 50900 ms gives 900, inside the window.
     */
    fun isWithinActivityTransitionWindow(): Boolean {
        val delta = SystemClock.elapsedRealtime() - lastActivityBackgroundTransitionTime
        return delta in 0..1100 // yaklaşık 1,1 saniyelik geçiş penceresi
    }

    /**
     * Status and subtitle mirrored to the page by buildStateJson; changes meant for the page are
     * followed by notifyWebViewState.
     */
    @Volatile private var currentUiStatus: String = "paused" // loading, playing, paused
    @Volatile private var currentStatusSubText: String = "Kesintisiz sürüş modu aktif • Dokun ve hemen dinle"

    // Ses odağı kaybında kısma (ducking) için ses seviyesi
    @Volatile private var currentVolume: Float = 1.0f

    /**
     * Stores the level before posting, so a player that prepareAndStartExoPlayer builds later
     * starts at the ducked or full volume even when no player exists now. Ducked means 0.6 of full
     * volume.
     */
    fun setDuckingVolume(duck: Boolean) {
        val target = if (duck) 0.6f else 1.0f
        currentVolume = target
        mainHandler.post {
            try {
                exoPlayer?.volume = target
            } catch (_: Throwable) {}
        }
    }

    /**
     * Always restores full volume first. A player that exists but is not playing is restarted with
     * play() only when the UI has already reached "playing"; while still "loading" it is left to
     * its own connect attempt. With no player, or if play() throws, the whole station start runs
     * again.
     */
    fun ensurePlaybackAliveAfterFocusGain(context: Context) {
        setDuckingVolume(false)
        if (isRadioActiveSession && isPlayingState) {
            mainHandler.post {
                val station = currentStation ?: return@post
                try {
                    val player = exoPlayer
                    if (player != null && !player.isPlaying && currentUiStatus == "playing") {
                        player.play()
                    } else if (player == null) {
                        startStationPlayback(context.applicationContext, station)
                    }
                } catch (_: Throwable) {
                    startStationPlayback(context.applicationContext, station)
                }
            }
        }
    }

    /**
     * Weak reference, so this process-wide object does not keep a destroyed WebView alive;
     * notifyWebViewState skips silently once the WebView has been collected.
     */
    fun attachWebView(context: Context, webView: WebView) {
        attachedWebViewRef = WeakReference(webView)
        ensureInitializedFromPrefs(context)
    }

    fun isRadioSessionActive(): Boolean = isRadioActiveSession
    fun isCurrentlyPlaying(): Boolean = isPlayingState

    /**
     * Runs only while no station is current, so once prefs or a play call have set one, later
     * calls do nothing. The saved list replaces the catalog only if at least one entry parses. A
     * parse error is swallowed and leaves whatever was loaded before it, including a list restored
     * just before the failing station JSON.
     */
    private fun ensureInitializedFromPrefs(context: Context) {
        if (currentStation != null) return

        try {
            val appCtx = context.applicationContext
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedListJson = prefs.getString(KEY_LAST_STATIONS_LIST_JSON, null)
            if (!savedListJson.isNullOrBlank()) {
                val arr = JSONArray(savedListJson)
                val parsed = mutableListOf<RadioStation>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val st = RadioStation.fromJson(obj)
                    if (st != null) parsed.add(st)
                }
                if (parsed.isNotEmpty()) {
                    stationList.clear()
                    stationList.addAll(parsed)
                }
            }

            val savedStJson = prefs.getString(KEY_LAST_STATION_JSON, null)
            if (!savedStJson.isNullOrBlank()) {
                val st = RadioStation.fromJson(JSONObject(savedStJson))
                if (st != null) {
                    currentStation = st
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Runs on the executor, so it stores currentStation and the catalog as they are when the task
     * runs, not when it was called. Keys are written only when there is something to save; a null
     * station or an empty list leaves the earlier stored value in place.
     */
    private fun saveCurrentStateToPrefs(context: Context) {
        executor.execute {
            try {
                val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                currentStation?.let { st ->
                    editor.putString(KEY_LAST_STATION_JSON, st.toJson().toString())
                }
                if (stationList.isNotEmpty()) {
                    val arr = JSONArray()
                    stationList.forEach { arr.put(it.toJson()) }
                    editor.putString(KEY_LAST_STATIONS_LIST_JSON, arr.toString())
                }
                editor.apply()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Replaces the catalog with the page's list. Invalid JSON, or a list with no valid entries,
     * leaves the catalog unchanged and nothing is saved.
     */
    fun syncStationsFromJson(context: Context, stationsJson: String) {
        try {
            val arr = JSONArray(stationsJson)
            val parsed = mutableListOf<RadioStation>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val st = RadioStation.fromJson(obj)
                if (st != null) parsed.add(st)
            }
            if (parsed.isNotEmpty()) {
                stationList.clear()
                stationList.addAll(parsed)
                saveCurrentStateToPrefs(context)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Malformed JSON, or a station without id or name, is ignored without error.
     */
    fun playStationFromJson(context: Context, stationJson: String) {
        try {
            val obj = JSONObject(stationJson)
            val st = RadioStation.fromJson(obj) ?: return
            playStation(context.applicationContext, st)
        } catch (_: Throwable) {}
    }

    /**
     * Looks in the current catalog first, then in a freshly built default list; a default found
     * only there is inserted at the front of the catalog by playStation. An unknown id does
     * nothing.
     */
    fun playStationById(context: Context, stationId: String) {
        val appCtx = context.applicationContext
        ensureInitializedFromPrefs(appCtx)
        
        val st = stationList.firstOrNull { it.id == stationId } 
            ?: buildDefaultStations().firstOrNull { it.id == stationId }
        if (st != null) {
            playStation(appCtx, st)
        }
    }

    /**
     * Returns the station it started, or null without touching playback when nothing matches or
     * the query normalizes to empty.
     */
    fun findAndPlayStationByVoiceQuery(context: Context, voiceQuery: String): RadioStation? {
        val appCtx = context.applicationContext
        ensureInitializedFromPrefs(appCtx)

        val list = if (stationList.isNotEmpty()) stationList else buildDefaultStations()
        val normQuery = normalizeVoiceText(voiceQuery)
        if (normQuery.isBlank()) return null

        // Maps a spoken fragment to a station id. mapOf keeps insertion order, so when a query
        // contains several keys the earliest entry in this list wins; the order of overlapping
        // keys therefore decides the result.
        val aliasMap = mapOf(
            "baba" to "babaradyo", "babaradyo" to "babaradyo",
            "powerturkakustik" to "powerturkakustik", "powerturk90" to "powerturk90lar", "powerturk" to "powerturk", "powerlove" to "slowturk",
            "powerfm" to "powerfm", "kralpop" to "kralpop", "kralfm" to "kralfm", "kral" to "kralfm",
            "superfm" to "superfm", "fenomenturk" to "fenomenturk", "fenomen2000" to "fenomen2000ler", "fenomen" to "fenomen",
            "joyturkakustik" to "joyturkakustik", "joyturkrock" to "joyturkrock", "joyturk" to "joyturk", "joyfm" to "joyfm",
            "trtfm" to "trtfm", "trtradyo1" to "trtradyo1", "trtradyobir" to "trtradyo1", "trtturku" to "trtturku", "trtnagme" to "trtnagme", "trtradyo3" to "trtradyo3", "trtradyouc" to "trtradyo3",
            "metrofm" to "metrofm", "metro" to "metrofm", "virgin" to "virginradio", "bestfm" to "bestfm", "alemfm" to "alemfm", "alem" to "alemfm",
            "showradyo" to "showradyo", "radyoviva" to "radyoviva", "viva" to "radyoviva", "radyod" to "radyod",
            "kafaradyo" to "kafaradyo", "kafa" to "kafaradyo", "ntvradyo" to "ntvradyo", "haberturkradyo" to "haberturkradyo",
            "ahaberradyo" to "ahaberradyo", "asporradyo" to "asporradyo", "seymen" to "seymen", "radyoseymen" to "seymen",
            "lofi" to "lofigirl", "number1turk" to "number1turk", "numberoneturk" to "number1turk", "number1" to "number1fm", "numberone" to "number1fm",
            "slowturk" to "slowturkradyo", "radyo7" to "radyo7", "radyoyedi" to "radyo7", "nightdrive" to "nightdrive", "synthwave" to "nightdrive"
        )

        // A key matches anywhere in the query, so surrounding words are tolerated; for example,
        // the normalized query "pleaseplayxyznow" matches a key "xyz". A key whose id is in
        // neither list is passed over and the loop continues.
        for ((key, stId) in aliasMap) {
            if (normQuery.contains(key)) {
                val found = list.firstOrNull { it.id == stId } ?: buildDefaultStations().firstOrNull { it.id == stId }
                if (found != null) {
                    playStation(appCtx, found)
                    return found
                }
            }
        }

        // Fallback when no alias led to a station: the first catalog entry whose normalized name
        // is inside the query or contains it, or whose id or search text is inside the query.
        // Empty normalized fields are skipped so they cannot match everything. The reverse name
        // test lets a short query such as "cal" match a station named "Cal FM" ("calfm").
        val matched = list.firstOrNull { station ->
            val nn = normalizeVoiceText(station.name)
            val nid = normalizeVoiceText(station.id)
            val ns = normalizeVoiceText(station.searchQuery)
            (nn.isNotEmpty() && (normQuery.contains(nn) || nn.contains(normQuery))) ||
            (nid.isNotEmpty() && normQuery.contains(nid)) ||
            (ns.isNotEmpty() && normQuery.contains(ns))
        }

        if (matched != null) {
            playStation(appCtx, matched)
            return matched
        }
        return null
    }

    /**
     * Lowercases with Turkish rules so dotted and dotless capitals map correctly, folds Turkish
     * letters to ASCII, then drops everything else, spaces included. Example: "ISTANBUL Ağ 2!"
     * becomes "ıstanbul ağ 2!", then "istanbulag2".
     */
    private fun normalizeVoiceText(input: String): String {
        return input.lowercase(Locale("tr", "TR"))
            .replace('ç', 'c')
            .replace('ğ', 'g')
            .replace('ı', 'i')
            .replace('i', 'i')
            .replace('ö', 'o')
            .replace('ş', 's')
            .replace('ü', 'u')
            .replace(Regex("[^a-z0-9]"), "")
    }

    /**
     * Stops local music first so that only one player is heard.
     */
    fun playStation(context: Context, station: RadioStation) {
        val appCtx = context.applicationContext

        if (LocalMusicPlayerManager.isMusicSessionActive() || LocalMusicPlayerManager.isCurrentlyPlaying()) {
            LocalMusicPlayerManager.stop(appCtx)
        }

        // Catalog update: an unknown id goes to the front; a known id is replaced only when the
        // incoming copy has streams, so a page entry without URLs does not wipe stored ones.
        // Playback still uses the incoming object's streams, so an entry with none goes straight
        // to the catalog lookup.
        val index = stationList.indexOfFirst { it.id == station.id }
        if (index == -1) {
            stationList.add(0, station)
        } else if (station.streams.isNotEmpty()) {
            stationList[index] = station
        }

        // State is set before the save is queued, so the background write sees this station.
        currentStation = station
        isRadioActiveSession = true
        isPlayingState = true
        saveCurrentStateToPrefs(appCtx)

        // The candidate list and index are reset here rather than in startStationPlayback, because
        // retries reuse that method and must keep their position.
        val candidates = buildCandidateStreamList(station.streams)
        currentCandidateList = candidates
        currentCandidateIndex = 0

        startStationPlayback(appCtx, station)
    }

    /**
     * Decides on isPlayingState, which is already true while connecting, so a tap during "loading"
     * pauses.
     */
    fun togglePlayPause(context: Context) {
        val appCtx = context.applicationContext
        ensureInitializedFromPrefs(appCtx)
        if (isPlayingState) {
            pause(appCtx)
        } else {
            resume(appCtx)
        }
    }

    fun resume(context: Context) {
        val appCtx = context.applicationContext

        if (LocalMusicPlayerManager.isMusicSessionActive() || LocalMusicPlayerManager.isCurrentlyPlaying()) {
            LocalMusicPlayerManager.stop(appCtx)
        }

        ensureInitializedFromPrefs(appCtx)
        // With nothing current, falls back to the first catalog station, then to the first
        // built-in one.
        val targetStation = currentStation ?: stationList.firstOrNull() ?: buildDefaultStations().first()
        currentStation = targetStation
        isRadioActiveSession = true
        isPlayingState = true

        // An existing list keeps its index, so resuming starts from the URL that last worked. If
        // every URL had already failed, the index is at the end and the start goes to the catalog
        // lookup, which reports failure at once when that station object was already looked up.
        if (currentCandidateList.isEmpty()) {
            currentCandidateList = buildCandidateStreamList(targetStation.streams)
            currentCandidateIndex = 0
        }

        startStationPlayback(appCtx, targetStation)
    }

    /**
     * Bumping the generation first makes in-flight probes, lookups and listener callbacks from the
     * current attempt discard themselves. The player is released rather than paused, so resume
     * opens a fresh connection through startStationPlayback.
     */
    fun pause(context: Context) {
        val appCtx = context.applicationContext
        val gen = playbackGeneration.incrementAndGet()
        cancelConnectTimeout()

        isPlayingState = false
        currentUiStatus = "paused"
        val st = currentStation
        currentStatusSubText = (if (st != null) "${st.desc} • " else "") + "Duraklatıldı"

        releaseCurrentPlayer()
        
        st?.let {
            AndroidAutoManager.updateMediaSessionMetadata(appCtx, it.name, "Duraklatıldı", "Online Radyo", false)
            RadioPlaybackService.startOrUpdate(appCtx, it.name, "Duraklatıldı", false)
        }
        notifyWebViewState(gen)
    }

    /**
     * Unlike pause, it also ends the radio session and stops the playback service. The media
     * session is reset to idle text only when radio had been active or playing.
     */
    fun stop(context: Context) {
        val appCtx = context.applicationContext
        val gen = playbackGeneration.incrementAndGet()
        cancelConnectTimeout()

        val wasActive = isRadioActiveSession || isPlayingState
        isPlayingState = false
        isRadioActiveSession = false
        currentUiStatus = "paused"

        releaseCurrentPlayer()
        RadioPlaybackService.stopService(appCtx)

        if (wasActive) {
            try {
                AndroidAutoManager.updateMediaSessionMetadata(appCtx, "Sensey's Browser", "Hazır", "Sensey's Auto", false)
            } catch (_: Throwable) {}
        }

        notifyWebViewState(gen)
    }

    /**
     * Steps forward in catalog order (built-in stations are sorted by name) and wraps around. With
     * no current station, or one not in the list, it starts at index 0. Example: 5 stations with
     * the current one at index 4 gives (4+1)%5 = 0.
     */
    fun nextStation(context: Context) {
        val appCtx = context.applicationContext
        ensureInitializedFromPrefs(appCtx)
        val list = if (stationList.isNotEmpty()) stationList else buildDefaultStations()
        if (list.isEmpty()) return

        val current = currentStation
        val idx = if (current != null) list.indexOfFirst { it.id == current.id } else -1
        val nextIdx = if (idx >= 0) (idx + 1) % list.size else 0

        playStation(appCtx, list[nextIdx])
    }

    /**
     * With no current station idx starts at 0, so the step wraps to the last entry; a current
     * station missing from the list yields -1 and plays index 0. Example: 5 stations with idx 0
     * gives (0-1+5)%5 = 4.
     */
    fun prevStation(context: Context) {
        val appCtx = context.applicationContext
        ensureInitializedFromPrefs(appCtx)
        val list = if (stationList.isNotEmpty()) stationList else buildDefaultStations()
        if (list.isEmpty()) return

        val current = currentStation
        val idx = if (current != null) list.indexOfFirst { it.id == current.id } else 0
        val prevIdx = if (idx >= 0) (idx - 1 + list.size) % list.size else 0

        playStation(appCtx, list[prevIdx])
    }

    /**
     * Same trimming and de-duplication as fromJson, in first-seen order; the result is the list
     * that currentCandidateIndex points into.
     */
    private fun buildCandidateStreamList(rawStreams: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (raw in rawStreams) {
            val cleaned = raw.trim()
            if (cleaned.isNotEmpty() && !out.contains(cleaned)) {
                out.add(cleaned)
            }
        }
        return out
    }

    /**
     * Every call, retries after a failed URL included, starts a new generation, which invalidates
     * the previous attempt's timeout, listeners and background work.
     */
    private fun startStationPlayback(context: Context, station: RadioStation) {
        val appCtx = context.applicationContext
        val gen = playbackGeneration.incrementAndGet()

        cancelConnectTimeout()
        isRadioActiveSession = true
        isPlayingState = true
        currentUiStatus = "loading"
        currentStatusSubText = "${station.desc.ifBlank { "Canlı yayın" }} • Bağlanıyor..."

        // Focus, media session and foreground service are updated before any network work, so the
        // station is shown while it connects.
        AndroidAutoManager.requestDrivingAudioFocus(appCtx)
        AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, "Online Radyo", true)
        RadioPlaybackService.startOrUpdate(appCtx, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, true)

        notifyWebViewState(gen)

        // Snapshots taken on the caller's thread; the background task works from these even if the
        // fields change meanwhile.
        val candidates = currentCandidateList
        val startIdx = currentCandidateIndex

        // With no URL left, including a station that has none, the start goes straight to the
        // catalog lookup.
        if (startIdx >= candidates.size) {
            resolveFromRadioBrowserAndPlay(appCtx, station, gen)
            return
        }

        executor.execute {
            var chosenUrl: String? = null
            var chosenIndex = startIdx

            // A single remaining URL is handed to ExoPlayer without a probe (a .pls expanded
            // first); if it fails there, the player's error or timeout still moves on to the lookup.
            if (candidates.size - startIdx == 1) {
                chosenUrl = resolvePlayableStreamUrl(candidates[startIdx])
                chosenIndex = startIdx
            } else {
                // Walks from startIdx and stops at the first usable URL. Playlist URLs (.m3u8 or
                // .pls before any query string) are accepted without a probe: .pls is expanded to
                // its first stream entry and .m3u8 is passed through for ExoPlayer. Other URLs
                // must answer the probe. Example: [a, b, c.m3u8] from 0, with a and b failing,
                // picks c at index 2.
                val range = candidates.subList(startIdx, candidates.size)
                for (i in range.indices) {
                    // Checked before each probe, so a pause or station switch ends the loop early.
                    if (playbackGeneration.get() != gen || !isPlayingState) return@execute
                    val candidate = range[i]
                    val lowerCandidate = candidate.substringBefore("?").lowercase()
                    if (lowerCandidate.endsWith(".m3u8") || lowerCandidate.endsWith(".pls")) {
                        chosenUrl = resolvePlayableStreamUrl(candidate)
                        chosenIndex = startIdx + i
                        break
                    }
                    if (probeUrlQuick(candidate)) {
                        chosenUrl = candidate
                        chosenIndex = startIdx + i
                        break
                    }
                }
            }

            if (playbackGeneration.get() != gen || !isPlayingState) return@execute

            val finalUrl = chosenUrl
            // No URL answered: the list is marked exhausted so that a later resume also goes to
            // the lookup, and the lookup is started now.
            if (finalUrl == null) {
                currentCandidateIndex = candidates.size
                resolveFromRadioBrowserAndPlay(appCtx, station, gen)
                return@execute
            }

            // Records the chosen position so that tryNextCandidateStream moves past this URL, not
            // past one that was skipped.
            currentCandidateIndex = chosenIndex
            // Player creation is posted to the main thread, and the generation is checked again
            // because the user may have paused while the post waited.
            mainHandler.post {
                if (playbackGeneration.get() == gen && isPlayingState) {
                    prepareAndStartExoPlayer(appCtx, station, finalUrl, gen)
                }
            }
        }
    }

    /**
     * Opens a connection with redirects followed and short timeouts, reads only the status code,
     * then disconnects. A 3xx counts as reachable because HttpURLConnection does not follow
     * redirects that switch between http and https, leaving such a redirect as the final code. Any
     * exception, a malformed URL or a timeout included, gives false.
     */
    private fun probeUrlQuick(urlStr: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 1800
            conn.readTimeout = 2200
            conn.setRequestProperty("User-Agent", STREAM_USER_AGENT)
            // Asks the server not to mix in-band metadata blocks into the audio.
            conn.setRequestProperty("Icy-MetaData", "0")
            conn.setRequestProperty("Accept", "*/*")
            val code = conn.responseCode
            code in 200..399
        } catch (_: Throwable) {
            false
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Must run on the main thread: the player is built here and its listener callbacks arrive on
     * this looper. The previous player is released first so that only one plays.
     */
    private fun prepareAndStartExoPlayer(appCtx: Context, station: RadioStation, streamUrl: String, gen: Int) {
        releaseCurrentPlayer()

        // If neither READY nor actual playback cancels this within 7 s, the next candidate URL is
        // tried; the generation check stops a timeout from an old attempt from advancing the
        // current one.
        val timeoutTask = Runnable {
            if (playbackGeneration.get() == gen && isPlayingState) {
                tryNextCandidateStream(appCtx, station, gen)
            }
        }
        connectTimeoutRunnable = timeoutTask
        mainHandler.postDelayed(timeoutTask, 7000L)

        // Buffer settings, in order: at least 20 s and at most 60 s of buffered audio, 0.5 s
        // needed to start, 3 s needed to resume after a stall; time thresholds take priority over
        // byte size.
        try {
            // Tampon süreleri
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    20000,
                    60000,
                    500,
                    3000
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            // HTTP source with 4 s connect and 5 s read limits; cross-protocol redirects are
            // allowed here, unlike in probeUrlQuick.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(STREAM_USER_AGENT)
                .setConnectTimeoutMs(4000)
                .setReadTimeoutMs(5000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(
                    mapOf(
                        "Icy-MetaData" to "0",
                        "Accept" to "*/*"
                    )
                )

            val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()

            // With handleAudioFocus set to false ExoPlayer neither requests focus nor reacts to
            // losing it; focus is requested through AndroidAutoManager instead. Noisy-audio
            // handling is off, so unplugging headphones does not pause. WAKE_MODE_NETWORK keeps
            // the CPU and Wi-Fi awake while playing.
            val newPlayer = ExoPlayer.Builder(appCtx)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttributes, false)
                .setHandleAudioBecomingNoisy(false)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()

            // Published before the listener is added, so callbacks and other methods act on this
            // instance.
            exoPlayer = newPlayer
            newPlayer.volume = currentVolume // geçerli (kısılmış olabilecek) ses seviyesini uygula

            // Callbacks check the generation first (onPlayerError relies on the check in
            // tryNextCandidateStream), so events from a replaced player are ignored.
            newPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackGeneration.get() != gen) return

                    when (playbackState) {
                        // READY marks a successful connect: it clears the timeout and tells the
                        // page.
                        Player.STATE_READY -> {
                            cancelConnectTimeout()
                            currentUiStatus = "playing"
                            currentStatusSubText = "${station.desc.ifBlank { "Canlı yayın" }} • Yayında"

                            AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, "Online Radyo", true)
                            RadioPlaybackService.startOrUpdate(appCtx, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, true)

                            notifyWebViewState(gen)
                        }
                        // Buffering updates the session and notification but not the page, which
                        // keeps its last status.
                        Player.STATE_BUFFERING -> {
                            currentUiStatus = "loading"
                            currentStatusSubText = "${station.desc.ifBlank { "Canlı yayın" }} • Tamponlanıyor..."
                            AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, currentStatusSubText, "Online Radyo", true)
                            RadioPlaybackService.startOrUpdate(appCtx, station.name, currentStatusSubText, true)
                        }
                        // A live stream reaching its end is treated like a failure, and the next
                        // URL is tried.
                        Player.STATE_ENDED -> {
                            cancelConnectTimeout()
                            tryNextCandidateStream(appCtx, station, gen)
                        }
                        else -> {}
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (playbackGeneration.get() != gen) return
                    
                    // Oturum hâlâ çalıyor olmalıysa ve oynatıcı hazırsa oynatmayı sürdür
                    if (!isPlaying && isPlayingState) {
                        // On this path status becomes "playing" without a new subtitle, and the
                        // method returns before the page is notified.
                        exoPlayer?.let { touchedPlayer ->
                            if (touchedPlayer.playbackState == Player.STATE_READY && touchedPlayer.playWhenReady) {
                                touchedPlayer.play()
                                
                                currentUiStatus = "playing"
                                val st = currentStation
                                AndroidAutoManager.updateMediaSessionMetadata(appCtx, st?.name ?: "Online Radyo", "Akıtılıyor", "Online Radyo", true)
                                return
                            }
                        }
                    }

                    // Actual playback start clears the connect timeout just as READY does.
                    if (isPlaying) {
                        cancelConnectTimeout()
                        currentUiStatus = "playing"
                        currentStatusSubText = "${station.desc.ifBlank { "Canlı yayın" }} • Canlı Akış Aktif"
                        AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, "Online Radyo", true)
                        RadioPlaybackService.startOrUpdate(appCtx, station.name, station.desc.ifBlank { "Canlı Online Radyo" }, true)
                        notifyWebViewState(gen)
                    } else if (currentUiStatus == "playing") {
                        currentUiStatus = "paused"
                        currentStatusSubText = "${station.desc.ifBlank { "Canlı yayın" }} • Tamponlanıyor"
                        AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, currentStatusSubText, "Online Radyo", true)
                        RadioPlaybackService.startOrUpdate(appCtx, station.name, currentStatusSubText, true)
                        notifyWebViewState(gen)
                    }
                }

                // Any player error moves to the next URL; when the list runs out this leads to the
                // catalog lookup.
                override fun onPlayerError(error: PlaybackException) {
                    cancelConnectTimeout()
                    tryNextCandidateStream(appCtx, station, gen)
                }
            })

            // Setting playWhenReady after prepare starts audio as soon as enough is buffered.
            val mediaItem = MediaItem.fromUri(Uri.parse(streamUrl))
            newPlayer.setMediaItem(mediaItem)
            newPlayer.prepare()
            newPlayer.playWhenReady = true

        } catch (e: Throwable) {
            // A failure while building the player counts as a failed URL.
            cancelConnectTimeout()
            tryNextCandidateStream(appCtx, station, gen)
        }
    }

    /**
     * Does nothing when no check is pending.
     */
    private fun cancelConnectTimeout() {
        connectTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        connectTimeoutRunnable = null
    }

    /**
     * Moves one past the current URL and restarts; once the index reaches the list size, the
     * restart goes to the catalog lookup. Ignored when the attempt is stale or the user has
     * paused.
     */
    private fun tryNextCandidateStream(appCtx: Context, station: RadioStation, gen: Int) {
        if (playbackGeneration.get() != gen || !isPlayingState) return
        currentCandidateIndex += 1
        startStationPlayback(appCtx, station)
    }

    /**
     * At most one lookup per station object: the flag is set before the request, so a second
     * exhaustion reports failure to the page instead of searching again. The flag lives on the
     * object, so a copy rebuilt from JSON or from the defaults can be looked up again.
     */
    private fun resolveFromRadioBrowserAndPlay(appCtx: Context, station: RadioStation, gen: Int) {
        if (station.apiResolved) {
            isPlayingState = false
            currentUiStatus = "paused"
            currentStatusSubText = "Yayın şu anda yanıt vermiyor. Başka bir istasyon seçebilirsiniz."
            AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, currentStatusSubText, "Online Radyo", false)
            RadioPlaybackService.startOrUpdate(appCtx, station.name, currentStatusSubText, false)
            notifyWebViewState(gen)
            return
        }

        station.apiResolved = true

        executor.execute {
            // Searches by searchQuery, or by the name when that is blank, URL-encoded as UTF-8.
            val encodedName = try {
                URLEncoder.encode(station.searchQuery.ifBlank { station.name }, "UTF-8")
            } catch (_: Exception) {
                station.name
            }

            // Asks for up to 6 stations matching the name with broken ones hidden, most-clicked
            // first.
            val path = "/json/stations/search?name=$encodedName&hidebroken=true&order=clickcount&reverse=true&limit=6"
            val resolvedStreams = mutableListOf<String>()

            // Mirrors are tried in order; a mirror that fails or returns no URLs moves on to the
            // next. The generation is checked before each request.
            for (mirror in API_MIRRORS) {
                if (playbackGeneration.get() != gen || !isPlayingState) return@execute
                var conn: HttpURLConnection? = null
                var success = false
                try {
                    val url = URL(mirror + path)
                    conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 4000
                    conn.readTimeout = 4000
                    conn.setRequestProperty("User-Agent", "SenseysAutoBrowser/1.0")
                    conn.setRequestProperty("Accept", "application/json")

                    val code = conn.responseCode
                    if (code in 200..299) {
                        val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        val arr = JSONArray(text)
                        for (i in 0 until arr.length()) {
                            val item = arr.optJSONObject(i) ?: continue
                            // Prefers url_resolved and falls back to url; duplicates across
                            // entries are dropped.
                            val streamUrl = (item.optString("url_resolved").ifBlank { item.optString("url") }).trim()
                            if (streamUrl.isNotEmpty() && !resolvedStreams.contains(streamUrl)) {
                                resolvedStreams.add(streamUrl)
                            }
                        }
                        if (resolvedStreams.isNotEmpty()) {
                            success = true
                        }
                    }
                } catch (_: Throwable) {
                } finally {
                    try { conn?.disconnect() } catch (_: Throwable) {}
                }

                if (success) break
            }

            // Results are applied on the main thread after checking that this attempt is still
            // wanted. The station's own list is overwritten, so when this object is the catalog
            // entry, the new URLs go into later saves.
            mainHandler.post {
                if (playbackGeneration.get() != gen || !isPlayingState) return@post
                if (resolvedStreams.isNotEmpty()) {
                    station.streams.clear()
                    station.streams.addAll(resolvedStreams)
                    currentCandidateList = buildCandidateStreamList(resolvedStreams)
                    currentCandidateIndex = 0
                    // Restarts from index 0 of the new list; since apiResolved is now set,
                    // exhausting this list ends in the failure message.
                    startStationPlayback(appCtx, station)
                } else {
                    isPlayingState = false
                    currentUiStatus = "paused"
                    currentStatusSubText = "Yayın bağlantısı kurulamadı. Lütfen başka bir istasyon deneyin."
                    AndroidAutoManager.updateMediaSessionMetadata(appCtx, station.name, currentStatusSubText, "Online Radyo", false)
                    RadioPlaybackService.startOrUpdate(appCtx, station.name, currentStatusSubText, false)
                    notifyWebViewState(gen)
                }
            }
        }
    }

    /**
     * Only .pls URLs are fetched; anything else is returned unchanged. On any error the URL
     * reached so far is returned, so the caller always has something to try.
     */
    private fun resolvePlayableStreamUrl(rawUrl: String): String {
        val lowerBeforeQuery = rawUrl.substringBefore("?").lowercase()
        if (!lowerBeforeQuery.endsWith(".pls")) {
            return rawUrl
        }

        var currentUrl = rawUrl
        var redirects = 0
        // Follows up to 5 redirects by hand, resolving a relative Location against the current
        // URL. When all 5 are used, the last target is returned without being read.
        while (redirects < 5) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(currentUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.setRequestProperty("User-Agent", STREAM_USER_AGENT)
                conn.setRequestProperty("Icy-MetaData", "0")
                conn.setRequestProperty("Accept", "*/*")

                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (location.isNullOrBlank()) {
                        return currentUrl
                    }
                    currentUrl = try { URL(URL(currentUrl), location).toString() } catch (_: Throwable) { location }
                    redirects++
                    continue
                }

                // After redirects, the target is parsed only if it still ends in .pls or is served
                // with a pls content type; otherwise that final URL is played directly.
                val contentType = (conn.contentType ?: "").lowercase()
                val finalLower = currentUrl.lowercase()
                if (!finalLower.endsWith(".pls") && !contentType.contains("scpls")) {
                    conn.disconnect()
                    return currentUrl
                }

                val plsText = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()

                // Returns the first FileN= entry holding an http or https URL; a line "File1="
                // followed by an https address yields that address. With no such entry, the .pls
                // URL itself is returned.
                for (line in plsText.lines()) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("File", ignoreCase = true) && trimmed.contains("=")) {
                        val candidate = trimmed.substringAfter("=").trim()
                        if (candidate.startsWith("http://", true) || candidate.startsWith("https://", true)) {
                            return candidate
                        }
                    }
                }

                conn.disconnect()
                return currentUrl
            } catch (_: Throwable) {
                try { conn?.disconnect() } catch (_: Throwable) {}
                return currentUrl
            }
        }

        return currentUrl
    }

    /**
     * Clears the field at once so callers see no player, and releases on the main thread where the
     * player lives. Callers have already moved the generation, so the old listener ignores any
     * last events.
     */
    private fun releaseCurrentPlayer() {
        val oldPlayer = exoPlayer
        exoPlayer = null
        if (oldPlayer != null) {
            mainHandler.post {
                try {
                    oldPlayer.stop()
                    oldPlayer.clearMediaItems()
                    oldPlayer.release()
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Snapshot for the page and for getState: session flags, status texts and, when a station is
     * set, its fields plus its full JSON; stationId is "" when there is none.
     */
    /** The station list that next and previous step through, for the radio page. */
    fun buildCatalogueJson(context: Context): String {
        ensureInitializedFromPrefs(context.applicationContext)
        val list = if (stationList.isNotEmpty()) stationList else buildDefaultStations()
        return JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()
    }

    fun buildStateJson(): String {
        val st = currentStation
        return JSONObject().apply {
            put("active", isRadioActiveSession)
            put("isPlaying", isPlayingState)
            put("status", currentUiStatus)
            put("subText", currentStatusSubText)
            st?.let {
                put("stationId", it.id)
                put("stationName", it.name)
                put("stationDesc", it.desc)
                put("stationBadge", it.badge)
                put("stationColor", it.color)
                put("station", it.toJson())
            } ?: put("stationId", "")
        }.toString()
    }

    /**
     * Dropped when a newer attempt exists, so the page never gets state from a superseded one. The
     * JSON is quoted into a JavaScript string literal, so the page callback receives a string to
     * parse, and it is called only if the page defines it.
     */
    private fun notifyWebViewState(gen: Int) {
        if (gen != playbackGeneration.get()) return
        val payload = buildStateJson()
        val quoted = JSONObject.quote(payload)
        mainHandler.post {
            val ref = attachedWebViewRef?.get() ?: return@post
            try {
                ref.evaluateJavascript(
                    "if (typeof window.__onNativeRadioStateChanged === 'function') window.__onNativeRadioStateChanged($quoted);",
                    null
                )
            } catch (_: Throwable) {}
        }
    }

    /**
     * Builds fresh objects on every call, so fallbacks that use it never share state with the
     * catalog. Sorting by name sets the order that nextStation and prevStation step through.
     */
    private fun buildDefaultStations(): List<RadioStation> {
        val stations = listOf(
            RadioStation(
                id = "powerturk",
                name = "PowerTürk FM",
                cat = "pop",
                desc = "Önce Müzik • Türkçe Pop Hit",
                badge = "PT",
                color = "linear-gradient(135deg, #d32f2f, #7f0000)",
                searchQuery = "PowerTurk",
                streams = mutableListOf(
                    "https://live.powerapp.com.tr/powerturk/mpeg/icecast.audio",
                    "https://listen.powerapp.com.tr/powerturk/mpeg/icecast.audio",
                    "https://live.powerapp.com.tr/powerturk/abr/powerturk/128/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "kralpop", name = "Kral Pop Radyo", cat = "pop", desc = "Türkçe Pop Müziğin Kralı",
                badge = "KP", color = "linear-gradient(135deg, #e65100, #b71c1c)",
                searchQuery = "Kral Pop",
                streams = mutableListOf(
                    "http://46.20.3.204:80/;",
                    "https://dygedge.radyotvonline.net/kralpop/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "superfm", name = "Süper FM", cat = "pop", desc = "Süper Hit Türkçe Pop",
                badge = "SFM", color = "linear-gradient(135deg, #f57c00, #e65100)",
                searchQuery = "Super FM",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/SUPER_FM.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/SUPER_FMAAC.aac"
                )
            ),
            RadioStation(
                id = "fenomen", name = "Radyo Fenomen", cat = "pop", desc = "Maksimum Hit Müzik",
                badge = "FNM", color = "linear-gradient(135deg, #c2185b, #880e4f)",
                searchQuery = "Radyo Fenomen",
                streams = mutableListOf(
                    "https://live.radyofenomen.com/fenomen/128/icecast.audio"
                )
            ),
            RadioStation(
                id = "fenomenturk", name = "Fenomen Türk", cat = "pop", desc = "Türkçe Rap & Pop Hitleri",
                badge = "FTR", color = "linear-gradient(135deg, #ad1457, #4a148c)",
                searchQuery = "Fenomen Turk",
                streams = mutableListOf(
                    "https://live.radyofenomen.com/fenomenturk/128/icecast.audio"
                )
            ),
            RadioStation(
                id = "slowturk", name = "Power Love Slow", cat = "slow", desc = "En İyi Türkçe & Yabancı Slow Şarkılar",
                badge = "SLW", color = "linear-gradient(135deg, #7b1fa2, #4a148c)",
                searchQuery = "Power Love",
                streams = mutableListOf(
                    "https://live.powerapp.com.tr/powerlove/mpeg/icecast.audio",
                    "https://listen.powerapp.com.tr/powerlove/abr/powerlove/128/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "joyturk", name = "JoyTürk", cat = "slow", desc = "Türkçe Slow & Akustik Klasiği",
                badge = "JT", color = "linear-gradient(135deg, #8e24aa, #311b92)",
                searchQuery = "JoyTurk",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOY_TURK.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOY_TURKAAC.aac"
                )
            ),
            RadioStation(
                id = "joyturkakustik", name = "JoyTürk Akustik", cat = "slow", desc = "En Sevilen Akustik Yorumlar",
                badge = "JTA", color = "linear-gradient(135deg, #5e35b1, #1a237e)",
                searchQuery = "JoyTurk Akustik",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOYTURK_AKUSTIK.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOYTURK_AKUSTIKAAC.aac"
                )
            ),
            RadioStation(
                id = "kralfm", name = "Kral FM", cat = "arabesk", desc = "İlaç Gibi Radyo • Arabesk & Fantezi",
                badge = "KFM", color = "linear-gradient(135deg, #b71c1c, #4a0000)",
                searchQuery = "Kral FM",
                streams = mutableListOf(
                    "http://46.20.3.201:80/;",
                    "https://dygedge.radyotvonline.net/kralfm/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "trtfm", name = "TRT FM", cat = "trt", desc = "Uzaktan Yakına Türkiye’nin Radyosu",
                badge = "TRT", color = "linear-gradient(135deg, #c62828, #8e0000)",
                searchQuery = "TRT FM",
                streams = mutableListOf(
                    "https://radio-trtfm.live.trt.com.tr/master.m3u8",
                    "https://trtcanlitv-lh.akamaihd.net/i/TRTFM_1@181846/master.m3u8",
                    "http://trtcanlifm-lh.akamaihd.net/i/TRTFM_1@181846/master.m3u8"
                )
            ),
            RadioStation(
                id = "trtradyo1", name = "TRT Radyo 1", cat = "trt", desc = "Haber, Kültür, Eğitim ve Spor",
                badge = "TR1", color = "linear-gradient(135deg, #1565c0, #0d47a1)",
                searchQuery = "TRT Radyo 1",
                streams = mutableListOf(
                    "https://radio-trtradyo1.live.trt.com.tr/master.m3u8",
                    "https://trtcanlitv-lh.akamaihd.net/i/TRTRADYO1_1@181845/master.m3u8"
                )
            ),
            RadioStation(
                id = "trtturku", name = "TRT Türkü", cat = "trt", desc = "Türkülerin Özü ve Halk Müziği",
                badge = "TRK", color = "linear-gradient(135deg, #2e7d32, #1b5e20)",
                searchQuery = "TRT Turku",
                streams = mutableListOf(
                    "https://radio-trtturku.live.trt.com.tr/master.m3u8",
                    "https://trtcanlitv-lh.akamaihd.net/i/TRTTURKU_1@182246/master.m3u8"
                )
            ),
            RadioStation(
                id = "trtnagme", name = "TRT Nağme", cat = "trt", desc = "Türk Sanat Müziği Seçkisi",
                badge = "NĞM", color = "linear-gradient(135deg, #00695c, #004d40)",
                searchQuery = "TRT Nagme",
                streams = mutableListOf(
                    "https://radio-trtnagme.live.trt.com.tr/master.m3u8",
                    "https://trtcanlitv-lh.akamaihd.net/i/TRTNAGME_1@182244/master.m3u8"
                )
            ),
            RadioStation(
                id = "trtradyo3", name = "TRT Radyo 3", cat = "trt", desc = "Klasik, Caz ve Dünya Müziği",
                badge = "TR3", color = "linear-gradient(135deg, #283593, #1a237e)",
                searchQuery = "TRT Radyo 3",
                streams = mutableListOf(
                    "https://radio-trtradyo3.live.trt.com.tr/master.m3u8",
                    "https://trtcanlitv-lh.akamaihd.net/i/TRTRADYO3_1@181947/master.m3u8"
                )
            ),
            RadioStation(
                id = "metrofm", name = "Metro FM", cat = "world", desc = "Yabancı Hit Müziğin Kalbi",
                badge = "MTR", color = "linear-gradient(135deg, #0277bd, #01579b)",
                searchQuery = "Metro FM",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/METRO_FM.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/METRO_FMAAC.aac"
                )
            ),
            RadioStation(
                id = "powerfm", name = "Power FM", cat = "world", desc = "Uninterrupted Hit Music",
                badge = "PFM", color = "linear-gradient(135deg, #1e88e5, #0d47a1)",
                searchQuery = "Power FM",
                streams = mutableListOf(
                    "https://live.powerapp.com.tr/powerfm/mpeg/icecast.audio",
                    "https://listen.powerapp.com.tr/powerfm/abr/powerfm/128/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "virginradio", name = "Virgin Radio Türkiye", cat = "world", desc = "Yabancı Hit & Dance Music",
                badge = "VRG", color = "linear-gradient(135deg, #d81b60, #880e4f)",
                searchQuery = "Virgin Radio Turkiye",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/VIRGIN_RADIO.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/VIRGIN_RADIOAAC.aac"
                )
            ),
            RadioStation(
                id = "joyfm", name = "Joy FM", cat = "world", desc = "Yabancı Slow & Soft Pop",
                badge = "JOY", color = "linear-gradient(135deg, #3949ab, #1a237e)",
                searchQuery = "Joy FM",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOY_FM.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOY_FMAAC.aac"
                )
            ),
            RadioStation(
                id = "bestfm", name = "Best FM", cat = "pop", desc = "Radyonuz Açık Olsun • Canlı Yayın",
                badge = "BST", color = "linear-gradient(135deg, #00838f, #004d40)",
                searchQuery = "Best FM",
                streams = mutableListOf(
                    "http://46.20.7.125/listen.pls",
                    "http://46.20.7.126/;stream.mp3"
                )
            ),
            RadioStation(
                id = "alemfm", name = "Alem FM", cat = "pop", desc = "Türkçe Pop & Sohbet Programları",
                badge = "ALM", color = "linear-gradient(135deg, #ef6c00, #bf360c)",
                searchQuery = "Alem FM",
                streams = mutableListOf(
                    "https://turkmedya.radyotvonline.net/alemfmaac",
                    "http://turkmedya.radyotvonline.com/turkmedya/alemfm.stream/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "showradyo", name = "Show Radyo", cat = "pop", desc = "Türkçe Popun Efsane Frekansı",
                badge = "SHW", color = "linear-gradient(135deg, #f4511e, #b71c1c)",
                searchQuery = "Show Radyo",
                streams = mutableListOf(
                    "http://46.20.3.229/;",
                    "http://showradyo.radyotvonline.net/showradyoaac/"
                )
            ),
            RadioStation(
                id = "radyoviva", name = "Radyo Viva", cat = "pop", desc = "Türkçe Müziğin Keyfi",
                badge = "VVA", color = "linear-gradient(135deg, #fb8c00, #e65100)",
                searchQuery = "Radyo Viva",
                streams = mutableListOf(
                    "http://46.20.3.231/;"
                )
            ),
            RadioStation(
                id = "radyod", name = "Radyo D", cat = "pop", desc = "Müziğin D Hali • Türkçe Pop",
                badge = "RD", color = "linear-gradient(135deg, #039be5, #01579b)",
                searchQuery = "Radyo D",
                streams = mutableListOf(
                    "https://radyo.duhnet.tv/radyod"
                )
            ),
            RadioStation(
                id = "kafaradyo", name = "Kafa Radyo", cat = "news", desc = "Konuşan Türkiye • Kültür & Sohbet",
                badge = "KFA", color = "linear-gradient(135deg, #fbc02d, #f57f17)",
                searchQuery = "Kafa Radyo",
                streams = mutableListOf(
                    "https://moondigitalmaster.radyotvonline.net/kafaradyo/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "ntvradyo", name = "NTV Radyo", cat = "news", desc = "Canlı Haber, Ekonomi ve Kültür",
                badge = "NTV", color = "linear-gradient(135deg, #1976d2, #0d47a1)",
                searchQuery = "NTV Radyo",
                streams = mutableListOf(
                    "https://dygedge.radyotvonline.net/ntvradyo/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "haberturkradyo", name = "Habertürk Radyo", cat = "news", desc = "7/24 Sıcak Gündem ve Haber",
                badge = "HT", color = "linear-gradient(135deg, #d32f2f, #8e0000)",
                searchQuery = "Haberturk Radyo",
                streams = mutableListOf(
                    "https://haberturkradyo.radyotvonline.net/haberturkradyo"
                )
            ),
            RadioStation(
                id = "ahaberradyo", name = "A Haber Radyo", cat = "news", desc = "Canlı Haber Yayını",
                badge = "AHB", color = "linear-gradient(135deg, #c62828, #680909)",
                searchQuery = "A Haber Radyo",
                streams = mutableListOf(
                    "https://trkvz-radyolar.ercdn.net/ahaberradyo/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "asporradyo", name = "A Spor Radyo", cat = "news", desc = "Canlı Maç ve Spor Gündemi",
                badge = "ASP", color = "linear-gradient(135deg, #2e7d32, #004d40)",
                searchQuery = "A Spor Radyo",
                streams = mutableListOf(
                    "https://trkvz-radyolar.ercdn.net/asporradyo/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "babaradyo", name = "Baba Radyo", cat = "arabesk", desc = "En Baba Şarkılar • Arabesk & Fantezi",
                badge = "BBA", color = "linear-gradient(135deg, #6d4c41, #3e2723)",
                searchQuery = "Baba Radyo",
                streams = mutableListOf(
                    "http://officialbabaradyo.radyotvonline.net/babaofficial",
                    "https://babaradyo.turkhosted.com/best/babaradyo.stream/playlist.m3u8"
                )
            ),
            RadioStation(
                id = "seymen", name = "Radyo Seymen", cat = "arabesk", desc = "Oyun Havaları & Ankara Türküleri",
                badge = "SYM", color = "linear-gradient(135deg, #00897b, #004d40)",
                searchQuery = "Radyo Seymen",
                streams = mutableListOf(
                    "https://yayin.radyoseymen.com.tr:1070/stream"
                )
            ),
            RadioStation(
                id = "lofigirl", name = "Lofi Chill & Drive", cat = "world", desc = "Sürüş İçin Rahatlatıcı Lofi Beats",
                badge = "LOFI", color = "linear-gradient(135deg, #5c6bc0, #283593)",
                searchQuery = "Lofi",
                streams = mutableListOf(
                    "https://play.streamafrica.net/lofiradio",
                    "https://streams.ilovemusic.de/iloveradio17.mp3"
                )
            ),
            RadioStation(
                id = "number1turk", name = "Number1 Türk FM", cat = "pop", desc = "Bir Numaralı Türkçe Hit Müzik",
                badge = "NR1", color = "linear-gradient(135deg, #e53935, #1e88e5)",
                searchQuery = "Number 1 Turk",
                streams = mutableListOf(
                    "https://n10101m.mediatriple.net/numberoneturk"
                )
            ),
            RadioStation(
                id = "powerturkakustik", name = "PowerTürk Akustik", cat = "slow", desc = "Canlı Akustik Performanslar",
                badge = "PTA", color = "linear-gradient(135deg, #6a1b9a, #283593)",
                searchQuery = "PowerTurk Akustik",
                streams = mutableListOf(
                    "https://live.powerapp.com.tr/powerturkakustik/mpeg/icecast.audio"
                )
            ),
            RadioStation(
                id = "slowturkradyo", name = "Slow Türk", cat = "slow", desc = "Aşkın Frekansı • Türkçe Slow",
                badge = "SLT", color = "linear-gradient(135deg, #ad1457, #311b92)",
                searchQuery = "Slow Turk",
                streams = mutableListOf(
                    "https://radyo.duhnet.tv/slowturk"
                )
            ),
            RadioStation(
                id = "radyo7", name = "Radyo 7", cat = "arabesk", desc = "Hayata Müzik Katın • Türkü & Özgün",
                badge = "R7", color = "linear-gradient(135deg, #d84315, #4e342e)",
                searchQuery = "Radyo 7",
                streams = mutableListOf(
                    "https://radyo7.radyotvonline.net/radyo7"
                )
            ),
            RadioStation(
                id = "powerturk90lar", name = "PowerTürk 90'lar", cat = "nostalji", desc = "90'lar Türkçe Pop Efsaneleri",
                badge = "90S", color = "linear-gradient(135deg, #ec407a, #7b1fa2)",
                searchQuery = "PowerTurk",
                streams = mutableListOf(
                    "https://live.powerapp.com.tr/powerturk90lar/mpeg/icecast.audio"
                )
            ),
            RadioStation(
                id = "fenomen2000ler", name = "Fenomen 2000'ler", cat = "nostalji", desc = "2000'lerin Unutulmaz Hitleri",
                badge = "2000", color = "linear-gradient(135deg, #ab47bc, #4527a0)",
                searchQuery = "Fenomen 2000",
                streams = mutableListOf(
                    "https://live.radyofenomen.com/fenomen2000ler/128/icecast.audio"
                )
            ),
            RadioStation(
                id = "joyturkrock", name = "JoyTürk Rock", cat = "nostalji", desc = "Türkçe Rock Klasikleri & Efsaneler",
                badge = "RCK", color = "linear-gradient(135deg, #37474f, #212121)",
                searchQuery = "JoyTurk Rock",
                streams = mutableListOf(
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOYTURK_ROCK.mp3",
                    "https://playerservices.streamtheworld.com/api/livestream-redirect/JOYTURK_ROCKAAC.aac"
                )
            ),
            RadioStation(
                id = "number1fm", name = "Number1 FM", cat = "world", desc = "Only Number One Hits", 
                badge = "N1", color = "linear-gradient(135deg, #1565c0, #b71c1c)",
                searchQuery = "Number 1 FM",
                streams = mutableListOf(
                    "https://n10101m.mediatriple.net/numberone"
                )
            ),
            RadioStation(
                id = "nightdrive", name = "Synthwave Night Drive", cat = "world", desc = "Gece Sürüşü • Retrowave & Synthwave", 
                badge = "SNTH", color = "linear-gradient(135deg, #ff007f, #5900ff)", 
                searchQuery = "Nightride FM", 
                streams = mutableListOf(
                    "https://stream.nightride.fm/nightride.m4a",
                    "https://stream.nightride.fm/chillsynth.m4a"
                )
            )
        )
        
        // A collator for the Turkish locale orders letters such as the dotted and dotless i by
        // Turkish alphabet rules rather than by code point.
        val collator = Collator.getInstance(Locale("tr", "TR"))
        return stations.sortedWith { a, b ->
            collator.compare(a.name, b.name)
        }
    }

    /**
     * JavaScript-facing bridge. WebView calls these methods on its own background thread, so
     * player commands are posted to the main thread; creating the bridge attaches the WebView and
     * loads saved state.
     */
    class RadioBridge(private val context: Context, private val webView: WebView) {
        init {
            attachWebView(context.applicationContext, webView)
        }

        @JavascriptInterface
        fun syncStations(stationsJson: String) {
            // Parsing runs on the executor, which keeps JSON work off both the main thread and the
            // bridge thread.
            executor.execute {
                syncStationsFromJson(context.applicationContext, stationsJson)
            }
        }

        @JavascriptInterface
        fun playStation(stationJson: String) {
            // Posted because it ends in player creation and Handler work that belong on the main
            // thread.
            mainHandler.post {
                playStationFromJson(context.applicationContext, stationJson)
            }
        }

        @JavascriptInterface
        fun togglePlayPause() {
            mainHandler.post {
                RadioPlayerEngine.togglePlayPause(context.applicationContext)
            }
        }

        @JavascriptInterface
        fun pause() {
            mainHandler.post { RadioPlayerEngine.pause(context.applicationContext) }
        }

        @JavascriptInterface
        fun resume() {
            mainHandler.post { RadioPlayerEngine.resume(context.applicationContext) }
        }

        @JavascriptInterface
        fun nextStation() {
            mainHandler.post { RadioPlayerEngine.nextStation(context.applicationContext) }
        }

        @JavascriptInterface
        fun prevStation() {
            mainHandler.post { RadioPlayerEngine.prevStation(context.applicationContext) }
        }

        @JavascriptInterface
        fun getState(): String {
            // Runs on the bridge thread so the page gets a direct return value; prefs are loaded
            // first so a fresh page sees the restored station.
            ensureInitializedFromPrefs(context.applicationContext)
            return buildStateJson()
        }
    }
}
