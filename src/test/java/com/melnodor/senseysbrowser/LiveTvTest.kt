package com.melnodor.senseysbrowser

import android.content.Intent
import com.melnodor.senseysbrowser.stubs.StandInServer
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    /**
     * Any script that is not a playlist callback; evaluating it hides the previous callback from
     * awaitPlaylist and from the blank-address check.
     */
    private val MARK = "/* before */"
    /**
     * Set in each test from StandInServer.start, which returns the port it listens on.
     */
    private var port = 0

    @Before
    fun startStandIn() { port = StandInServer.start() }

    /** Opens senseys://livetv and hands the page's bridge and WebView to [test]. */
    private fun onLiveTvPage(test: (IptvBridge, CarWebView) -> Unit) {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("open_senseys_route", "senseys://livetv")
        // use closes the controller when the test body returns or throws.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val webView = controller.get().findViewById<CarWebView>(R.id.webView)!!
            test(shadowOf(webView).getJavascriptInterface("SenseysIptvBridge") as IptvBridge, webView)
        }
    }

    /** What the bridge handed to window.__onNativeIptvLoaded, read as the page reads it. */
    private fun awaitPlaylist(bridge: IptvBridge, webView: CarWebView): JSONObject {
        // Ten-second deadline. Each round runs the posted main-looper tasks and then sleeps 20 ms,
        // so work from other threads has time to post its result.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            if (js.contains("__onNativeIptvLoaded(")) {
                // The reply comes in one of two forms: if the script tells the page to pull the
                // JSON, it is taken from consumeLoadedPlaylistJson; otherwise the JSON is passed
                // inline as a quoted string argument.
                if (js.contains("consumeLoadedPlaylistJson")) return JSONObject(bridge.consumeLoadedPlaylistJson())
                // For __onNativeIptvLoaded("{...}"); this keeps "{...}" with its quotes, and
                // JSONTokener reads that string literal back into the unescaped JSON text.
                val arg = js.substringAfter("__onNativeIptvLoaded(").substringBeforeLast(");")
                return JSONObject(JSONTokener(arg).nextValue() as String)
            }
            Thread.sleep(20)
        }
        throw AssertionError("the page got no playlist")
    }

    /**
     * Builds a player_api.php address with the server's user and the given password; port is valid
     * only after startStandIn has run.
     */
    private fun xtreamUrl(password: String) =
        "http://127.0.0.1:$port/player_api.php?username=${StandInServer.IPTV_USER}&password=$password"

    @Test
    fun anM3uPlaylistGivesThePageItsChannelsInGroups() = onLiveTvPage { bridge, webView ->
        bridge.fetchIptvPlaylist("http://127.0.0.1:$port/iptv/playlist.m3u")
        val channels = awaitPlaylist(bridge, webView).getJSONArray("channels")
        assertEquals(4, channels.length())
        // getJSONObject(2) is the third channel of the four.
        assertEquals("Spor", channels.getJSONObject(2).getString("rawGroup"))
    }

    @Test
    fun anXtreamServerGivesChannelsWithCategoriesAndRefusesAWrongPassword() = onLiveTvPage { bridge, webView ->
        bridge.fetchIptvPlaylist(xtreamUrl(StandInServer.IPTV_PASSWORD))
        val channels = awaitPlaylist(bridge, webView).getJSONArray("channels")
        assertEquals(4, channels.length())
        // For the Xtream form the test expects groups from the server's categories, here on the
        // fourth channel.
        assertEquals("Belgesel", channels.getJSONObject(3).getString("rawGroup"))

        // Hides the first callback, so the next awaitPlaylist can only see the reply to the wrong
        // password.
        webView.evaluateJavascript(MARK, null)
        bridge.fetchIptvPlaylist(xtreamUrl("yanlis"))
        val refused = awaitPlaylist(bridge, webView)
        // A refusal still reaches the page callback, but as an object with a non-blank error and
        // no channels array.
        assertTrue(refused.optJSONArray("channels") == null && refused.getString("error").isNotBlank())
    }

    @Test
    fun anEmptyAddressStartsNoFetch() = onLiveTvPage { bridge, webView ->
        webView.evaluateJavascript(MARK, null)
        // An address of only whitespace counts as empty; after 300 ms and a looper idle the last
        // script must still be MARK, so nothing was evaluated.
        bridge.fetchIptvPlaylist("  ")
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(MARK, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun aManifestThroughTheLocalProxyHasEveryEntryRewrittenToIt() = onLiveTvPage { bridge, _ ->
        val manifest = "http://127.0.0.1:$port/hls/2/index.m3u8"
        // Proxy.NO_PROXY stops any http.proxyHost setting from redirecting this local request.
        val proxied = URL(bridge.getProxyStreamUrl(manifest)).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // Only URI lines count; tags and blank lines are dropped.
        val lines = proxied.inputStream.bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        assertEquals(3, lines.size)
        val prefix = "http://127.0.0.1:${IptvBridge.PROXY_PORT}/"
        // Every segment line must point at the app proxy and carry the encoded upstream address.
        // Only the first 20 encoded characters are compared: http%3A%2F%2F127.0.0.
        assertTrue(lines.toString(), lines.all { it.startsWith(prefix) && it.contains(URLEncoder.encode("http://127.0.0.1:$port/hls/2/seg", "UTF-8").take(20)) })

        // A rendition named in a tag's URI attribute goes through the proxy too, resolved against the manifest.
        val master = URL(bridge.getProxyStreamUrl("http://127.0.0.1:$port/hls/2/master.m3u8")).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // single fails unless the master has exactly one EXT-X-MEDIA line; the value between the
        // quotes after URI= is taken.
        val audio = master.inputStream.bufferedReader().readLines().single { it.startsWith("#EXT-X-MEDIA") }.substringAfter("URI=\"").substringBefore('"')
        assertTrue(audio, audio.startsWith(prefix))
        // The rewritten rendition address is fetched through the proxy and must list three
        // segments.
        val rendition = URL(audio).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        assertEquals(3, rendition.inputStream.bufferedReader().readLines().count { it.isNotBlank() && !it.startsWith("#") })

        // An address that the app did not hand out is not fetched.
        val foreign = URL(prefix + "stream?url=" + URLEncoder.encode(manifest, "UTF-8")).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // A proxy address built by hand, not returned by getProxyStreamUrl, gets HTTP 403.
        assertEquals(403, foreign.responseCode)
    }
}
