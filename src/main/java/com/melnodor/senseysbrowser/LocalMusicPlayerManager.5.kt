/*
 * Builds and maintains the device music library from MediaStore, resolves missing tags, durations
 * and artwork, and reports results to an attached WebView through JavaScript calls.
 * queryMediaStoreAudio turns MediaStore rows into MusicTrack objects, preferring tags already held
 * in id3MetaCache over MediaStore values and flagging doubtful tracks with needsId3Check. Flagged
 * tracks can then be resolved one at a time on a single background executor, which patches
 * currentTrack, saves the caches, re-sorts allTracks by title and rebuilds the queue for
 * activeScope. Media session and WebView updates are posted through mainHandler so they run on the
 * main thread, and they are skipped when the track they belong to is no longer current.
 */
package com.melnodor.senseysbrowser

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

object LocalMusicPlayerManager {
    // ────────────────────── Global Override Metadata ──────────────────────
    internal val id3MetaCache = ConcurrentHashMap<String, CachedId3Meta>()

    // Single-thread executor for background metadata resolution
    private val durationExecutor = Executors.newSingleThreadExecutor()

    @Volatile
    private var attachedWebViewRef: WeakReference<WebView>? = null

    internal val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    internal var currentTrack: MusicTrack? = null

    // Cached decoded album-art bitmap for MediaSession
    @Volatile private var cachedActiveArtTrackId: String = ""
    @Volatile private var cachedActiveArtBitmap: Bitmap? = null
    @Volatile private var cachedActiveArtIsCustom: Boolean = false

    // Full device library after MediaStore query + duration resolution.
    internal val allTracks = CopyOnWriteArrayList<MusicTrack>()

    // Scope the active queue is rebuilt for.
    @Volatile private var activeScope: String = "ALL"

    // Resolves the display track's tags and artwork, then refreshes the media session and
    // the WebView if it is still the current track.
    internal fun resolveActiveTrackMetaAndArtworkImmediately(track: MusicTrack, appCtx: Context) {
        var metaUpdated = false

        // Read embedded tags only when the display track truly needs it.
        val needsMeta =
            track.needsId3Check ||
                    track.artist.isBlank() ||
                    track.artist.equals(track.folderName, true) ||
                    isGenericFolderName(track.artist)

        // Tags are read when flagged, or when the artist looks like a placeholder, for example
        // artist "Music" in a folder named "music", which matches because the comparison ignores
        // case.
        if (needsMeta) {
            // No retriever is passed here, unlike the batch path, which reuses one for every
            // track.
            metaUpdated = extractAndApplyId3ForTrack(appCtx, track, null)
        }

        // Sync metadata to the master registry global
        if (metaUpdated) {
            for (item in allTracks) {
                // The identity check skips the track object itself; other objects in the library
                // with the same id get the freshly read fields copied in.
                if (item.id == track.id && item !== track) {
                    item.title = track.title
                    item.artist = track.artist
                    item.album = track.album
                    item.durationMs = track.durationMs
                    item.needsId3Check = false
                }
            }
            savePersistedId3MetaCache(appCtx)
            // The duration cache is saved only when a positive duration is known.
            if (track.durationMs > 0) savePersistedDurationCache(appCtx)

            // A one-entry batch in the same shape the background resolver pushes: track id mapped
            // to durMs, title, artist and album.
            val singleBatch = JSONObject()
            val trackObj = JSONObject()
            trackObj.put("durMs", track.durationMs)
            trackObj.put("title", track.title)
            trackObj.put("artist", track.artist)
            trackObj.put("album", track.album)
            singleBatch.put(track.id, trackObj)
            pushResolvedDurationsToWebView(singleBatch.toString())
        }

        // Resolve custom or default artwork bitmaps
        val embBytes = getCoverArtBytes(appCtx, track.id)
        val customBmp =
            if (embBytes != null && embBytes.isNotEmpty()) {
                decodeMediaSessionBitmapFromBytes(embBytes)
            } else {
                null
            }

        // When there is no usable embedded art, the default media bitmap is used instead, so
        // finalBmp is never taken from customBmp alone.
        val finalBmp = customBmp ?: AndroidAutoManager.getDefaultMediaArtBitmap(appCtx)

        // The session update runs on the main thread, and the result is dropped if playback moved
        // to another track while tags and art were being read.
        mainHandler.post {
            // Double check that this metadata cycle is still relevant to the active track
            if (currentTrack?.id == track.id) {
                cachedActiveArtTrackId = track.id
                // True only when embedded art was decoded, not when the default bitmap stands in.
                cachedActiveArtIsCustom = customBmp != null
                cachedActiveArtBitmap = finalBmp
                syncSystemMediaAndService(appCtx)
                pushPlaybackStateToWebView(appCtx)
            }
        }
    }

