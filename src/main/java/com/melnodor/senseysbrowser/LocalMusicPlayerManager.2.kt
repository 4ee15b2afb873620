/*
 * Keeps one app-wide music player and a weakly held WebView in step, sending JavaScript callbacks
 * for host visibility, spectrum frames and playback progress. Changes to hub visibility, host
 * foreground state and the visualizer setting all go through syncVisualizerAndProgressLoops, which
 * works out whether spectrum analysis and the main-thread tickers should run and reposts them.
 * Spectrum frames come from SpectrumAudioProcessor, shifted by an output delay estimated from the
 * current audio route, and are dropped when they barely differ from the last frame sent.
 * Audio-disconnect monitors pause an active session, and permission or folder changes start a
 * forced library rescan. The shared flags are volatile because the main thread, system callbacks
 * and the background executor all read them.
 */
package com.melnodor.senseysbrowser

import android.app.UiModeManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import androidx.media3.exoplayer.ExoPlayer
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

object LocalMusicPlayerManager {

    private const val PREFS_NAME = "senseys_local_music_prefs"
    private const val KEY_SHUFFLE_ENABLED = "music_shuffle_enabled"
    private const val KEY_VISUALIZER_ENABLED = "music_visualizer_enabled"

    /**
     * Every WebView script call and every ticker reschedule is posted here, because a WebView must
     * be driven from its UI thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs background jobs such as the privileged permission grant one at a time,
     * in the order they were submitted.
     */
    private val scanExecutor : ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Held weakly so this object does not keep the WebView or its Activity alive. Each use calls
     * get() and stops if the view is gone.
     */
    @Volatile private var attachedWebViewRef: WeakReference<WebView>? = null
    @Volatile private var exoPlayer: ExoPlayer? = null
    @Volatile internal var isPlayingState = false
    @Volatile internal var currentVolume = 1.0f
    @Volatile internal var isMusicActiveSession = false
    @Volatile private var lastActivityBackgroundTransitionTime = 0L
    @Volatile private var isMusicHubVisible = false
    @Volatile private var hostAppInForeground = true
    @Volatile private var visualizerPreferenceEnabled = true
    @Volatile private var visualizerPrefLoaded = false
    /**
     * The last route-based delay from resolveAudioOutputDelayMs, reused for 3 seconds. It is 45 ms
     * until the first check runs.
     */
    @Volatile private var cachedOutputLatencyMs: Long = 45L
    @Volatile private var lastLatencyCheckMs: Long = 0L
    @Volatile private var isNoisyReceiverRegistered = false
    @Volatile private var isAudioDeviceCallbackRegistered = false
    private var registeredMonitorContext: Context? = null
    /**
     * Holds the 24 bands last sent to the page. Resetting them to -1 makes the next real frame
     * differ by at least 1, so that frame is always sent.
     */
    private val lastSentSpectrum = FloatArray(24)
    private var lastSentBass = -1f

    // Pauses an active session when the audio output goes away, unless Android Auto projection
    // is playing it; the volume is restored shortly after if playback stayed paused.
    private fun pausePlaybackForAudioDisconnect(appCtx: Context) {
        if (!isMusicActiveSession) return
        val ep = exoPlayer
        // Any one of the three signals counts as playing, so a player that has playWhenReady set
        // while buffering is paused too.
        val activelyPlaying = isPlayingState || ep?.isPlaying == true || ep?.playWhenReady == true
        if (!activelyPlaying) return
        if (isAndroidAutoProjectionAudioActive(appCtx)) return
        try {
            // Muting before pausing stops the sound at once, before the manager-level pause
            // updates the shared state.
            ep?.volume = 0f
            ep?.pause()
        } catch (_: Throwable) {}
        pause(appCtx)
        mainHandler.postDelayed({
            if (!isPlayingState) {
                try { exoPlayer?.volume = currentVolume } catch (_: Throwable) {}
            }
        }, 200L)
    }

