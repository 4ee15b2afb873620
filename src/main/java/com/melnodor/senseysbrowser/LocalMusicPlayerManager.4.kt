/*
 * Fills in title, artist, album and duration for local music tracks from their embedded tags, read
 * through MediaMetadataRetriever. Missing values come from a pair derived from the display name,
 * then from the track's current values, the album name or the folder name, and last from a fixed
 * label. Resolved values are written straight onto the mutable MusicTrack and cached per URI
 * string. A later lookup whose cached title and artist are both non-blank skips the retriever
 * entirely. The active-track path runs extraction on one background thread, so queued tracks are
 * handled one at a time in submission order.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LocalMusicPlayerManager {
    /**
     * Entries are lowercase, so callers must lowercase an extension before checking membership.
     */
    private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "amr")
    private val activeTrackMetaExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Written only when extraction applies a new positive duration; both caches are concurrent
     * maps because the executor thread writes them.
     */
    private val safDurationCache = ConcurrentHashMap<String, Long>()
    private val id3MetaCache = ConcurrentHashMap<String, CachedId3Meta>()

    private fun isValidArtistTag(raw: String?): Boolean {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return false
        val low = s.lowercase(Locale.ROOT)
        // Compares the trimmed, lowercased value, so "  Unknown Artist " is rejected like an empty
        // or null tag.
        return low != "<unknown>" && low != "unknown" && low != "unknown artist" && low != "bilinmeyen sanatçı"
    }

    private fun isGenericFolderName(name: String?): Boolean {
        // Turkish lowercasing maps "MÜZİK" to "müzik", which matches the set below.
        val low = name?.trim()?.lowercase(Locale.forLanguageTag("tr-TR")).orEmpty()
        if (low.isEmpty()) return true
        // These are substring checks, so a folder named "My Downloads" also counts as generic.
        if (low.contains("mp3") || low.contains("download") || low.contains("indirilen")) return true
        return low in setOf(
            "music", "muzik", "müzik", "müzikler", "muzikler", "audio",
            "songs", "şarkılar", "sarkilar", "dahili hafıza", "ana hafıza",
            "seçilen klasör", "klasör"
        )
    }

    private fun sanitizeFallbackArtist(folderName: String, albumName: String? = null): String {
        val cleanAlbum = albumName?.trim().orEmpty()
        // An album name wins only if it is a usable tag, differs from the folder name and is not
        // generic; for example, folder "Music" with album "Abbey Road" yields "Abbey Road".
        if (isValidArtistTag(cleanAlbum) &&
            !cleanAlbum.equals(folderName, ignoreCase = true) &&
            !isGenericFolderName(cleanAlbum)
        ) return cleanAlbum
        if (!isGenericFolderName(folderName)) return folderName
        return "Sensey's Music"
    }

    private fun stripAudioExtensionIfPresent(rawTitle: String): String {
        val trimmed = rawTitle.trim()
        val dotIdx = trimmed.lastIndexOf('.')
        // No dot, or a dot at index 0 or 1, keeps the text unchanged; "a.mp3" stays as is, while
        // "song.MP3" becomes "song".
        if (dotIdx <= 1) return trimmed
        val ext = trimmed.substring(dotIdx + 1).lowercase(Locale.US)
        return if (ext in AUDIO_EXTENSIONS) trimmed.substring(0, dotIdx).trim() else trimmed
    }

    /**
     * ID3/dosya adı ile eksik metadata doldurur.
     */
    private fun extractAndApplyId3ForTrack(
        appCtx: Context,
        tr: MusicTrack,
        sharedRetriever: MediaMetadataRetriever? = null
    ): Boolean {
        // A hit needs both title and artist non-blank; otherwise the tags are read again, even if
        // an entry exists.
        val cachedMeta = id3MetaCache[tr.uriString]
        if (cachedMeta != null &&
            cachedMeta.title.isNotBlank() && cachedMeta.artist.isNotBlank()
        ) {
            var changed = false
            if (tr.title != cachedMeta.title) { tr.title = cachedMeta.title; changed = true }
            if (tr.artist != cachedMeta.artist) { tr.artist = cachedMeta.artist; changed = true }
            if (cachedMeta.album.isNotBlank() && tr.album != cachedMeta.album) { tr.album = cachedMeta.album; changed = true }
            if (cachedMeta.durationMs > 0L && tr.durationMs != cachedMeta.durationMs) { tr.durationMs = cachedMeta.durationMs; changed = true }
            // Cleared even when no field changed; the return value reports only whether any field
            // was updated.
            tr.needsId3Check = false
            return changed
        }
        val ownRetriever = if (sharedRetriever == null) MediaMetadataRetriever() else null
        val retriever = sharedRetriever ?: ownRetriever!!
        // Any exception from setDataSource or extraction returns false, leaving the cache and
        // needsId3Check untouched, so a later call retries.
        return try {
            retriever.setDataSource(appCtx, Uri.parse(tr.uriString))
            val titleTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                ?.let(::stripAudioExtensionIfPresent)?.takeIf { it.isNotBlank() }
            // All five keys are read eagerly as arguments; the first one that is valid after
            // trimming becomes the artist.
            val artistTag = sequenceOf(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER)
            ).map { it?.trim().orEmpty() }.firstOrNull { isValidArtistTag(it) }
            val albumTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?.trim()
            // A missing or non-numeric duration becomes 0, which never overwrites an existing
            // duration.
            val dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // Uses the display name without its last extension, or the current title if that is
            // blank.
            val (fileParsedArtist, fileParsedTitle) = splitArtistAndTitleFromFileName(
                tr.displayName.substringBeforeLast('.').ifBlank { tr.title }, ""
            )
            var resolvedTitle = titleTag ?: fileParsedTitle.ifBlank { tr.title }
            var resolvedArtist = artistTag.orEmpty()
            if (resolvedArtist.isBlank()) {
                // With no artist tag, the resolved title is split first and used only if both
                // parts are non-blank; otherwise the pair from the file name supplies the artist.
                val (tFromTitle, sFromTitle) = splitArtistAndTitleFromFileName(resolvedTitle, "")
                if (tFromTitle.isNotBlank() && sFromTitle.isNotBlank()) {
                    resolvedArtist = tFromTitle; resolvedTitle = sFromTitle
                } else if (fileParsedArtist.isNotBlank()) {
                    resolvedArtist = fileParsedArtist
                }
            }
            val resolvedAlbum = albumTag?.takeIf { it.isNotBlank() } ?: tr.album
            if (resolvedArtist.isBlank()) {
                // The existing artist survives only if it is a usable tag, differs from the folder
                // name ignoring case, and is not generic.
                val keep = isValidArtistTag(tr.artist) &&
                        !tr.artist.equals(tr.folderName, true) &&
                        !isGenericFolderName(tr.artist)
                resolvedArtist = if (keep) tr.artist else sanitizeFallbackArtist(tr.folderName, albumTag)
            }
            var changed = false
            if (resolvedTitle.isNotBlank() && tr.title != resolvedTitle) { tr.title = resolvedTitle; changed = true }
            if (resolvedArtist.isNotBlank() && tr.artist != resolvedArtist) { tr.artist = resolvedArtist; changed = true }
            if (resolvedAlbum.isNotBlank() && tr.album != resolvedAlbum) { tr.album = resolvedAlbum; changed = true }
            if (dur > 0L && tr.durationMs != dur) { tr.durationMs = dur; safDurationCache[tr.uriString] = dur; changed = true }
            tr.needsId3Check = false
            // Stores the track's final values, including fields kept from before this call, so the
            // next lookup can skip the retriever.
            id3MetaCache[tr.uriString] = CachedId3Meta(tr.title, tr.artist, tr.album, tr.durationMs)
            changed
        } catch (_: Exception) { false }
        finally {
            // Only a retriever created here is released; a shared one stays with its owner.
            if (ownRetriever != null) {
                try { ownRetriever.release() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Aktif şarkı için arkaplanda metadata ve kapak çözümlemesi.
     */
    private fun resolveActiveTrackMetaAndArtworkImmediately(appCtx: Context, track: MusicTrack) {
        // The Boolean result is discarded, and the track is mutated on the executor thread.
        activeTrackMetaExecutor.execute {
            extractAndApplyId3ForTrack(appCtx, track)
        }
    }
}