    // Resolves tags and durations of the given tracks in the background, pushing results
    // to the WebView in batches of 10, then re-sorts the library by title.
    private fun resolveMissingSafMetaInBackground(appCtx: Context, tracksToResolve: List<MusicTrack>) {
        durationExecutor.execute {
            val updatedBatch = JSONObject()
            var countSincePush = 0
            var activeTrackTouched = false

            // One retriever is shared across the whole loop and released in the finally block even
            // if extraction throws.
            val retriever = MediaMetadataRetriever()
            try {
                for (tr in tracksToResolve) {
                    val extracted = extractAndApplyId3ForTrack(appCtx, tr, retriever)
                    // A track is reported when extraction changed it or when its URI already has a
                    // cached entry.
                    if (extracted || id3MetaCache.containsKey(tr.uriString)) {
                        val cur = currentTrack
                        // Copies results into the live currentTrack object; an unknown duration of
                        // zero or less never overwrites an existing one.
                        if (cur != null && cur.id == tr.id) {
                            cur.title = tr.title
                            cur.artist = tr.artist
                            cur.album = tr.album
                            if (tr.durationMs > 0) cur.durationMs = tr.durationMs
                            cur.needsId3Check = false
                            activeTrackTouched = true
                        }

                        val trackObj = JSONObject()
                        trackObj.put("durMs", tr.durationMs)
                        trackObj.put("title", tr.title)
                        trackObj.put("artist", tr.artist)
                        trackObj.put("album", tr.album)
                        updatedBatch.put(tr.id, trackObj)

                        // The batch object is never cleared, so each push carries every entry
                        // gathered so far; after 20 reported tracks the second push holds 20
                        // entries.
                        countSincePush++
                        if (countSincePush >= 10) {
                            countSincePush = 0
                            pushResolvedDurationsToWebView(updatedBatch.toString())
                            // The media session is refreshed only when the current track changed
                            // since the previous push.
                            if (activeTrackTouched) {
                                activeTrackTouched = false
                                mainHandler.post {
                                    syncSystemMediaAndService(appCtx)
                                    pushPlaybackStateToWebView(appCtx)
                                }
                            }
                        }
                    }
                }
            } finally {
                try { retriever.release() } catch (e: Exception) {}
            }

            // The caches are saved, the library re-sorted and a final push sent only if at least
            // one track was reported.
            if (updatedBatch.length() > 0) {
                savePersistedDurationCache(appCtx)
                savePersistedId3MetaCache(appCtx)

                try {
                    // Titles are compared with Turkish-locale collation; any exception in the
                    // re-sort or queue rebuild is ignored.
                    val turkishCollator = Collator.getInstance(Locale.forLanguageTag("tr-TR"))
                    val resorted = ArrayList(allTracks)
                    resorted.sortWith { a, b -> turkishCollator.compare(a.title, b.title) }
                    allTracks.clear()
                    allTracks.addAll(resorted)
                    rebuildActiveQueueForScope(appCtx, activeScope)
                } catch (e: Exception) {}

                // The final push repeats the whole batch, including entries already sent, so
                // tracks after the last multiple of 10 are also delivered.
                pushResolvedDurationsToWebView(updatedBatch.toString())
                mainHandler.post {
                    syncSystemMediaAndService(appCtx)
                    pushPlaybackStateToWebView(appCtx)
                }
            }
        }
    }

    internal fun pushResolvedDurationsToWebView(batchJsonStr: String) {
        val wv = attachedWebViewRef?.get() ?: return
        // quote wraps the JSON text as a JavaScript string literal, so the page handler receives a
        // string it must parse itself.
        val quoted = JSONObject.quote(batchJsonStr)
        mainHandler.post {
            try {
                // The typeof guard keeps the call harmless if the page has not defined the handler
                // yet.
                wv.evaluateJavascript(
                    "if(typeof window.__onTrackDurationsResolved==='function'){window.__onTrackDurationsResolved($quoted);}",
                    null
                )
            } catch (e: Exception) {}
        }
    }

    // ────────────────────── MediaStore Scan ──────────────────────
    @Throws(IOException::class)
    private fun queryMediaStoreAudio(appCtx: Context): List<MusicTrack> {
        val list = ArrayList<MusicTrack>()
        val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = mutableListOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DISPLAY_NAME
        )
        // From Android Q on, RELATIVE_PATH is read, and before that DATA; extractFolderFromPath is
        // told which kind of path it gets.
        val hasRelPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        if (hasRelPath) projection.add(MediaStore.Audio.Media.RELATIVE_PATH) else projection.add(MediaStore.Audio.Media.DATA)

        // Fetch tracks with duration >= 8000 (8 seconds) directly from MediaStore
        val selection = "${MediaStore.Audio.Media.DURATION} >= 8000"

