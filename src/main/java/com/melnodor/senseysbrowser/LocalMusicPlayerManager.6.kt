package com.melnodor.senseysbrowser

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object LocalMusicPlayerManager {

    private val AUDIO_EXTENSIONS = setOf("", "", "", "", "", "", "", "", "")

    private val safDurationCache = ConcurrentHashMap<String, Long>()

    private val id3MetaCache = ConcurrentHashMap<String, CachedId3Meta>()

    private val allTracks = CopyOnWriteArrayList<MusicTrack>()
    private val folderList = CopyOnWriteArrayList<MusicFolder>()

    /** Oynatma kuyruğu (isteğe bağlı scope ile filtrelenir). */
    private val activeQueue = CopyOnWriteArrayList<MusicTrack>()

    /** Kuyruğun hali hazırda hangi liste üzerinden tabaka oluşturduğu. "ALL", "FAVS" veya "FOLDER:id" */
    @Volatile
    private var activeScope: String = "ALL"

    @Volatile
    private var currentTrack: MusicTrack? = null

    private fun extractFolderFromPath(rawPath: String, isRelativePath: Boolean): Pair<String, String> {
        if (rawPath.isBlank()) return "Müzikler" to "Dahili Hafıza"
        
        var folderName = "Müzikler"
        var displayPath = ""

        if (isRelativePath) {
            val clean = rawPath.trim(*charArrayOf()).trim(*charArrayOf())
            if (clean.isEmpty()) {
                return "Dahili Hafıza" to "Dahili Hafıza"
            }
            // Last path segment for either separator; the whole path if that is blank
            folderName = clean.substringAfterLast('/').substringAfterLast('\\').ifBlank { clean }
            displayPath = clean
        } else {
            val f = File(rawPath)
            val parent = f.parentFile
            if (parent != null) {
                folderName = parent.name.takeIf { it.isNotBlank() } ?: "Müzikler"
                displayPath = parent.absolutePath.replace("/storage/emulated/0/", "").trim(*charArrayOf())
            }
            displayPath = displayPath.ifBlank { folderName }
        }
        return folderName to displayPath
    }

    private fun resolveSafTreeDisplayName(treeUri: Uri): String {
        return try {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val raw = docId.substringAfter(':', docId).trim(*charArrayOf())
            if (raw.isBlank()) {
                "Ana Hafıza"
            } else {
                raw.substringAfterLast('/', raw).ifBlank { raw }
            }
        } catch (_: Exception) {
            "Seçilen Klasör"
        }
    }

    private fun scanSingleSafTree(
        appCtx: Context,
        treeUri: Uri,
        folderId: String,
        folderName: String,
        mediaMetaByTitleNorm: Map<String, Pair<Long, String>>
    ): List<MusicTrack> {
        val out = ArrayList<MusicTrack>()
        val rootDocId = try { DocumentsContract.getTreeDocumentId(treeUri) } catch (_: Exception) { return out }
        walkSafDirectory(appCtx, treeUri, rootDocId!!, folderId, folderName, mediaMetaByTitleNorm, 0, out)
        return out
    }

    private fun walkSafDirectory(
        appCtx: Context,
        treeUri: Uri,
        parentDocId: String,
        folderId: String,
        folderName: String,
        mediaMetaByTitleNorm: Map<String, Pair<Long, String>>,
        depth: Int,
        out: MutableList<MusicTrack>
    ) {
        if (depth > 3 || out.size >= 1500) return
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val projection = arrayOf("document_id", "_display_name", "mime_type")
        val cursor = try {
            appCtx.contentResolver.query(childrenUri, projection, null, null, null)
        } catch (_: Exception) { null } ?: return
        
        // A failing entry ends the scan of this directory without failing the whole scan
        try {
            cursor.use { c ->
                while (c.moveToNext()) {
                    val docId = c.getString(0) ?: continue
                    val displayName = c.getString(1).orEmpty()
                    val mime = c.getString(2).orEmpty()
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        walkSafDirectory(appCtx, treeUri, docId, folderId, folderName, mediaMetaByTitleNorm, depth + 1, out)
                        continue
                    }
                    val ext = displayName.substringAfterLast('.', "").lowercase(Locale.US)
                    val isAudio = mime.startsWith("audio/") || AUDIO_EXTENSIONS.contains(ext)
                    if (!isAudio) continue
                    
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    val docUriStr = docUri.toString()
                    val cachedMeta = id3MetaCache[docUriStr]
                    
                    val title: String
                    val artist: String
                    val album: String
                    val durationMs: Long
                    val tagReadFromSaf: Boolean
                    
                    if (cachedMeta != null && cachedMeta.title.isNotBlank() && cachedMeta.artist.isNotBlank()) {
                        title = cachedMeta.title
                        artist = cachedMeta.artist
                        album = cachedMeta.album
                        durationMs = cachedMeta.durationMs
                        tagReadFromSaf = false
                    } else {
                        val baseName = displayName.substringBeforeLast('.').ifBlank { displayName }
                        val fixedArtistForFolder = sanitizeFallbackArtist(folderName, null)
                        val parsedPair = splitArtistAndTitleFromFileName(baseName, fixedArtistForFolder)
                        val artistX = parsedPair.first
                        val titleX = parsedPair.second
                        
                        val titleNorm = titleX.lowercase().trim()
                        val fallbackPair = mediaMetaByTitleNorm[titleNorm] ?: mediaMetaByTitleNorm[baseName.lowercase().trim()]
                        title = titleX
                        artist = artistX
                        album = if (isGenericFolderName(folderName)) "" else folderName
                        durationMs = safDurationCache[docUriStr] ?: (fallbackPair?.first ?: 0L)
                        tagReadFromSaf = true
                    }
                    
                    val safNorm = title.lowercase().trim()
                    val mediaMeta = mediaMetaByTitleNorm[safNorm] ?: mediaMetaByTitleNorm[displayName.substringBeforeLast('.').lowercase().trim()]
                    val storedLocation = mediaMeta?.second.orEmpty()
                    
                    out.add(
                        MusicTrack(
                            "${docId.hashCode()}_${displayName.hashCode()}",
                            docUriStr,
                            title,
                            artist,
                            album,
                            storedLocation,
                            durationMs,
                            folderId,
                            folderName,
                            "Seçilen Klasör: $folderName",
                            true,
                            displayName,
                            tagReadFromSaf
                        )
                    )
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun splitArtistAndTitleFromFileName(baseName: String, fallbackArtist: String): Pair<String, String> {
        val normalized = stripAudioExtensionIfPresent(baseName).replace('_', ' ')
        val cleaned = normalized
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
        val separators = listOf(" - ", "", "")
        for (sep in separators) {
            val idx = cleaned.indexOf(sep)
            if (idx in 2..(cleaned.length - sep.length - 1)) {
                val firstPart = cleaned.substring(0, idx).trim()
                val secondPart = cleaned.substring(idx + sep.length).trim()
                if (firstPart.isNotBlank() && secondPart.isNotBlank()) {
                    return firstPart to secondPart
                }
            }
        }
        return fallbackArtist to cleaned
    }

    private fun restoreLastSessionIfIdle(appCtx: Context) {
        if (currentTrack != null || allTracks.isEmpty()) return
        val prefs = appCtx.getSharedPreferences("senseys_local_music_prefs", Context.MODE_PRIVATE)
        val savedScope = prefs.getString("last_played_scope", "ALL") ?: "ALL"
        val savedId = prefs.getString("last_played_track_id", null)
        
        activeScope = savedScope
        rebuildActiveQueueForScope(appCtx, activeScope)
        
        val resolved = activeQueue.firstOrNull { it.id == savedId } 
            ?: allTracks.firstOrNull { it.id == savedId } 
            ?: activeQueue.firstOrNull()
            
        currentTrack = resolved
    }

    private fun rebuildActiveQueueForScope(context: Context, scope: String) {
        val filtered = if (scope == "ALL") {
            allTracks.toList()
        } else if (scope == "FAVS") {
            val favs = getFavoriteIds(context)
            allTracks.filter { favs.contains(it.id) }
        } else if (scope.startsWith("FOLDER:")) {
            val folderId = scope.removePrefix("FOLDER:")
            allTracks.filter { it.folderId == folderId }
        } else {
            allTracks.toList()
        }
        activeQueue.clear()
        if (filtered.isNotEmpty()) {
            activeQueue.addAll(filtered)
        } else {
            activeScope = "ALL"
            activeQueue.addAll(allTracks)
        }
    }

    fun getActiveScopeDisplayLabel(context: Context): String {
        return when {
            activeScope == "ALL" -> "Tüm Müzikler (${activeQueue.size})"
            activeScope == "FAVS" -> "Favori Şarkılar (${activeQueue.size})"
            activeScope.startsWith("FOLDER:") -> {
                val folderId = activeScope.removePrefix("FOLDER:")
                val folderTitle = folderList.find { it.id == folderId }?.name ?: activeQueue.firstOrNull()?.folderName ?: "Klasör"
                "Klasör: $folderTitle (${activeQueue.size})"
            }
            else -> "Müzik Çalar"
        }
    }

    fun playAll(context: Context, startTrackId: String? = null, forceShuffle: Boolean? = null) {
        playInScope(context, "ALL", startTrackId, forceShuffle)
    }

    fun playFolder(context: Context, folderId: String, startTrackId: String? = null, forceShuffle: Boolean? = null) {
        playInScope(context, "FOLDER:$folderId", startTrackId, forceShuffle)
    }

    fun playFavorites(context: Context, startTrackId: String? = null) {
        playInScope(context, "FAVS", startTrackId, null)
    }
}
