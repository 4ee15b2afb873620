package com.melnodor.senseysbrowser

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

object LocalMusicPlayerManager {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var hasScannedOnce = false

    // ─── Private States ─────────────────────────────────────────────────
    private val scanExecutor = Executors.newSingleThreadExecutor()
    private val allTracks = CopyOnWriteArrayList<MusicTrack>()
    private val folderList = CopyOnWriteArrayList<MusicFolder>()
    /** URI → süre (ms) önbelleği. */
    private val safDurationCache = ConcurrentHashMap<String, Long>()
    /** URI → ID3 meta (başlık, sanatçı, albüm, süre) önbelleği. */
    private val id3MetaCache = ConcurrentHashMap<String, CachedId3Meta>()
    /** Kapak önbelleği; zorunlu yeniden taramada boşaltılır. */
    private val coverArtCache = CoverArtCache()
    @Volatile private var activeScope: String = "ALL"

    private val shuffleHistory = mutableListOf<String>()

    // ─── Settings Management ─────────────────────────────────────────────
    fun toggleShuffle(context: Context): Boolean {
        val active = !isShuffleEnabled(context)
        context.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("music_shuffle_enabled", active).apply()
        shuffleHistory.clear()
        pushPlaybackStateToWebView(context)
        return active
    }

    fun getRepeatMode(context: Context): String {
        val prefs = context.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
        return when (prefs.getString("music_repeat_mode", "ALL")) {
            "OFF" -> "OFF"; "ONE" -> "ONE"; else -> "ALL"
        }
    }

    fun cycleRepeatMode(context: Context): String {
        val next = when (getRepeatMode(context)) {
            "ALL" -> "ONE"
            "ONE" -> "OFF"
            else -> "ALL"
        }
        context.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
            .edit().putString("music_repeat_mode", next).apply()
        mainHandler.post {
            applyPlayerRepeatMode(context)
            pushPlaybackStateToWebView(context)
        }
        return next
    }

    fun getFavoriteIds(context: Context): Set<String> {
        val prefs = context.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("fav_track_ids", "") ?: ""
        return raw.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
    }

    fun toggleFavoriteTrack(context: Context, trackId: String): Boolean {
        val set = getFavoriteIds(context).toMutableSet()
        val isFav: Boolean
        if (set.contains(trackId)) {
            set.remove(trackId)
            isFav = false
        } else {
            set.add(trackId)
            isFav = true
        }
        context.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
            .edit().putString("fav_track_ids", set.joinToString("|")).apply()
        // If currently viewing favorite scope, rebuild queue on the fly
        if (activeScope == "FAVS") {
            rebuildActiveQueueForScope(context, "FAVS")
        }
        pushPlaybackStateToWebView(context)
        return isFav
    }

    private fun getSavedCustomSafUris(context: Context): MutableList<String> {
        val prefs = context.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("custom_saf_tree_uris", "") ?: ""
        return raw.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.distinct().toMutableList()
    }

    fun addCustomSafFolder(context: Context, treeUri: Uri) {
        val appCtx = context.applicationContext
        val uriStr = treeUri.toString()
        val uris = getSavedCustomSafUris(appCtx)
        if (!uris.contains(uriStr)) {
            uris.add(0, uriStr)
            appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("custom_saf_tree_uris", uris.joinToString("\n"))
                .apply()
        }
        val targetFolderId = "" + uriStr
        // hasScannedOnce kısayolunu atlamak için her manuel eklemede zorla yeniden tara.
        scanLibraryAsync(appCtx, forceRescan = true) {
            mainHandler.post {
                playFolder(appCtx, targetFolderId, null, null)
                pushFullLibraryToWebView(appCtx, autoSelectFolderId = targetFolderId)
            }
        }
    }

    fun removeCustomSafFolder(context: Context, safUriStr: String) {
        val appCtx = context.applicationContext
        val uris = getSavedCustomSafUris(appCtx)
        if (uris.remove(safUriStr)) {
            appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("custom_saf_tree_uris", uris.joinToString("\n"))
                .apply()
        }
        if (activeScope == "FOLDER:SAF:$safUriStr") activeScope = "ALL"
        scanLibraryAsync(appCtx, forceRescan = true) {
            pushFullLibraryToWebView(appCtx)
        }
    }

