/*
 * The driving media session, audio focus and default media art, plus a status report for the
 * menu. Privileged shell commands go through the Shizuku service app when it runs and has
 * granted this app; otherwise the report says so and callers take their normal permission path.
 */
package com.melnodor.senseysbrowser

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuProvider

/**
 * Keeps one process-wide media session, one reusable audio focus request and a cached default
 * cover bitmap in fields of this singleton, so every caller shares them. Callers publish
 * now-playing data through updateMediaSessionMetadata, which creates or reactivates the session
 * first, so no separate setup call is needed. Focus changes are passed to the radio and local
 * music players on the main thread. Shizuku checks decide whether the shell runner does anything,
 * and they also feed inspectStatus, whose report the menu shows as one line.
 */
object AndroidAutoManager {

    /**
     * Snapshot taken by inspectStatus; its values are read once when it is built and do not follow
     * later changes.
     */
    data class StatusReport(
        val isInCarMode: Boolean,
        val isMediaSessionActive: Boolean,
        val isShizukuRunning: Boolean,
        val isShizukuPermissionGranted: Boolean
    ) {
        /**
         * The line covers car mode, the session and whether Shizuku runs; the permission flag is
         * not part of the text and can only be read from its field.
         */
        fun toDisplayText(): String =
            "Araç: ${if (isInCarMode) "bağlı" else "yok"} • Medya oturumu: ${if (isMediaSessionActive) "aktif" else "kapalı"} • Shizuku: ${if (isShizukuRunning) "çalışıyor" else "yok"}"
    }

    /** MainActivity answers this request code with its startup weather and location work. */
    private const val REQ_RECORD_AUDIO = 4512
    /**
     * Request code handed to Shizuku.requestPermission, distinct from the microphone request code.
     */
    private const val REQ_SHIZUKU = 4513
    /**
     * Created lazily by ensureDrivingMediaSessionActive and not released in this object, so the
     * same session serves every later metadata update.
     */
    private var mediaSession: MediaSession? = null
    /**
     * Built on the first focus request and reused afterwards, so the attributes and listener are
     * fixed by that first call.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Stays null until a decode succeeds, so a failed decode is tried again on the next call.
     */
    private var defaultArt: Bitmap? = null

