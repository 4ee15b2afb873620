/*
 * Runs the local music player end to end under Robolectric: library scan, playback and skipping, a
 * voice request, cover art and the permission screen. TwoTrackMediaStore answers queries on the
 * media authority with two tracks, and writeWav produces their files at nine seconds each. Three
 * shadows record what the app sends out: RecordingMediaSession keeps the last metadata,
 * RecordingWebView keeps every evaluated script in a shared list, and ClockedAudioTrack moves its
 * playback head with elapsed time. Tests call the SenseysMusicBridge object directly and poll
 * those records while idling the main looper.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioTrack
import android.media.MediaMetadata
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/** The device's media store: two 16-bit PCM WAV tracks in a Music folder, written by the test. */
class TwoTrackMediaStore : ContentProvider() {
    companion object {
        /**
         * Track ids are the index plus one, so file(1) and file(2) belong to the first and second
         * title.
         */
        val titles = listOf("Anadolu Yolu", "Boğaz Rüzgarı")
        /**
         * The files live in the app cache directory; openFile maps a URI's last segment to the
         * same file.
         */
        fun file(id: Int) = File(RuntimeEnvironment.getApplication().cacheDir, "track$id.wav")
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Columns follow the caller's projection; a requested column missing from the map gets
        // null.
        val cursor = MatrixCursor(projection)
        // Every row claims 10 s, while the WAV files hold 9 s, so the test can tell the store's
        // figure from the length read from the file.
        titles.forEachIndexed { i, title ->
            val values = mapOf(
                MediaStore.Audio.Media._ID to (i + 1).toLong(), MediaStore.Audio.Media.TITLE to title,
                MediaStore.Audio.Media.ARTIST to "Sürücü Korosu", MediaStore.Audio.Media.ALBUM to "Yol", MediaStore.Audio.Media.ALBUM_ID to 0L,
                MediaStore.Audio.Media.DURATION to 10_000L, MediaStore.Audio.Media.DISPLAY_NAME to "Sürücü Korosu - $title.wav",
                MediaStore.Audio.Media.RELATIVE_PATH to "Music/Yol/", MediaStore.Audio.Media.DATA to "/storage/emulated/0/Music/Yol/track${i + 1}.wav"
            )
            // projection!! throws if a caller queries with a null projection.
            cursor.addRow(projection!!.map { values[it] })
        }
        return cursor
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri.lastPathSegment!!.toInt()), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/wav"
    /**
     * The store takes no writes: insert gives null, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Keeps every script that a WebView was given; the page gets many pushes while music plays. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * A copy-on-write list lets the test walk and clear it while scripts are still being added.
     */
    companion object { val scripts: MutableList<String> = CopyOnWriteArrayList() }
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // Passes the script on to ShadowWebView so its own records, such as
        // lastEvaluatedJavascript, stay current.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Robolectric's AudioTrack has played whatever it was given at once; this one plays on the test's
 * clock while it is playing, so the sink keeps only its buffer ahead of what is heard and a
 * stand-in radio stream does not end before the test sees it play.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    /**
     * The real AudioTrack, read for its play state and sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Microseconds heard since the last flush; it grows only while the track is playing.
     */
    private var playedUs = 0L
    /**
     * -1 until the first head query, so the first call starts the clock without adding any time.
     */
    private var lastUs = -1L
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtimeNanos() / 1000
        // Time since the previous query counts only while playing; spans spent paused still move
        // lastUs, so they are never counted later.
        if (lastUs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) playedUs += now - lastUs
        lastUs = now
        // The parent shadow's position, which counts all frames written so far.
        val written = super.getPlaybackHeadPosition()
        // At 44100 Hz, if 100 ms passed while playing and 8820 frames were written, playedUs gains
        // 100000 µs, the cap is 200000 µs, and the head returned is 4410 frames.
        playedUs = minOf(playedUs, written * 1_000_000L / track.sampleRate)
        return (playedUs * track.sampleRate / 1_000_000L).toInt()
    }
    @Implementation
    override fun flush() { super.flush(); playedUs = 0 }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class, RecordingWebView::class, ClockedAudioTrack::class])
class MusicTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun writeWav(file: File, hz: Double) {
        // 44.1 kHz mono for nine seconds: 396900 samples, or 793800 data bytes.
        val rate = 44_100; val samples = rate * 9
        // 44 bytes is the standard RIFF/WAVE header that comes before the PCM data.
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 plus the data bytes. The fmt chunk gives format 1 (PCM), one
        // channel, the rate, a byte rate of rate*2, block align 2 and 16 bits per sample.
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // A sine at hz with amplitude 12000 out of the 16-bit range.
        for (i in 0 until samples) data.putShort((sin(2 * Math.PI * hz * i / rate) * 12_000).toInt().toShort())
        file.writeBytes(data.array())
    }

    private fun setUpMediaStore(granted: Boolean) {
        // Only the granted case gets READ_MEDIA_AUDIO; the files and the provider are set up in
        // both cases.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        writeWav(TwoTrackMediaStore.file(1), 440.0)
        writeWav(TwoTrackMediaStore.file(2), 660.0)
        // Registers the provider under the media authority, so MediaStore content URIs reach
        // TwoTrackMediaStore.
        Robolectric.setupContentProvider(TwoTrackMediaStore::class.java, "media")
    }

    private fun onMusicPage(granted: Boolean = true, test: (LocalMusicPlayerManager.MusicBridge, CarWebView) -> Unit) {
        setUpMediaStore(granted)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("open_senseys_route", "senseys://music")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val webView = controller.get().findViewById<CarWebView>(R.id.webView)!!
            // The test body gets the bridge object the activity registered, not a new one.
            test(shadowOf(webView).getJavascriptInterface("SenseysMusicBridge") as LocalMusicPlayerManager.MusicBridge, webView)
            // After the body returns, playback is stopped through a new MusicBridge on the same
            // WebView, and the looper is idled so the stop's posted work runs.
            LocalMusicPlayerManager.MusicBridge(app, webView) {}.stopMusicAction()
            ShadowLooper.idleMainLooper()
        }
    }

    /** The next library that the page's __onLocalMusicLibraryLoaded receives. */
    private fun awaitLibrary(): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // Takes the earliest library push in the list; clearing the list afterwards makes the
            // next call wait for a new push.
            val js = RecordingWebView.scripts.firstOrNull { it.contains("__onLocalMusicLibraryLoaded(") }
            if (js != null) {
                RecordingWebView.scripts.clear()
                // The argument is cut at the last ');}', which means the call sits inside braces
                // in the script, and is then read as a quoted JSON string.
                val arg = js.substringAfter("__onLocalMusicLibraryLoaded(").substringBeforeLast(");}")
                return JSONObject(JSONTokener(arg).nextValue() as String)
            }
            Thread.sleep(20)
        }
        throw AssertionError("the page got no library")
    }

    /**
     * Both read the last metadata any session was given, or null if none was recorded.
     */
    private fun sessionDuration() = RecordingMediaSession.lastMetadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)
    private fun sessionTitle() = RecordingMediaSession.lastMetadata?.getString(MediaMetadata.METADATA_KEY_TITLE)

    @Test
    fun theLibraryReachesThePageAndPlaysSkipsAndKeepsFavorites() = onMusicPage { music, webView ->
        RecordingWebView.scripts.clear()
        music.loadLibraryAsync(true)
        val library = awaitLibrary()
        val tracks = library.getJSONArray("tracks")
        assertEquals(2, tracks.length())
        assertEquals("Yol", library.getJSONArray("folders").getJSONObject(0).getString("name"))
        val first = tracks.getJSONObject(0)
        // Track art is served at ART_URL_PREFIX addresses, which the WebView client answers, as
        // the cover art test checks.
        assertTrue(first.getString("art").startsWith(LocalMusicPlayerManager.ART_URL_PREFIX))

        music.playAllTracks(first.getString("id"), false, false)
        ShadowLooper.idleMainLooper()
        assertTrue(music.isMusicPlayingNow())
        assertEquals(TwoTrackMediaStore.titles[0], sessionTitle())
        music.nextAction()
        ShadowLooper.idleMainLooper()
        assertEquals(TwoTrackMediaStore.titles[1], sessionTitle())
        // Going next and then prev must land back on the first title.
        music.prevAction()
        ShadowLooper.idleMainLooper()
        assertEquals(TwoTrackMediaStore.titles[0], sessionTitle())
        // The player has read the file once the session carries the file's own length (9 s; the
        // media store says 10 s).
        val end = System.currentTimeMillis() + 10_000
        // Each round idles 50 ms of looper time. All later waits share the deadline end and extend
        // it in steps of 10 s.
        while (sessionDuration() != 9_000L && System.currentTimeMillis() < end) {
            Thread.sleep(20); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertEquals(9_000L, sessionDuration())
        // The page's bars move: a spectrum push with a level above zero arrives while it plays.
        val bars = Regex("__onLocalMusicSpectrum\\(\\[[^]]*0\\.[1-9]")
        while (RecordingWebView.scripts.none { bars.containsMatchIn(it) } && System.currentTimeMillis() < end + 10_000) {
            Thread.sleep(20); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertTrue(RecordingWebView.scripts.any { bars.containsMatchIn(it) })
        RecordingWebView.scripts.clear()
        // Seeking to 4000 ms must push progress 4000 of 9000 after a single looper idle.
        music.seekToAction(4_000)
        ShadowLooper.idleMainLooper()
        assertTrue(RecordingWebView.scripts.any { it.contains("__onLocalMusicProgress(4000,9000,") })
        // Waits until the player reports playing again, so the toggle below starts from playing
        // and has to pause.
        while (!music.isMusicPlayingNow() && System.currentTimeMillis() < end + 20_000) {
            Thread.sleep(20); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        music.togglePlayPauseAction()
        ShadowLooper.idleMainLooper()
        assertFalse(music.isMusicPlayingNow())

        // The first toggle on each track must return true.
        assertTrue(music.toggleFavoriteAction(first.getString("id")))
        assertTrue(music.toggleFavoriteAction(tracks.getJSONObject(1).getString("id")))
        RecordingWebView.scripts.clear()
        music.loadLibraryAsync(false)
        val reloaded = awaitLibrary().getJSONArray("tracks")
        // After a reload both tracks must still be marked fav, so favourites outlast a library
        // load.
        assertTrue(reloaded.getJSONObject(0).getBoolean("fav") && reloaded.getJSONObject(1).getBoolean("fav"))
    }

    @Test
    fun aVoiceRequestOnAFreshStartPlaysTheNamedSong() {
        LocalMusicPlayerManager.allTracks.clear() // no library scanned yet, as on a fresh start
        // Reset so the title check cannot pass on metadata left by an earlier test.
        RecordingMediaSession.lastMetadata = null
        setUpMediaStore(granted = true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognition = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Recognizer" } }
        // A ResolveInfo for the RecognitionService interface makes a speech recognizer resolvable
        // through the shadow package manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognition)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val webView = controller.get().findViewById<CarWebView>(R.id.webView)!!
            controller.get().findViewById<Button>(R.id.btnVoiceSearch)!!.performClick()
            val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("müzik çal Boğaz Rüzgarı")) }
            // Delivers the results to the recognizer the button created, as if the speech had been
            // heard.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
            val end = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, idling the looper, until the music page is the last data load.
            while (shadowOf(webView).lastLoadDataWithBaseURL.historyUrl != "senseys://music" && System.currentTimeMillis() < end) {
                Thread.sleep(20); ShadowLooper.idleMainLooper()
            }
            assertEquals("senseys://music", shadowOf(webView).lastLoadDataWithBaseURL.historyUrl)
            assertEquals(TwoTrackMediaStore.titles[1], sessionTitle())
            LocalMusicPlayerManager.MusicBridge(app, webView) {}.stopMusicAction()
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun coverArtOfATrackWithoutArtIsTheDefaultCanvas() = onMusicPage { _, webView ->
        val request = object : WebResourceRequest {
            // The art address wraps the encoded content URI of track 1, and the media store gives
            // that track no album art.
            override fun getUrl(): Uri = Uri.parse(LocalMusicPlayerManager.ART_URL_PREFIX + Uri.encode("content://media/external/audio/media/1"))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        // The WebView client has to answer the art request itself; !! fails the test if it returns
        // null.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
        val expected = LocalMusicPlayerManager.getCoverArtOrDefaultBytes(app, "")!!
        assertArrayEquals(expected, response.data.readBytes())
        // Guards against both sides being empty, which would make the array comparison pass.
        assertTrue(expected.isNotEmpty())
    }

    @Test
    fun withoutTheAudioPermissionThePermissionScreenStarts() = onMusicPage(granted = false) { music, _ ->
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        music.requestPermission()
        ShadowLooper.idleMainLooper()
        var started = shadowOf(app).nextStartedActivity
        // Skips other started activities in the queue until the permission activity appears or the
        // queue runs out; null fails the assert.
        while (started != null && started.component?.className != MusicPermissionActivity::class.java.name) started = shadowOf(app).nextStartedActivity
        assertEquals(MusicPermissionActivity::class.java.name, started?.component?.className)
    }
}