    // ─── Library Scan ────────────────────────────────────────────────────
    fun scanLibraryAsync(context: Context, forceRescan: Boolean = false, onComplete: (() -> Unit)? = null) {
        val appCtx = context.applicationContext
        if (!forceRescan && hasScannedOnce && allTracks.isNotEmpty()) {
            onComplete?.invoke()
            return
        }
        scanExecutor.execute {
            if (forceRescan) {
                id3MetaCache.clear()
                coverArtCache.evictAll()
            }
            loadPersistedDurationCache(appCtx)
            loadPersistedId3MetaCache(appCtx)
            val scannedTracks = ArrayList<MusicTrack>()
            val foldersMap = LinkedHashMap<String, MutableList<MusicTrack>>()
            val customSafMeta = LinkedHashMap<String, Pair<String, String>>()
            // Normalize başlık → (süre, kapak URI); SAF parçalarının eksik bilgisini MediaStore'dan tamamlamak için.
            val mediaMetaByTitleNorm = HashMap<String, Pair<Long, String>>()
            val mediaTracks: List<MusicTrack> = if (hasAudioPermission(appCtx)) {
                try {
                    queryMediaStoreAudio(appCtx)
                } catch (e: Exception) {
                    emptyList()
                }
            } else {
                emptyList()
            }
            for (mt in mediaTracks) {
                if (mt.durationMs > 0L) {
                    mediaMetaByTitleNorm[mt.title.lowercase(Locale.ROOT).trim()] = mt.durationMs to mt.albumArtUri
                }
            }
            val unresolvedSafTracks = ArrayList<MusicTrack>()
            for (safUriStr in getSavedCustomSafUris(appCtx)) {
                try {
                    val treeUri = Uri.parse(safUriStr)
                    val folderName = resolveSafTreeDisplayName(treeUri)
                    val folderId = "" + safUriStr
                    val safTracks = scanSingleSafTree(appCtx, treeUri, folderId, folderName, mediaMetaByTitleNorm)
                    if (safTracks.isNotEmpty()) {
                        customSafMeta[folderId] = folderName to safUriStr
                        foldersMap.getOrPut(folderId) { ArrayList() }.addAll(safTracks)
                        scannedTracks.addAll(safTracks)
                        for (st in safTracks) {
                            if (st.needsId3Check || st.durationMs <= 0L) {
                                unresolvedSafTracks.add(st)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            for (t in mediaTracks) {
                foldersMap.getOrPut(t.folderId) { ArrayList() }.add(t)
                scannedTracks.add(t)
                if (t.needsId3Check || t.durationMs <= 0L) {
                    unresolvedSafTracks.add(t)
                }
            }
            val trCollator = Collator.getInstance(Locale.forLanguageTag(""))
            scannedTracks.sortWith { a, b -> trCollator.compare(a.title, b.title) }
            val builtFolders = ArrayList<MusicFolder>()
            for ((fId, list) in foldersMap) {
                if (list.isNotEmpty()) {
                    val safInfo = customSafMeta[fId]
                    if (safInfo != null) {
                        builtFolders.add(
                            MusicFolder(fId, safInfo.first, "Özel Seçilen Klasör", list.size, true, safInfo.second)
                        )
                        continue
                    }
                    val sample = list.first()
                    builtFolders.add(MusicFolder(fId, sample.folderName, sample.folderPath, list.size, false))
                }
            }
            // Özel SAF klasörleri önce, sonra ada göre.
            builtFolders.sortWith { a, b ->
                if (a.isCustomSaf != b.isCustomSaf) {
                    if (a.isCustomSaf) -1 else 1
                } else {
                    trCollator.compare(a.name, b.name)
                }
            }
            allTracks.clear()
            allTracks.addAll(scannedTracks)
            folderList.clear()
            folderList.addAll(builtFolders)
            hasScannedOnce = true
            restoreLastSessionIfIdle(appCtx)
            rebuildActiveQueueForScope(appCtx, activeScope)
            mainHandler.post { onComplete?.invoke() }
            if (unresolvedSafTracks.isNotEmpty()) {
                resolveMissingSafMetaInBackground(appCtx, unresolvedSafTracks)
            }
        }
    }

    // ─── Persisted Caches ────────────────────────────────────────────────
    private fun loadPersistedDurationCache(appCtx: Context) {
        if (safDurationCache.isNotEmpty()) return
        try {
            val raw = appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
                .getString("saf_duration_cache_v1", null) ?: return
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optLong(k, 0L)
                if (v > 0L) {
                    safDurationCache[k] = v
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun savePersistedDurationCache(appCtx: Context) {
        try {
            val obj = JSONObject()
            for ((k, v) in safDurationCache) {
                if (v > 0L) {
                    obj.put(k, v)
                }
            }
            appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
                .edit().putString("saf_duration_cache_v1", obj.toString()).apply()
        } catch (e: Exception) {
        }
    }

    private fun loadPersistedId3MetaCache(appCtx: Context) {
        if (id3MetaCache.isNotEmpty()) return
        try {
            val raw = appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
                .getString("saf_id3_meta_cache_v3", null) ?: return
            val root = JSONObject(raw)
            val keys = root.keys()
            while (keys.hasNext()) {
                val uri = keys.next()
                val obj = root.optJSONObject(uri) ?: continue
                val title = obj.optString("title", "")
                val artist = obj.optString("artist", "")
                val album = obj.optString("album", "")
                val dur = obj.optLong("", 0L)
                if (!title.isBlank()) {
                    id3MetaCache[uri] = CachedId3Meta(title, artist, album, dur)
                    if (dur > 0L) {
                        safDurationCache[uri] = dur
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun savePersistedId3MetaCache(appCtx: Context) {
        try {
            val root = JSONObject()
            for ((uri, meta) in id3MetaCache) {
                val obj = JSONObject().apply {
                    put("title", meta.title)
                    put("artist", meta.artist)
                    put("album", meta.album)
                    put("", meta.durationMs)
                }
                root.put(uri, obj)
            }
            appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
                .edit().putString("saf_id3_meta_cache_v3", root.toString()).apply()
        } catch (e: Exception) {
        }
    }

}
