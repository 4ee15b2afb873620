/*
 * A singleton that lets a WebView page drive local music playback and library actions through a
 * JavaScript bridge object, and turns folder and track records into JSON for that page. Bridge
 * methods mostly hand their arguments straight to manager functions, adjusting some on the way: a
 * blank track ID becomes null, and shuffle becomes null unless it is asked for. The main-looper
 * handler is the one piece of state the bridge and the manager share.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

object LocalMusicPlayerManager {

    /**
     * Bridge calls arrive on the WebView's JavaScript thread, not the UI thread, so UI work is
     * posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // JavaScript interface that forwards page calls to the manager's playback, library and visualizer actions.
    class MusicBridge(
        private val context: Context,
        private val webView: WebView,
        private val onOpenInAppKeyboard: () -> Unit
    ) {
        @JavascriptInterface
        fun loadLibraryAsync(forceRescan: Boolean) {
            // The application context is used here so the scan and its callback do not hold on to
            // the bridge's own context.
            val appCtx = context.applicationContext
            attachWebView(appCtx, webView)
            // The WebView is attached before scanning starts, and the callback pushes the whole
            // library once the scan finishes.
            scanLibraryAsync(appCtx, forceRescan) {
                pushFullLibraryToWebView(appCtx)
            }
        }

        @JavascriptInterface
        fun requestPermission() {
            requestAudioPermission(context)
        }

        @JavascriptInterface
        fun pickFolder() {
            openSystemFolderPicker(context)
        }

        @JavascriptInterface
        fun removeCustomFolder(safUriStr: String) {
            removeCustomSafFolder(context, safUriStr)
        }

        @JavascriptInterface
        fun playAllTracks(startTrackId: String, shuffle: Boolean, applyShuffle: Boolean) {
            // A blank start ID means no chosen start track. Shuffle is sent only when applyShuffle
            // is true, so (shuffle=true, applyShuffle=false) passes null and leaves the current
            // mode as it is.
            playAll(context, startTrackId.ifBlank { null }, if (applyShuffle) shuffle else null)
        }

        @JavascriptInterface
        fun playFolderTracks(folderId: String, startTrackId: String, shuffle: Boolean, applyShuffle: Boolean) {
            playFolder(context, folderId, startTrackId.ifBlank { null }, if (applyShuffle) shuffle else null)
        }

        @JavascriptInterface
        fun playFavoriteTracks(startTrackId: String) {
            playFavorites(context, startTrackId.ifBlank { null })
        }

        @JavascriptInterface
        fun togglePlayPauseAction() {
            togglePlayPause(context)
        }

        @JavascriptInterface
        fun nextAction() {
            nextTrack(context)
        }

        @JavascriptInterface
        fun prevAction() {
            prevTrack(context)
        }

        @JavascriptInterface
        fun seekToAction(posMs: Long) {
            seekToMs(context, posMs)
        }

        @JavascriptInterface
        fun toggleShuffleAction(): Boolean {
            return toggleShuffle(context)
        }

        @JavascriptInterface
        fun cycleRepeatAction(): String {
            return cycleRepeatMode(context)
        }

        @JavascriptInterface
        fun toggleFavoriteAction(trackId: String): Boolean {
            return toggleFavoriteTrack(context, trackId)
        }

        @JavascriptInterface
        fun openKeyboard() {
            // The keyboard callback touches UI, so it is posted to the main thread instead of
            // running on the bridge thread.
            mainHandler.post { onOpenInAppKeyboard.invoke() }
        }

        @JavascriptInterface
        fun stopMusicAction() {
            stop(context)
        }

        @JavascriptInterface
        fun isMusicPlayingNow(): Boolean {
            return isCurrentlyPlaying()
        }

        @JavascriptInterface
        fun isVisualizerEnabledAction(): Boolean {
            return isVisualizerEnabled(context)
        }

        @JavascriptInterface
        fun setVisualizerEnabledAction(enabled: Boolean): Boolean {
            return setVisualizerEnabled(context, enabled)
        }

        @JavascriptInterface
        fun toggleVisualizerAction(): Boolean {
            // This reads the current setting and writes its negation, then returns whatever
            // setVisualizerEnabled reports.
            return setVisualizerEnabled(context, !isVisualizerEnabled(context))
        }
    }

    data class MusicFolder(
        val id: String,
        val name: String,
        val pathDisplay: String,
        val trackCount: Int,
        val isCustomSaf: Boolean,
        val safTreeUri: String = ""
    ) {
        /**
         * The keys are the short names the page reads. pathDisplay goes out as "path", and
         * safTreeUri is an empty string for folders that are not custom.
         */
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("id", id)
                put("name", name)
                put("path", pathDisplay)
                put("count", trackCount)
                put("isCustom", isCustomSaf)
                put("safUri", safTreeUri)
            }
        }
    }

    /**
     * The var fields can be rewritten in place after a track is created. needsId3Check starts
     * false unless the creator sets it.
     */
    data class MusicTrack(
        val id: String,
        val uriString: String,
        var title: String,
        var artist: String,
        var album: String,
        var albumArtUri: String,
        var durationMs: Long,
        val folderId: String,
        val folderName: String,
        val folderPath: String,
        val isCustomSaf: Boolean = false,
        val displayName: String = "",
        var needsId3Check: Boolean = false
    ) {
        /**
         * Favorite status is not stored on the track, so the caller passes it in. uriString,
         * albumArtUri, isCustomSaf, displayName and needsId3Check are not written out.
         */
        fun toJson(isFav: Boolean): JSONObject {
            return JSONObject().apply {
                put("id", id)
                put("title", title)
                put("artist", artist)
                put("album", album)
                // The art link is a fixed URL with the track ID encoded as its id query value, so
                // IDs with slashes or spaces stay one parameter. albumArtUri is not exposed.
                put("art", "https://browser.auto.example/music-art?id=${Uri.encode(id)}")
                put("durMs", durationMs)
                put("folderId", folderId)
                put("folderName", folderName)
                put("folderPath", folderPath)
                put("fav", isFav)
            }
        }
    }
}