    /**
     * pingBinder short-circuits the check, so the permission is only asked about once a binder is
     * there.
     */
    private fun isShizukuGranted(): Boolean =
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    /** Asks the Shizuku manager for its binder, and once it is there, for its permission. */
    fun tryRequestShizukuBinderFromManager(activity: Activity) {
        // With no binder yet, this only asks the manager for one; the permission step needs a
        // later call, after the binder has arrived.
        if (!Shizuku.pingBinder()) {
            ShizukuProvider.requestBinderForNonProviderProcess(activity)
        } else if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED &&
            !Shizuku.shouldShowRequestPermissionRationale()
        ) {
            // Requested only when not yet granted and Shizuku does not advise a rationale; when it
            // does, nothing is asked.
            Shizuku.requestPermission(REQ_SHIZUKU)
        }
    }

    /** Runs a shell command through Shizuku and returns its output; empty without the service. */
    fun executePrivilegedShell(command: String): String {
        // Without binder or permission the result is the same empty output a silent command gives,
        // and nothing is thrown.
        if (!isShizukuGranted()) return ""
        return runCatching {
            // newProcess is found by reflection with its command, environment and directory
            // parameters and made accessible; any failure in lookup, invoke or reading falls to
            // the empty default.
            val newProcess = Shizuku::class.java.getDeclaredMethod(
                "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
            ).apply { isAccessible = true }
            // Going through sh -c lets the command string hold pipes and redirections; no
            // environment or directory is passed.
            val process = newProcess.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
            // Standard output is read to its end before waiting; standard error is not read and
            // the exit code is not kept.
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor()
            out
        }.getOrDefault("")
    }

    /**
     * Reports a feature of the device itself, unlike the car UI mode that inspectStatus reads.
     */
    fun isCarDevice(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)

    /**
     * Every call queries fresh values; without a UiModeManager car mode reads as false.
     */
    fun inspectStatus(ctx: Context): StatusReport {
        val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return StatusReport(
            isInCarMode = ui?.currentModeType == Configuration.UI_MODE_TYPE_CAR,
            isMediaSessionActive = mediaSession?.isActive == true,
            isShizukuRunning = Shizuku.pingBinder(),
            isShizukuPermissionGranted = isShizukuGranted()
        )
    }

    fun ensureDrivingMediaSessionActive(ctx: Context): MediaSession {
        // An existing session is reactivated when needed and returned, so only one session is ever
        // created here.
        mediaSession?.let { if (!it.isActive) it.isActive = true; return it }
        // The application context keeps the long-lived session from holding on to an activity.
        val session = MediaSession(ctx.applicationContext, "SenseysBrowserSession")
        session.isActive = true
        mediaSession = session
        return session
    }

    /**
     * False when the audio service is missing or focus is not granted at once.
     */
    fun requestDrivingAudioFocus(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        // The listener captures the application context because the request outlives the calling
        // activity.
        val appCtx = ctx.applicationContext
        val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            ).setOnAudioFocusChangeListener({ change ->
                when (change) {
                    // A duckable transient loss lowers both players; other focus changes fall
                    // through this when untouched.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        RadioPlayerEngine.setDuckingVolume(true)
                        LocalMusicPlayerManager.setDuckingVolume(true)
                    }
                    // On regain the local music volume is restored and the radio is asked to keep
                    // its playback going.
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        LocalMusicPlayerManager.setDuckingVolume(false)
                        RadioPlayerEngine.ensurePlaybackAliveAfterFocusGain(appCtx)
                    }
                }
            }, Handler(Looper.getMainLooper())).build().also { focusRequest = it }
        return am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Each call replaces all metadata and the playback state, so any argument left out falls back
     * to its default, such as a duration of 0.
     */
    fun updateMediaSessionMetadata(
        ctx: Context, title: String, subtitle: String, album: String, isPlaying: Boolean,
        art: Bitmap? = null, artKey: String? = null, durationMs: Long = 0L, positionMs: Long = 0L
    ) {
        val session = ensureDrivingMediaSessionActive(ctx)
        val meta = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
        // The media id is set only when an art key is given.
        if (artKey != null) meta.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, artKey)
        (art ?: getDefaultMediaArtBitmap(ctx))?.let { meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
        session.setMetadata(meta.build())
        // The same three actions are offered whatever the state; speed is 1 while playing and 0
        // while paused, so the reported position only advances during playback.
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, if (isPlaying) 1f else 0f)
                .build()
        )
    }

    fun getDefaultMediaArtBitmap(ctx: Context): Bitmap? {
        // Cached bitmap returned without decoding again.
        defaultArt?.let { return it }
        return runCatching {
            BitmapFactory.decodeResource(ctx.applicationContext.resources, R.drawable.default_music_canvas)
        }.getOrNull()?.also { defaultArt = it }
    }

    /**
     * Downscales so the longer side equals targetSize and keeps the aspect; 1200x800 with target
     * 512 gives scale about 0.4267 and 512x341. An image already inside the bound is returned as
     * the same object.
     */
    fun scaleBitmapForMediaSession(src: Bitmap, targetSize: Int): Bitmap {
        if (src.width <= targetSize && src.height <= targetSize) return src
        val scale = targetSize.toFloat() / maxOf(src.width, src.height)
        // coerceAtLeast keeps a side from reaching 0: 5000x2 at 512 would give height 0.2, which
        // becomes 1.
        return Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
    }

    /**
     * Calls back at once when RECORD_AUDIO is granted; otherwise asks for it, and MainActivity's
     * result handler for the request code carries on.
     */
    fun ensureRecordAudioPermission(activity: Activity, onDone: () -> Unit) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Granted already: the callback runs at once, in the caller's thread.
            onDone()
            return
        }
        // Not granted: onDone is not called here; the activity's result for this request code
        // carries on.
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD_AUDIO)
    }

}
