/*
 * Plays local music tracks through one lazily built ExoPlayer, with a queue per scope, a shuffle
 * history and settings kept in SharedPreferences. Most public controls post their work to the main
 * looper, so the player, the queue reads and the state flags change on the main thread in the
 * order they were posted. startTrackPlayback is the shared start path: it stops radio, records and
 * saves the track, loads its URI, then calls the sync and push helpers. The player listener sends
 * track end into onCurrentTrackEnded and mirrors isPlaying changes. stop releases the player and
 * clears the reference, so the next start builds a new one.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min
import kotlin.random.Random

object LocalMusicPlayerManager {
    /**
     * One private preferences file holds the shuffle flag, the last played track id and the scope
     * it was played in.
     */
    private const val PREF_NAME = "senseys_local_music_prefs"
    private const val KEY_SHUFFLE_ENABLED = "music_shuffle_enabled"
    private const val KEY_LAST_PLAYED_TRACK_ID = "last_played_track_id"
    private const val KEY_LAST_PLAYED_SCOPE = "last_played_scope"

    /**
     * Every control except pause posts through this handler, so their bodies run one at a time on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created only by ensureExoPlayerOnMain and set to null by stop after release.
     */
    @Volatile private var exoPlayer: ExoPlayer? = null

    @Volatile private var currentTrack: MusicTrack? = null
    @Volatile private var isMusicActiveSession: Boolean = false
    /**
     * Set to true before play() has any effect; onIsPlayingChanged later overwrites it with the
     * player's real state.
     */
    @Volatile private var isPlayingState: Boolean = false

    private val allTracks = CopyOnWriteArrayList<MusicTrack>()
    private val activeQueue = CopyOnWriteArrayList<MusicTrack>()
    /**
     * A plain list, touched only inside posted main-thread blocks, holding at most 100 ids with
     * the most recent last and no duplicates.
     */
    private val shuffleHistory = ArrayList<String>()

    /**
     * Saved with the last played track, and used to rebuild the queue when next or previous finds
     * it empty.
     */
    @Volatile private var activeScope: String = "ALL"

    // Master volume
    @Volatile var currentVolume: Float = 1.0f
        private set

    // ==========================================
    // GLOBAL PLAYLIST CONTROLLERS
    // ==========================================
    fun playInScope(context: Context, scope: String, startTrackId: String? = null, forceShuffle: Boolean? = null) {
        // Only the application context is kept and captured by posted blocks, never the caller's
        // context.
        val appCtx = context.applicationContext
        // A null value leaves the stored shuffle setting as it is; true or false is written first,
        // so the start choice below already sees it.
        if (forceShuffle != null) {
            appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHUFFLE_ENABLED, forceShuffle).apply()
        }
        activeScope = scope
        rebuildActiveQueueForScope(appCtx, scope)
        // The queue is rebuilt on the caller's thread; if it is empty, playback is left alone even
        // though activeScope has already changed.
        if (activeQueue.isEmpty()) return

        // A given id is used when found, otherwise the first track; without an id, shuffle picks
        // any index, e.g. Random.nextInt(5) gives 0 to 4 for five tracks.
        val targetTrack = if (!startTrackId.isNullOrBlank()) {
            activeQueue.find { it.id == startTrackId } ?: activeQueue.first()
        } else if (isShuffleEnabled(appCtx)) {
            activeQueue[Random.nextInt(activeQueue.size)]
        } else {
            activeQueue.first()
        }

        startTrackPlayback(appCtx, targetTrack)
    }

    // ==========================================
    // EXOPLAYER BACKEND
    // ==========================================
    @OptIn(UnstableApi::class)
    private fun ensureExoPlayerOnMain(appCtx: Context): ExoPlayer {
        exoPlayer?.let { return it }

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        val renderersFactory = DefaultRenderersFactory(appCtx)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // Passing false keeps ExoPlayer from handling audio focus itself, because focus is
        // requested through AndroidAutoManager. Noisy-output pausing is turned off while Android
        // Auto projection audio is active.
        val player = ExoPlayer.Builder(appCtx, renderersFactory)
            .setAudioAttributes(audioAttrs, false)
            .setHandleAudioBecomingNoisy(!isAndroidAutoProjectionAudioActive(appCtx))
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    onCurrentTrackEnded(appCtx)
                }
            }

            // Passes true to the loop sync when playback has stopped, as pause and stop do.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingState = isPlaying
                syncSystemMediaAndService(appCtx)
                pushPlaybackStateToWebView(appCtx)
                syncVisualizerAndProgressLoops(!isPlaying)
            }
        })

        exoPlayer = player
        applyPlayerRepeatMode(appCtx)
        return player
    }

    private fun applyPlayerRepeatMode(context: Context) {
        val ep = exoPlayer ?: return
        val rep = getRepeatMode(context)
        // Only "ONE" loops in the player; any other value turns player repeat off and leaves
        // advancing to onCurrentTrackEnded.
        ep.repeatMode = if (rep == "ONE") Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    // ==========================================
    // INTERNAL PLAYBACK / LIFECYCLE SYNC
    // ==========================================
    private fun startTrackPlayback(appCtx: Context, track: MusicTrack) {
        mainHandler.post {
            // Radio is stopped first so that only one source plays.
            if (RadioPlayerEngine.isRadioSessionActive() || RadioPlayerEngine.isCurrentlyPlaying()) {
                RadioPlayerEngine.stop(appCtx) // STRICT EXCLUSIVE STOP
            }

            currentTrack = track
            isMusicActiveSession = true
            isPlayingState = true

            // Removing before adding moves a replayed id to the end: history [a, b, c] playing a
            // becomes [b, c, a]; past 100 entries the oldest is dropped.
            shuffleHistory.remove(track.id)
            shuffleHistory.add(track.id)
            if (shuffleHistory.size > 100) shuffleHistory.removeAt(0)

            val prefs = appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_LAST_PLAYED_TRACK_ID, track.id)
                .putString(KEY_LAST_PLAYED_SCOPE, activeScope)
                .apply()

            ensureAudioDisconnectMonitorsRegistered(appCtx)
            AndroidAutoManager.requestDrivingAudioFocus(appCtx)

            val player = ensureExoPlayerOnMain(appCtx)
            // Re-evaluated on each start because the projection state can change between tracks.
            player.setHandleAudioBecomingNoisy(!isAndroidAutoProjectionAudioActive(appCtx))
            applyPlayerRepeatMode(appCtx)
            player.volume = currentVolume

            // setMediaItem replaces whatever was loaded, and the track then plays from its start.
            player.setMediaItem(MediaItem.fromUri(Uri.parse(track.uriString)))
            player.prepare()
            player.play()

            syncSystemMediaAndService(appCtx)
            pushPlaybackStateToWebView(appCtx)
            syncVisualizerAndProgressLoops()
            resolveActiveTrackMetaAndArtworkImmediately(appCtx, track)
        }
    }

    private fun onCurrentTrackEnded(appCtx: Context) {
        val rep = getRepeatMode(appCtx)
        if (rep == "ONE") {
            exoPlayer?.seekTo(0L)
            exoPlayer?.play()
            return
        }
        if (activeQueue.isEmpty()) return

        val cur = currentTrack
        // -1 when the current track is not in the queue.
        val curIdx = activeQueue.indexOfFirst { it.id == cur?.id }

        // Playback halts only with shuffle off, repeat "OFF" and the last track finished; every
        // other case goes to nextTrack, which wraps to the first track.
        if (!isShuffleEnabled(appCtx) && rep == "OFF" && curIdx == activeQueue.lastIndex) {
            isPlayingState = false
            syncSystemMediaAndService(appCtx)
            pushPlaybackStateToWebView(appCtx)
        } else {
            nextTrack(appCtx)
        }
    }

    fun togglePlayPause(context: Context) {
        val appCtx = context.applicationContext
        mainHandler.post {
            val ep = exoPlayer
            // Toggles only an existing session; otherwise it starts the current track, then the
            // queue's first, then the first of all tracks, or does nothing if all are empty.
            if (ep != null && isMusicActiveSession && currentTrack != null) {
                if (ep.isPlaying) pause(appCtx) else resume(appCtx)
            } else {
                val target = currentTrack ?: activeQueue.firstOrNull() ?: allTracks.firstOrNull()
                target?.let { startTrackPlayback(appCtx, it) }
            }
        }
    }

    fun resume(context: Context) {
        val appCtx = context.applicationContext
        mainHandler.post {
            val tr = currentTrack ?: activeQueue.firstOrNull() ?: allTracks.firstOrNull() ?: return@post
            // Unlike startTrackPlayback, this checks only for an active radio session.
            if (RadioPlayerEngine.isRadioSessionActive()) RadioPlayerEngine.stop(appCtx)

            isMusicActiveSession = true
            isPlayingState = true
            val ep = exoPlayer
            // A loaded item continues where it paused; after stop the player is null, so the track
            // restarts from the beginning.
            if (ep != null && ep.mediaItemCount > 0) {
                ensureAudioDisconnectMonitorsRegistered(appCtx)
                AndroidAutoManager.requestDrivingAudioFocus(appCtx)
                ep.setHandleAudioBecomingNoisy(!isAndroidAutoProjectionAudioActive(appCtx))
                ep.volume = currentVolume
                ep.play()
                syncSystemMediaAndService(appCtx)
                pushPlaybackStateToWebView(appCtx)
                syncVisualizerAndProgressLoops()
            } else {
                // startTrackPlayback posts again, so playback starts on a later turn of the main
                // looper.
                startTrackPlayback(appCtx, tr)
            }
        }
    }

    fun pause(context: Context) {
        val appCtx = context.applicationContext
        val runnable = Runnable {
            isPlayingState = false
            exoPlayer?.pause()
            syncVisualizerAndProgressLoops(true)
            syncSystemMediaAndService(appCtx)
            pushPlaybackStateToWebView(appCtx)
        }
        // Runs at once on the main thread, so the pause is not queued behind work that is already
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    fun stop(context: Context) {
        val appCtx = context.applicationContext
        mainHandler.post {
            // The playback service is stopped only if music was active and no radio session now
            // needs it.
            val wasActive = isMusicActiveSession
            isMusicActiveSession = false
            isPlayingState = false
            unregisterAudioDisconnectMonitors(appCtx)

            syncVisualizerAndProgressLoops(true)
            // Any throwable from stop or release is ignored, and the reference is still cleared.
            try {
                exoPlayer?.stop()
                exoPlayer?.release()
            } catch (_: Throwable) {}
            exoPlayer = null

            if (wasActive && !RadioPlayerEngine.isRadioSessionActive()) {
                RadioPlaybackService.stopService(appCtx)
            }
            pushPlaybackStateToWebView(appCtx)
        }
    }

    fun nextTrack(context: Context) {
        val appCtx = context.applicationContext
        mainHandler.post {
            if (activeQueue.isEmpty()) rebuildActiveQueueForScope(appCtx, activeScope)
            if (activeQueue.isEmpty()) return@post

            val curId = currentTrack?.id
            val target: MusicTrack

            // The window holds min(8, size - 1) recent ids and includes the current one, since
            // start adds it last. With five tracks, four ids are excluded and one candidate is
            // left. If the filter leaves nothing, only the current track is excluded.
            if (isShuffleEnabled(appCtx) && activeQueue.size > 1) {
                // Avoid repeating the current track and the most recently played ones
                val historyWindow = shuffleHistory.takeLast(min(8, activeQueue.size - 1))
                var candidates = activeQueue.filter { it.id != curId && !historyWindow.contains(it.id) }
                if (candidates.isEmpty()) candidates = activeQueue.filter { it.id != curId }
                target = candidates[Random.nextInt(candidates.size)]
            } else {
                // In order, with wrap-around: with three tracks, index 2 goes to 0, and a track
                // not found in the queue also goes to 0. A one-track queue with shuffle on also
                // replays through this branch.
                val curIdx = activeQueue.indexOfFirst { it.id == curId }
                target = activeQueue[if (curIdx >= 0 && curIdx < activeQueue.lastIndex) curIdx + 1 else 0]
            }
            startTrackPlayback(appCtx, target)
        }
    }

    fun prevTrack(context: Context) {
        val appCtx = context.applicationContext
        mainHandler.post {
            // Past the first few seconds, "previous" restarts the current track
            if ((exoPlayer?.currentPosition ?: 0L) > 4000L) {
                exoPlayer?.seekTo(0L)
                pushProgressToWebView()
                return@post
            }
            if (activeQueue.isEmpty()) rebuildActiveQueueForScope(appCtx, activeScope)
            if (activeQueue.isEmpty()) return@post
            val curId = currentTrack?.id
            val curIdx = activeQueue.indexOfFirst { it.id == curId }
            // Index 0 or -1 wraps to the last track; shuffle is not used here.
            val prevIdx = if (curIdx <= 0) activeQueue.lastIndex else curIdx - 1
            startTrackPlayback(appCtx, activeQueue[prevIdx])
        }
    }

    fun seekToMs(context: Context, positionMs: Long) {
        val appCtx = context.applicationContext
        mainHandler.post {
            val ep = exoPlayer ?: return@post
            // A non-positive player duration, such as an unknown one, falls back to the track's
            // durationMs and then to 0. With 180000 ms, a request of 200000 becomes 180000 and -5
            // becomes 0; with 0 only the lower bound applies.
            val dur = ep.duration.takeIf { it > 0 } ?: (currentTrack?.durationMs ?: 0L)
            val clamped = if (dur > 0L) positionMs.coerceIn(0L, dur) else positionMs.coerceAtLeast(0L)
            ep.seekTo(clamped)
            syncSystemMediaAndService(appCtx)
            pushProgressToWebView()
        }
    }
}
