/*
 * Robolectric tests that open MainActivity on the radio route, take the page's SenseysRadioBridge
 * and drive the radio engine through it, with StandInServer answering the stream and Radio Browser
 * requests. setUp starts or re-points the server, hands it the app's catalogue for searches and
 * clears the hosts marked down. tearDown stops the engine and drains the main looper. A test
 * starts a station through the bridge and polls its JSON state with awaitStatus. It then checks
 * that state, the recorded media-session title, the player's volume or the server's request log.
 */
package com.melnodor.senseysbrowser

import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import com.melnodor.senseysbrowser.stubs.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class, ClockedAudioTrack::class])
class RadioTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // When the server is already running, start() only re-points the JVM proxies at it, which
        // undoes the port 9 proxy that TripBridgeTest sets if that class ran first.
        StandInServer.start()
        // The lambda is called on each Radio Browser search, so the server's matches follow this
        // test's catalogue.
        StandInServer.stationCatalogue = { RadioPlayerEngine.buildCatalogueJson(app) }
        // downHosts is shared by all tests, so hosts marked down by the failover test would
        // otherwise still answer 503 here.
        StandInServer.downHosts.clear()
    }

    @After
    fun tearDown() {
        RadioPlayerEngine.stop(app)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens MainActivity with the radio route as an extra and takes it through setup() to a
     * resumed, visible state. The test then gets the object the WebView registered as
     * SenseysRadioBridge, so its calls reach the same object the page's scripts would call.
     */
    private fun onRadioPage(test: (RadioPlayerEngine.RadioBridge, CarWebView) -> Unit) {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("open_senseys_route", "senseys://radio")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val webView = controller.get().findViewById<CarWebView>(R.id.webView)!!
            test(shadowOf(webView).getJavascriptInterface("SenseysRadioBridge") as RadioPlayerEngine.RadioBridge, webView)
        }
    }

    /**
     * Parses a fresh catalogue on each call; its order is the engine's own, which
     * nextAndPreviousChangeTheStation relies on for list[0] and list[1].
     */
    private fun catalogue(): List<JSONObject> = JSONArray(RadioPlayerEngine.buildCatalogueJson(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun streams(st: JSONObject) = st.getJSONArray("streams").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** Runs the looper until the engine reports [status], or 20 s passed; returns its state. */
    private fun awaitStatus(bridge: RadioPlayerEngine.RadioBridge, status: String): JSONObject {
        // Each round advances the looper's clock 50 ms and sleeps 50 ms of real time, because the
        // server answers on its own threads. On a timeout the last state is returned, and the
        // caller's assertEquals reports the failure.
        val end = System.currentTimeMillis() + 20_000
        ShadowLooper.idleMainLooper() // the bridge's calls run on the main thread
        var state = JSONObject(bridge.getState())
        while (state.getString("status") != status && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(50)
            state = JSONObject(bridge.getState())
        }
        return state
    }

    @Test
    fun aCatalogueStationPlaysAndShowsItsName() = onRadioPage { bridge, _ ->
        val station = catalogue().first { s -> streams(s).none { it.contains(".m3u8") || it.contains(".pls") } }
        // Skipping stations with .m3u8 or .pls streams keeps playback on a direct stream path,
        // which the server answers with a WAV tone.
        bridge.playStation(station.toString())
        val state = awaitStatus(bridge, "playing")
        assertEquals("playing", state.getString("status"))
        assertEquals(station.getString("name"), state.getString("stationName"))
        assertEquals(station.getString("name"), RecordingMediaSession.lastMetadata?.getString(MediaMetadata.METADATA_KEY_TITLE))
    }

    @Test
    fun aNavigationPromptDucksTheRadioAndItsEndBringsItBack() = onRadioPage { bridge, _ ->
        bridge.playStation(catalogue().first { s -> streams(s).none { it.contains(".m3u8") || it.contains(".pls") } }.toString())
        assertEquals("playing", awaitStatus(bridge, "playing").getString("status"))
        // Reads the engine's private static exoPlayer field by reflection (get(null)); renaming
        // that field makes this test fail with NoSuchFieldException.
        val player = RadioPlayerEngine::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(null) as ExoPlayer
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        ShadowLooper.idleMainLooper()
        // Floats are compared exactly, so ducking must set exactly 0.6f and regaining focus
        // exactly 1.0f.
        assertEquals(0.6f, player.volume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        ShadowLooper.idleMainLooper()
        assertEquals(1.0f, player.volume)
    }

    private fun host(url: String) = URL(url).host

    @Test
    fun aFailedStreamMovesToTheNextCandidateAndAllFailedToRadioBrowser() = onRadioPage { bridge, _ ->
        val station = catalogue().first { s -> streams(s).size >= 2 && streams(s).none { it.contains(".m3u8") || it.contains(".pls") } &&
            host(streams(s)[0]) != host(streams(s)[1]) }
        // The station needs two streams on different hosts, so that marking the first host down
        // leaves the second reachable. Playlists are excluded because the server answers .m3u8
        // paths before it checks downHosts.
        val (first, second) = streams(station)
        StandInServer.downHosts.add(host(first))
        StandInServer.requestLog.clear()
        bridge.playStation(station.toString())
        assertEquals("playing", awaitStatus(bridge, "playing").getString("status"))
        assertTrue(StandInServer.requestLog.toString(), StandInServer.requestLog.any { it.startsWith(host(second)) })

        bridge.pause()
        ShadowLooper.idleMainLooper()
        // With every stream host of the station down, the engine has to find the station through a
        // Radio Browser mirror. The mirror answers with a /listen/<id> stream on itself, which the
        // last assertion looks for in the log.
        streams(station).forEach { StandInServer.downHosts.add(host(it)) }
        StandInServer.requestLog.clear()
        bridge.playStation(station.toString())
        val state = awaitStatus(bridge, "playing")
        assertEquals(state.toString() + StandInServer.requestLog, "playing", state.getString("status"))
        assertTrue(StandInServer.requestLog.toString(), StandInServer.requestLog.any { it.contains("api.radio-browser.info/json/stations/search") })
        assertTrue(StandInServer.requestLog.any { it.contains("/listen/" + station.getString("id")) })
    }

    @Test
    fun aPlsStationPlaysItsFirstEntry() = onRadioPage { bridge, _ ->
        val station = catalogue().first { s -> streams(s).any { it.substringBefore('?').endsWith(".pls") } }
        // substringBefore('?') lets a .pls URL with a query string still count as a playlist.
        val pls = streams(station).first { it.substringBefore('?').endsWith(".pls") }
        StandInServer.requestLog.clear()
        // The playlist first, the station's other streams after it.
        bridge.playStation(JSONObject(station.toString()).put("streams", JSONArray(listOf(pls) + streams(station).filter { it != pls })).toString())
        assertEquals("playing", awaitStatus(bridge, "playing").getString("status"))
        // The server's .pls gives as File1 the playlist's address without its extension, plus
        // /live. For example, a playlist at host h, path /a/b.pls, leads to a request logged as
        // h/a/b/live.
        val entry = host(pls) + URL(pls).path.substringBeforeLast('.') + "/live"
        assertTrue(StandInServer.requestLog.toString(), StandInServer.requestLog.any { it.startsWith(entry) })
    }

    @Test
    fun nextAndPreviousChangeTheStation() = onRadioPage { bridge, _ ->
        val list = catalogue()
        bridge.playStation(list[0].toString())
        awaitStatus(bridge, "playing")
        // Only the first station waits for playing. After next and previous, the name is read
        // after a single idle, so the state must name the new station without waiting for its
        // playback.
        bridge.nextStation()
        ShadowLooper.idleMainLooper()
        assertEquals(list[1].getString("name"), JSONObject(bridge.getState()).getString("stationName"))
        bridge.prevStation()
        ShadowLooper.idleMainLooper()
        assertEquals(list[0].getString("name"), JSONObject(bridge.getState()).getString("stationName"))
    }

    @Test
    fun theLoadedRadioPageGetsTheTripCockpit() = onRadioPage { _, webView ->
        shadowOf(webView).webViewClient.onPageFinished(webView, BrowserController.BASE_URL + "radio")
        val expected = EmbeddedTripCockpit.buildDynamicRadioInjectorScript(TripTrackerManager.buildFullDashboardJson(app))
        assertEquals(expected.take(200), shadowOf(webView).lastEvaluatedJavascript.orEmpty().take(200))
    }
}