    /**
     * Each monitor has its own flag, so repeated calls register it at most once. If registration
     * throws, the flag stays false and the next call tries again. On API 33+ the receiver is
     * registered as not exported.
     */
    private fun ensureAudioDisconnectMonitorsRegistered(context: Context) {
        val appCtx = context.applicationContext
        registeredMonitorContext = appCtx
        if (!isNoisyReceiverRegistered) {
            try {
                val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appCtx.registerReceiver(audioBecomingNoisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    appCtx.registerReceiver(audioBecomingNoisyReceiver, filter)
                }
                isNoisyReceiverRegistered = true
            } catch (_: Throwable) {}
        }
        if (!isAudioDeviceCallbackRegistered) {
            try {
                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    // Device add and remove callbacks arrive on the main looper through
                    // mainHandler.
                    am.registerAudioDeviceCallback(audioOutputDeviceCallback, mainHandler)
                    isAudioDeviceCallbackRegistered = true
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Both flags are cleared even when unregistering throws, so a later ensure call registers
     * again.
     */
    private fun unregisterAudioDisconnectMonitors(context: Context) {
        val appCtx = context.applicationContext
        if (isNoisyReceiverRegistered) {
            try {
                appCtx.unregisterReceiver(audioBecomingNoisyReceiver)
            } catch (_: Throwable) {}
            isNoisyReceiverRegistered = false
        }
        if (isAudioDeviceCallbackRegistered) {
            try {
                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                am?.unregisterAudioDeviceCallback(audioOutputDeviceCallback)
            } catch (_: Throwable) {}
            isAudioDeviceCallbackRegistered = false
        }
    }

    fun isMusicHubCurrentlyVisible(): Boolean {
        return isMusicHubVisible
    }

    /**
     * Loads the stored value once. With a null context or a failed read, the default of true stays
     * in place and the loaded flag stays false, so the next call with a context retries.
     */
    private fun ensureVisualizerPrefLoaded(context: Context?) {
        if (visualizerPrefLoaded || context == null) return
        try {
            val appCtx = context.applicationContext
            visualizerPreferenceEnabled = appCtx
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_VISUALIZER_ENABLED, true)
            visualizerPrefLoaded = true
        } catch (_: Throwable) {}
    }

    fun isVisualizerEnabled(context: Context): Boolean {
        ensureVisualizerPrefLoaded(context)
        return visualizerPreferenceEnabled
    }

    fun setVisualizerEnabled(context: Context, enabled: Boolean): Boolean {
        val appCtx = context.applicationContext
        // The value is set in memory and marked loaded before the write, so a later lazy load
        // cannot replace it with the stored value. apply() saves it in the background.
        visualizerPreferenceEnabled = enabled
        visualizerPrefLoaded = true
        try {
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_VISUALIZER_ENABLED, enabled)
                .apply()
        } catch (_: Throwable) {}
        resetLastSentSpectrum()
        // Turning the visualizer off also sends an all-zero frame, so the page shows silence
        // instead of freezing on the last bars.
        syncVisualizerAndProgressLoops(pushZeroFrameWhenStopped = !enabled)
        return enabled
    }

    private fun resetLastSentSpectrum() {
        java.util.Arrays.fill(lastSentSpectrum, -1f)
        lastSentBass = -1f
    }

    /**
     * Needs all five conditions. The analysis flag in syncVisualizerAndProgressLoops uses the same
     * test but does not check for a WebView.
     */
    private fun shouldRunVisualizerNow(): Boolean {
        if (!isMusicHubVisible || !hostAppInForeground) return false
        if (!visualizerPreferenceEnabled) return false
        if (!isMusicActiveSession || !isPlayingState) return false
        attachedWebViewRef?.get() ?: return false
        return true
    }

    internal fun syncVisualizerAndProgressLoops(pushZeroFrameWhenStopped: Boolean = false) {
        SpectrumAudioProcessor.setAnalysisActive(
            isMusicHubVisible && hostAppInForeground && visualizerPreferenceEnabled &&
                isMusicActiveSession && isPlayingState
        )
        // Removing and reposting happen together on the main thread, so at most one copy of each
        // ticker is queued. A hidden hub or a backgrounded host leaves both tickers stopped.
        mainHandler.post {
            mainHandler.removeCallbacks(spectrumTickerRunnable)
            mainHandler.removeCallbacks(progressTickerRunnable)
            if (!isMusicHubVisible || !hostAppInForeground) return@post
            if (isMusicActiveSession && isPlayingState) {
                val wv = attachedWebViewRef?.get()
                if (wv != null) {
                    // The progress ticker runs whatever the visualizer setting is. It only needs
                    // an active, playing session and a live WebView.
                    mainHandler.post(progressTickerRunnable)
                }
            }
            if (shouldRunVisualizerNow()) {
                // Clearing the last frame makes sure the first frame after a restart gets through
                // hasSpectrumChangedEnough.
                resetLastSentSpectrum()
                mainHandler.post(spectrumTickerRunnable)
            } else if (pushZeroFrameWhenStopped) {
                resetLastSentSpectrum()
                pushZeroSpectrumFrameToWebView()
            }
        }
    }

    fun setMusicHubVisible(visible: Boolean) {
        isMusicHubVisible = visible
        syncVisualizerAndProgressLoops()
    }

    fun setHostScreenVisible(context: Context, visible: Boolean) {
        ensureVisualizerPrefLoaded(context)
        // The change is measured before the flag is overwritten, so only a switch from hidden to
        // visible resends the full playback state and progress. A repeated call with visible=true
        // does not.
        val changed = hostAppInForeground != visible
        hostAppInForeground = visible
        syncVisualizerAndProgressLoops()
        if (!isMusicHubVisible) return
        val appCtx = context.applicationContext
        mainHandler.post {
            val wv = attachedWebViewRef?.get() ?: return@post
            try {
                // The Boolean is written into the script as the literal true or false.
                wv.evaluateJavascript(
                    "if(typeof window.__onMusicHostVisibilityChanged==='function'){window.__onMusicHostVisibilityChanged($visible);}",
                    null
                )
            } catch (_: Exception) {}
            if (visible && changed) {
                pushPlaybackStateToWebView(appCtx)
                pushProgressToWebView()
            }
        }
    }

    private fun resolveAudioOutputDelayMs(context: Context?): Long {
        val now = SystemClock.elapsedRealtime()
        // Calls within 3000 ms of the last check return the cached value. The timestamp is updated
        // before the null-context check, so a call without a context also starts a new 3-second
        // window.
        if (now - lastLatencyCheckMs < 3000L) return cachedOutputLatencyMs
        lastLatencyCheckMs = now
        
        val appCtx = context?.applicationContext ?: return cachedOutputLatencyMs
        val isNativeAutomotive = try {
            appCtx.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
        } catch (_: Exception) {
            false
        }
        // The route sets the delay in this order: car UI mode on a non-automotive device, or a
        // remote-submix-type output, gives 115; Bluetooth gives 85; an automotive or car device
        // gives 45; anything else gives 25. For example, a phone playing to an A2DP headset
        // outside car mode gives 85. If anything throws, the initial 45 is cached.
        var latencyMs = 45L
        try {
            val isCarProjectionMode = !isNativeAutomotive && (appCtx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType == Configuration.UI_MODE_TYPE_CAR
                
            var hasBtOutput = false
            var hasRemoteSubmix = false
            (appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
                hasBtOutput = am.isBluetoothA2dpOn || am.isBluetoothScoOn
                // Walks the current output devices and sets the Bluetooth or remote flag for the
                // listed type codes. Other types leave both flags unchanged.
                for (dev in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    when (dev.type) {
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        26, 27, 30 -> {
                            hasBtOutput = true
                        }
                        25 -> {
                            hasRemoteSubmix = true
                        }
                    }
                }
            }
            
            latencyMs = when {
                isCarProjectionMode || hasRemoteSubmix -> 115L
                hasBtOutput -> 85L
                isNativeAutomotive || AndroidAutoManager.isCarDevice(appCtx) -> 45L
                else -> 25L
            }
        } catch (_: Exception) {}
        cachedOutputLatencyMs = latencyMs
        return cachedOutputLatencyMs
    }

    /**
     * Finds the largest absolute change over the bass and every band, and the loudest value. For
     * example, all bands moving from 0.01 to 0.015 with bass at 0.01 gives a change of 0.005 and a
     * peak of 0.015, so the frame is skipped. One band at 0.3 sends it. lv must hold at most 24
     * values, because it is indexed into lastSentSpectrum. The stored frame is updated only when
     * this returns true.
     */
    private fun hasSpectrumChangedEnough(lv: FloatArray, bass: Float): Boolean {
        var maxDelta = abs(bass - lastSentBass)
        for (i in lv.indices) {
            val d = abs(lv[i] - lastSentSpectrum[i])
            if (d > maxDelta) maxDelta = d
        }
        var maxVal = bass
        for (i in lv.indices) {
            if (lv[i] > maxVal) maxVal = lv[i]
        }
        // Skip a frame only when it barely changed and is close to silent.
        if (maxDelta < 0.014f && maxVal < 0.02f) return false
        System.arraycopy(lv, 0, lastSentSpectrum, 0, lv.size)
        lastSentBass = bass
        return true
    }

    private fun pushZeroSpectrumFrameToWebView() {
        val wv = attachedWebViewRef?.get() ?: return
        val sb = StringBuilder()
        sb.append('[')
        // Builds an array of 24 zeros and sends it with a bass value of 0.
        for (i in 0 until 24) {
            if (i > 0) sb.append(',')
            sb.append("0")
        }
        sb.append(']')
        try {
            wv.evaluateJavascript(
                "if(typeof window.__onLocalMusicSpectrum==='function'){window.__onLocalMusicSpectrum($sb,0);}",
                null
            )
        } catch (_: Exception) {}
    }

    private fun pushSpectrumToWebView() {
        if (!isMusicHubVisible || !hostAppInForeground || !visualizerPreferenceEnabled) return
        val wv = attachedWebViewRef?.get() ?: return
        
        // While paused, a zero frame is used. After one has been sent, the next ones match it
        // exactly and fall below both thresholds, so they are skipped.
        val (lv, bass) = if (isPlayingState) {
            // The delay lets the snapshot match what is actually heard on the current output
            // rather than what was just decoded.
            val delayMs = resolveAudioOutputDelayMs(wv.context)
            SpectrumAudioProcessor.getSynchronizedSnapshot(delayMs)
        } else {
            FloatArray(24) to 0f
        }
        
        if (!hasSpectrumChangedEnough(lv, bass)) return
        val sb = StringBuilder().append('[')
        for (i in lv.indices) {
            if (i > 0) sb.append(',')
            // Cuts each value to two decimals, rounding toward zero. For example, 0.4567 becomes
            // 45.67, then 45, then 0.45.
            val valS = (lv[i] * 100f).toInt() / 100f
            sb.append(valS)
        }
        sb.append(']')
        
        val bassR = (bass * 100f).toInt() / 100f
        try { 
            wv.evaluateJavascript(
                "if(typeof window.__onLocalMusicSpectrum==='function'){window.__onLocalMusicSpectrum($sb,$bassR);}", 
                null
            ) 
        } catch (_: Exception) {}
    }

    fun hasAudioPermission(context: Context): Boolean {
        // On API 33+ the audio media permission is needed. Older versions use external storage
        // read access.
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_AUDIO
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return context.checkSelfPermission(required) == PackageManager.PERMISSION_GRANTED
    }

    fun requestAudioPermission(context: Context) {
        val appCtx = context.applicationContext
        val diag = AndroidAutoManager.inspectStatus(appCtx)
        // If Shizuku is running and granted, the grant command runs on the executor and the
        // permission is checked again. If it is still missing, the phone permission screen is
        // shown instead.
        if (diag.isShizukuRunning && diag.isShizukuPermissionGranted) {
            scanExecutor.execute {
                val pkg = appCtx.packageName
                val permCmd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    "pm grant $pkg android.permission.READ_MEDIA_AUDIO"
                } else {
                    "pm grant $pkg android.permission.READ_EXTERNAL_STORAGE"
                }
                AndroidAutoManager.executePrivilegedShell(permCmd)
                if (hasAudioPermission(appCtx)) {
                    onPermissionOrFolderChanged(appCtx)
                } else {
                    MusicPermissionActivity.launchAudioPermissionOnPhone(appCtx)
                }
            }
        } else {
            MusicPermissionActivity.launchAudioPermissionOnPhone(appCtx)
        }
    }

    fun openSystemFolderPicker(context: Context) {
        MusicPermissionActivity.launchFolderPickerOnPhone(context.applicationContext)
    }

    fun onPermissionOrFolderChanged(context: Context) {
        val appCtx = context.applicationContext
        // A forced rescan runs first, and the full library is sent to the page only from its
        // completion callback.
        scanLibraryAsync(appCtx, forceRescan = true) {
            pushFullLibraryToWebView(appCtx)
        }
    }

    fun attachWebView(context: Context, webView: WebView) {
        ensureVisualizerPrefLoaded(context)
        attachedWebViewRef = WeakReference(webView)
        // Attaching a WebView also marks the hub as visible, which starts the loops when playback
        // is active.
        isMusicHubVisible = true
        syncVisualizerAndProgressLoops()
    }

    fun isMusicSessionActive(): Boolean = isMusicActiveSession

    fun isCurrentlyPlaying(): Boolean = isPlayingState

    fun markActivityBackgroundTransition(context: Context) {
        // This timestamp is what isWithinActivityTransitionWindow measures against.
        lastActivityBackgroundTransitionTime = SystemClock.elapsedRealtime()
        val appCtx = context.applicationContext
        // Keep an active playback going in the background: hold audio focus and refresh the media session and service.
        if (isMusicActiveSession && isPlayingState) {
            AndroidAutoManager.requestDrivingAudioFocus(appCtx)
            syncSystemMediaAndService(appCtx)
        }
    }

    fun isWithinActivityTransitionWindow(): Boolean {
        val delta = SystemClock.elapsedRealtime() - lastActivityBackgroundTransitionTime
        // True for 1100 ms after the last background transition was marked, using the monotonic
        // elapsed-realtime clock.
        return delta in 0..1100
    }

    fun setDuckingVolume(duck: Boolean) {
        val target = if (duck) 0.55f else 1.0f
        // currentVolume is updated at once, so the delayed restore after an audio disconnect uses
        // the ducked level. The player write itself is posted to the main thread.
        currentVolume = target
        mainHandler.post { try { exoPlayer?.volume = target } catch (_: Throwable) {} }
    }

    fun isShuffleEnabled(context: Context): Boolean {
        // Reads the stored setting on every call and defaults to false, with no in-memory cache.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHUFFLE_ENABLED, false)
    }
}