        // Rows come back sorted by title; a null cursor leaves the list empty, and use closes the
        // cursor.
        appCtx.contentResolver.query(audioUri, projection.toTypedArray(), selection, null, "${MediaStore.Audio.Media.TITLE} ASC")?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val displayNameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            // getColumnIndex can return -1; the path then reads as empty.
            val pathCol = if (hasRelPath) c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) else c.getColumnIndex(MediaStore.Audio.Media.DATA)
            val artBase = Uri.parse("content://media/external/audio/albumart")

            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                val displayName = c.getString(displayNameCol) ?: ""
                val mediastoreTitle = c.getString(titleCol)?.trim().orEmpty()
                val mediastoreArtist = c.getString(artistCol)?.trim().orEmpty()
                val mediastoreAlbum = c.getString(albumCol)?.trim().orEmpty()
                val albumId = c.getLong(albumIdCol)
                val durFromMs = c.getLong(durationCol)
                val fullPath = if (pathCol >= 0) c.getString(pathCol) ?: "" else ""

                val relFolder = extractFolderFromPath(fullPath, hasRelPath)
                val folderLab = relFolder.first
                val parentFolder = relFolder.second
                val folderLower = parentFolder.lowercase(Locale.ROOT)

                // Rows whose parent folder name contains any of these words are skipped, matched
                // in lowercase.
                if (folderLower.contains("ringtones") ||
                    folderLower.contains("notifications") ||
                    folderLower.contains("alarms") ||
                    folderLower.contains("whatsapp voice notes")
                ) {
                    continue
                }

                val uriStr = ContentUris.withAppendedId(audioUri, id).toString()
                // An album id of zero or less gives an empty art string instead of an album art
                // URI.
                val artStr = if (albumId > 0L) ContentUris.withAppendedId(artBase, albumId).toString() else ""
                val folderId = "MS:${parentFolder.lowercase(Locale.forLanguageTag("tr-TR"))}"

                // "song.mp3" gives "song"; a name with no dot is kept whole, and ".mp3" would
                // become blank, so the whole display name is used.
                val baseName = displayName.substringBeforeLast('.').ifBlank { displayName }
                val cachedMeta = id3MetaCache[uriStr]
                val finalTitle: String
                val finalArtist: String
                val finalAlbum: String
                val finalDurationMs: Long
                val finalNeedsId3Check: Boolean

                // The cache wins only when it has both a title and an artist; otherwise the tags
                // are rebuilt from MediaStore and the file name.
                if (cachedMeta != null && cachedMeta.title.isNotBlank() && cachedMeta.artist.isNotBlank()) {
                    // Tags already in the ID3 cache
                    finalTitle = cachedMeta.title
                    finalArtist = cachedMeta.artist
                    finalAlbum = cachedMeta.album.ifBlank { mediastoreAlbum }
                    // A cached positive duration wins over the MediaStore duration.
                    finalDurationMs = if (cachedMeta.durationMs > 0L) cachedMeta.durationMs else durFromMs
                    finalNeedsId3Check = false
                } else {
                    val isValidArtist = isValidArtistTag(mediastoreArtist)
                    val fallbackArtist = sanitizeFallbackArtist(folderLab, mediastoreAlbum)
                    val (splitArtist, fallbackTitle) = splitArtistAndTitleFromFileName(baseName, fallbackArtist)

                    val mediastoreTitleCleaned = stripAudioExtensionIfPresent(mediastoreTitle)
                    // The MediaStore title is kept when it differs from the bare file name, or
                    // when the file name yields no title; if it merely repeats the file name, the
                    // title taken from the file name is used, with a fixed placeholder when that
                    // is blank too.
                    finalTitle = if (mediastoreTitleCleaned.isNotBlank() && (!mediastoreTitleCleaned.equals(baseName, true) || fallbackTitle.isBlank())) {
                        mediastoreTitleCleaned
                    } else {
                        fallbackTitle.ifBlank { "Bilinmeyen Şarkı" }
                    }
                    finalArtist = if (isValidArtist) mediastoreArtist else splitArtist
                    finalAlbum = mediastoreAlbum
                    finalDurationMs = durFromMs
                    // A track skips the later tag check only when its artist tag is valid and its
                    // MediaStore title is non-blank and differs from the file's base name.
                    finalNeedsId3Check = !(isValidArtist && mediastoreTitle.isNotBlank() && !mediastoreTitle.equals(baseName, true))
                }

                // Ids get an "ms_" prefix on the MediaStore row id, so row 42 becomes "ms_42".
                val track = MusicTrack(
                    "ms_$id",
                    uriStr,
                    finalTitle,
                    finalArtist,
                    finalAlbum,
                    artStr,
                    finalDurationMs,
                    folderId,
                    folderLab,
                    parentFolder,
                    false,
                    displayName,
                    finalNeedsId3Check
                )
                list.add(track)
            }
        }
        return list
    }
}
