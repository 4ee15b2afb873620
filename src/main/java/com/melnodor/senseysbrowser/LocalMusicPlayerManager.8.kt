/*
 * Singleton that keeps the local music library, the queue and the current playback state, and
 * mirrors that state to a weakly held WebView, the system media session and a playback service.
 * Voice queries are matched against folder names first, then scored against track titles and
 * artists; a match starts playback through playFolder or playAll. State snapshots are built as
 * JSON from the volatile fields plus the player's position and duration, falling back to the
 * track's stored duration when the player reports none. Library JSON is built on the single scan
 * thread and injected on the main thread, while state JSON is built and injected on the main
 * thread; exceptions from page calls are swallowed.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.media3.exoplayer.ExoPlayer
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object LocalMusicPlayerManager {

    /**
     * WebView calls must run on the main thread, so every page injection below is posted through
     * this handler or runs on it already.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single worker thread, so library JSON builds run one at a time in submission order.
     */
    private val scanExecutor = Executors.newSingleThreadExecutor()

    @Volatile

    private var exoPlayer: ExoPlayer? = null

    /**
     * A copy-on-write list, so voice matching and JSON building iterate a snapshot even if the
     * list is replaced on another thread.
     */
    internal val allTracks = CopyOnWriteArrayList<MusicTrack>()

    private val folderList = CopyOnWriteArrayList<MusicFolder>()

    internal val activeQueue = CopyOnWriteArrayList<MusicTrack>()

    @Volatile

    internal var currentTrack: MusicTrack? = null
    @Volatile

    internal var isMusicActiveSession = false
    @Volatile

    internal var isPlayingState = false
    @Volatile

    private var activeScope = "ALL"
    @Volatile
    private var cachedActiveArtBitmap: android.graphics.Bitmap? = null
    @Volatile
    private var cachedActiveArtTrackId: String = ""
    @Volatile
    private var cachedActiveArtIsCustom: Boolean = false

    @Volatile
    private var attachedWebViewRef: WeakReference<WebView>? = null

    /**
     * Sesli komut sorgusunu önce klasör adlarıyla, sonra parça ve sanatçı adlarıyla eşleştirip çalar.
     */
    fun findAndPlayByVoiceQuery(context: Context, normalizedQuery: String): MusicTrack? {
        val filler = Regex("\\b(muzik|müzik|sarki|şarkı|parca|parça|cal|çal|oynat|baslat|başlat|ac|aç)\\b")
        // Filler words are removed as whole words and spaces are collapsed, so "cal rock" becomes
        // "rock".
        val clean = normalizedQuery.replace(filler, " ").replace(Regex("\\s+"), " ").trim()
        // A query shorter than 2 characters or an empty library returns null without touching
        // playback.
        if (clean.length < 2 || allTracks.isEmpty()) return null

        // 1. Önce klasör (playlist) havuzunda eşleşme ara
        for (folder in folderList) {
            val normFolder = TurkeyLocationsData.normalizeSearchKey(folder.name)
            // An empty name is skipped because it is contained in every string; otherwise a folder
            // matches if equal to or inside the query. The first folder in list order wins.
            if (normFolder.isNotEmpty() && (normFolder == clean || clean.contains(normFolder))) {
                playFolder(context, folder.id)
                // Returns null when playFolder leaves the queue empty.
                return activeQueue.firstOrNull()
            }
        }

        // 2. Bulunamadıysa şarkı ismi veya sanatçı ismi ile puanlanan contains filtresi
        var bestMatch: MusicTrack? = null
        var bestScore = 0

        for (tr in allTracks) {
            val normTitle = TurkeyLocationsData.normalizeSearchKey(tr.title)
            val normArtist = TurkeyLocationsData.normalizeSearchKey(tr.artist)
            val composite = "$normArtist $normTitle"

            var score = 0
            // Each track gets only its highest tier. Because the comparison below is strict, the
            // earlier track keeps ties.
            when {
                normTitle == clean || normArtist == clean -> score = 1000
                normTitle.contains(clean) -> score = 850
                normArtist.contains(clean) -> score = 800
                // Catches queries that span artist and title: artist "a b", title "c d", query "b
                // c" matches only "a b c d", giving 720.
                composite.contains(clean) -> score = 720
            }

            if (score > bestScore) {
                bestScore = score
                bestMatch = tr
            }
        }

        if (bestMatch != null && bestScore >= 700) {
            val track = bestMatch!!
            playAll(context, track.id)
            return track
        }
        return null
    }


    /**
     * Android Auto medya oturumunu ve oynatma servisini şu anki çalar durumu ve kapak resmiyle senkronize eder.
     */
    internal fun syncSystemMediaAndService(appCtx: Context) {
        val tr = currentTrack ?: return
        val ep = exoPlayer
        // A negative position is clamped to 0, and any exception from the player also yields 0.
        val posMs: Long = try {
            ep?.currentPosition?.coerceAtLeast(0L) ?: 0L
        } catch (e: Exception) { 0L }
        val durMs: Long = try {
            // The sentinel is Media3's C.TIME_UNSET; in that case, or when the value is
            // non-positive, the track's stored duration is used, e.g. 185000, while -1 becomes 0.
            val pDur = ep?.duration ?: -9223372036854775807L
            if (pDur == -9223372036854775807L || pDur <= 0L) tr.durationMs.coerceAtLeast(0L) else pDur
        } catch (e: Exception) { tr.durationMs.coerceAtLeast(0L) }

        // Önbellekteki kapak yalnızca bu parçaya aitse ve geri dönüştürülmemişse kullanılır
        val hasResolvedTrackArt = cachedActiveArtTrackId == tr.id && cachedActiveArtBitmap?.isRecycled == false

        val resolvedBitmap = if (hasResolvedTrackArt) {
            cachedActiveArtBitmap
        } else {
            AndroidAutoManager.getDefaultMediaArtBitmap(appCtx)
        }

        // Pending, default and custom art each get their own key for the same track id, so the key
        // changes when resolved art arrives.
        val artKey = if (hasResolvedTrackArt) {
            if (cachedActiveArtIsCustom) "track_custom_${tr.id}" else "track_default_${tr.id}"
        } else {
            "track_pending_default_${tr.id}"
        }

        val cleanTitle = stripAudioExtensionIfPresent(tr.title).ifBlank { "Bilinmeyen Şarkı" }
        val trimmedArtist = tr.artist.trim()
        // The tag is kept only if it is valid and not a generic folder name; otherwise a name is
        // derived from the folder and album.
        val cleanArtist = if (isValidArtistTag(trimmedArtist) && !isGenericFolderName(trimmedArtist)) {
            trimmedArtist
        } else {
            sanitizeFallbackArtist(tr.folderName, tr.album)
        }
        val trimmedAlbum = tr.album.trim()
        val cleanAlbum = if (trimmedAlbum.isNotBlank() && !isGenericFolderName(trimmedAlbum)) trimmedAlbum else "Sensey's Auto"

        // The media session is updated before the foreground service, and both get the same title,
        // artist and art key.
        AndroidAutoManager.updateMediaSessionMetadata(
            appCtx,
            cleanTitle,
            cleanArtist,
            cleanAlbum,
            isPlayingState,
            resolvedBitmap,
            artKey,
            durMs,
            posMs
        )

        // Ön plan bildirim şeridindeki kapağı ve oynat/dur ikonlarını dinamik senkronlayalım.
        RadioPlaybackService.startOrUpdate(appCtx, cleanTitle, cleanArtist, isPlayingState, artKey)
    }

    fun buildPlaybackStateJson(context: Context): JSONObject {
        val ob = JSONObject()
        val ep = exoPlayer
        val tr = currentTrack
        // Fields are read one by one with no lock, so a snapshot can mix values from before and
        // after a concurrent change.
        val favIds = getFavoriteIds(context)

        ob.put("isActive", isMusicActiveSession)
        ob.put("isPlaying", isPlayingState)
        ob.put("activeScope", activeScope)
        ob.put("scopeLabel", getActiveScopeDisplayLabel(context))
        ob.put("shuffle", isShuffleEnabled(context))
        ob.put("repeat", getRepeatMode(context))
        ob.put("visualizerEnabled", isVisualizerEnabled(context))
        ob.put("posMs", try { ep?.currentPosition?.coerceAtLeast(0L) ?: 0L } catch (e: Exception) { 0L })
        // Same fallback as the media sync, except the stored duration is not clamped here.
        ob.put("durMs", try { val pDur = ep?.duration ?: -9223372036854775807L; if (pDur == -9223372036854775807L || pDur <= 0L) tr?.durationMs ?: 0L else pDur } catch (e: Exception) { tr?.durationMs ?: 0L })

        if (tr != null) {
            val curObj = tr.toJson(favIds.contains(tr.id))
            ob.put("currentTrack", curObj)
        } else {
            // JSONObject.NULL is written so the key is present as null rather than missing.
            ob.put("currentTrack", JSONObject.NULL)
        }
        return ob
    }

    private fun buildFullLibraryJson(context: Context, autoSelectFolderId: String? = null): String {
        val favIds = getFavoriteIds(context)
        val tracksArr = JSONArray()
        for (t in allTracks) {
            tracksArr.put(t.toJson(favIds.contains(t.id)))
        }
        val foldersArr = JSONArray()
        for (f in folderList) {
            foldersArr.put(f.toJson())
        }

        val rootJson = JSONObject()
        rootJson.put("hasPermission", hasAudioPermission(context))
        rootJson.put("tracks", tracksArr)
        rootJson.put("folders", foldersArr)
        rootJson.put("state", buildPlaybackStateJson(context))
        // The key is included only when a non-blank folder id is given.
        if (!autoSelectFolderId.isNullOrBlank()) {
            rootJson.put("autoSelectFolderId", autoSelectFolderId)
        }
        return rootJson.toString()
    }

    private fun pushFullLibraryToWebView(context: Context, autoSelectFolderId: String? = null) {
        // The WebView is resolved on the caller's thread before the work is queued, so a cleared
        // reference skips the build entirely.
        val wv = attachedWebViewRef?.get() ?: return
        scanExecutor.execute {
            val jsonPayload = buildFullLibraryJson(context, autoSelectFolderId)
            // Quoting turns the payload into a JavaScript string literal, so the page receives
            // text that it must parse itself.
            val quoted = JSONObject.quote(jsonPayload)
            mainHandler.post {
                try {
                    // The callback runs only if the page has defined it.
                    wv.evaluateJavascript("""
                        if(typeof window.__onLocalMusicLibraryLoaded==='function'){window.__onLocalMusicLibraryLoaded($quoted);}
                    """.trimIndent(), null)
                } catch (e: Exception) {}
            }
        }
    }

    internal fun pushPlaybackStateToWebView(context: Context) {
        val wv = attachedWebViewRef?.get() ?: return
        mainHandler.post {
            try {
                // Unlike the library push, this build runs on the main thread.
                val jsonPayload = buildPlaybackStateJson(context).toString()
                val quoted = JSONObject.quote(jsonPayload)
                wv.evaluateJavascript("""
                    if(typeof window.__onLocalMusicStateUpdated==='function'){window.__onLocalMusicStateUpdated($quoted);}
                """.trimIndent(), null)
            } catch (e: Exception) {}
        }
    }

    private fun pushProgressToWebView() {
        val wv = attachedWebViewRef?.get() ?: return
        val ep = exoPlayer ?: return
        // Player reads here have no exception guard, and evaluateJavascript is called without
        // posting, so this must already run on the main thread.
        val posMs = ep.currentPosition.coerceAtLeast(0L)
        val pDur = ep.duration
        val durMs = if (pDur == -9223372036854775807L || pDur <= 0L) currentTrack?.durationMs ?: 0L else pDur
        val playing = isPlayingState

        try {
            wv.evaluateJavascript("if(typeof window.__onLocalMusicProgress==='function'){window.__onLocalMusicProgress($posMs,$durMs,$playing);}", null)
        } catch (e: Exception) {}
    }

    private data class CachedId3Meta(
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long
    )
}
