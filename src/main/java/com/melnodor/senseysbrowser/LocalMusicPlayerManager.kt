/*
 * Keeps local music playback state for a WebView-hosted music page: the scanned library and play
 * queue sit in concurrent lists, cover art, ID3 metadata and durations are cached, and main-thread
 * tickers push progress and spectrum data to the page. Cover lookups go through getCoverArtBytes,
 * which tries embedded art, then a system thumbnail, then an album-art URI, and remembers a miss
 * with the NO_ART_BYTES sentinel; getCoverArtOrDefaultBytes falls back to a cached default canvas.
 * Audio output changes arrive through a BECOMING_NOISY receiver and an AudioDeviceCallback, and
 * both lead into pauseOnExternalAudioDisconnect, which pauses on the main thread unless car
 * projection audio is still active. The device callback does nothing beyond resetting the latency
 * timestamp until registeredMonitorContext is set.
 */

/**
 * 本地音乐播放管理：曲库、播放队列、封面缓存，以及外部音频设备断开时的暂停处理。
 */
package com.melnodor.senseysbrowser

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.ExoPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.Collator
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object LocalMusicPlayerManager {

    const val ART_URL_PREFIX = "https://senseys.auto.local/music-art?id="
    private const val PREFS_NAME = "senseys_local_music_prefs"
    private const val KEY_CUSTOM_SAF_FOLDERS = "custom_saf_tree_uris"
    private const val KEY_DURATION_CACHE = "saf_duration_cache_v1"
    private const val KEY_FAVORITE_IDS = "fav_track_ids"
    private const val KEY_ID3_META_CACHE = "saf_id3_meta_cache_v3"
    const val SCOPE_ALL = "ALL"
    const val SCOPE_FAVS = "FAVS"
    private const val KEY_REPEAT_MODE = "music_repeat_mode"
    private const val KEY_VISUALIZER_ENABLED = "music_visualizer_enabled"
    const val REPEAT_ALL = "ALL"
    const val REPEAT_OFF = "OFF"
    const val REPEAT_ONE = "ONE"

    /** 播放会话是否处于激活态。 */
    @Volatile internal var isMusicActiveSession: Boolean = false

    /** 当前是否正在播放。 */
    @Volatile internal var isPlayingState: Boolean = false

    /** 当前曲目。 */
    @Volatile internal var currentTrack: MusicTrack? = null

    @Volatile private var exoPlayer: ExoPlayer? = null

    /** 当前曲目封面位图缓存。 */
    @Volatile private var cachedActiveArtBitmap: Bitmap? = null
    /** 缓存封面对应的 track id。 */
    @Volatile private var cachedActiveArtTrackId: String = ""
    /** 缓存封面是否为曲目自带封面。 */
    @Volatile private var cachedActiveArtIsCustom: Boolean = false
    /** 默认封面画布字节的内存缓存。 */
    @Volatile private var cachedDefaultCanvasBytes: ByteArray? = null

    /** 表示“已确认无封面”的哨兵值，按引用比较。 */
    internal val NO_ART_BYTES = ByteArray(0)

    /**
     * Extensions are stored lower-case without a leading dot.
     */
    private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "amr")

    /**
     * Bound to the main looper, so every runnable posted here, including both tickers and the
     * deferred pause, runs on the UI thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copy-on-write lists give readers a snapshot, so one thread can iterate while another
     * replaces entries.
     */
    private val folderList = CopyOnWriteArrayList<MusicFolder>()
    /** SAF 曲目时长缓存。 */
    internal val safDurationCache = ConcurrentHashMap<String, Long>()
    /** SAF ID3 元数据缓存。 */
    internal val id3MetaCache = ConcurrentHashMap<String, CachedId3Meta>()
    /** 封面字节 LRU 缓存，按字节数计量。 */
    internal val coverArtCache = object : LruCache<String, ByteArray>(24 * 1024 * 1024) {
        // Entries are weighed by byte length against the 24 MiB (25,165,824 byte) budget, so a 300
        // KB cover uses 300 KB of it and the empty NO_ART_BYTES sentinel adds nothing to the
        // total.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }
    /** 扫描得到的全部曲目。 */
    internal val allTracks = CopyOnWriteArrayList<MusicTrack>()
    /** 是否已完成过一次扫描。 */
    @Volatile private var hasScannedOnce: Boolean = false
    /** 当前播放队列。 */
    internal val activeQueue = CopyOnWriteArrayList<MusicTrack>()
    private val shuffleHistory = ArrayList<String>()
    @Volatile private var activeScope: String = SCOPE_ALL
    /** 当前音量。 */
    @Volatile
    internal var currentVolume: Float = 1.0f
    /** 当前挂载的 WebView 弱引用。 */
    @Volatile
    private var attachedWebViewRef: WeakReference<WebView>? = null
    /** 进度条 Ticker：仅音乐页真实前台 + 播放中 + WebView 存活时运行。 */
    private val progressTickerRunnable = object : Runnable {
        // Visibility is checked before pushing, so a hidden page gets no final update. The
        // runnable reposts itself every 750 ms only while the page is visible, a session is
        // active, playback is running and the WebView is still reachable; once any of these fails,
        // the chain ends until something posts it again.
        override fun run() {
            if (!isMusicHubVisible || !isHostScreenVisible) return
            pushProgressToWebView()
            if (isMusicHubVisible && isHostScreenVisible && isMusicActiveSession && isPlayingState && attachedWebViewRef?.get() != null) {
                mainHandler.postDelayed(this, 750L)
            }
        }
    }
    /** 频谱音频处理器。 */
    internal val spectrumProcessor: SpectrumAudioProcessor = SpectrumAudioProcessor()
    /** 宿主页面是否可见。 */
    @Volatile private var isHostScreenVisible: Boolean = true
    /** 上次推送的频谱数据。 */
    private val lastSentSpectrum = FloatArray(24)
    /** 上次推送的低音脉冲值，-1 表示尚未推送。 */
    private var lastSentBassPulse = -1f
    /** 音乐页是否可见。 */
    @Volatile private var isMusicHubVisible: Boolean = false
    /** 可视化开关的缓存值。 */
    @Volatile private var isVisualizerEnabledCached: Boolean = true
    @Volatile private var hasLoadedVisualizerPref: Boolean = false
    @Volatile private var isNoisyReceiverRegistered: Boolean = false
    @Volatile private var lastActivityBackgroundTransitionTime: Long = 0L
    /** 收到 AUDIO_BECOMING_NOISY 广播时暂停播放。 */
    private val audioBecomingNoisyReceiver = object : BroadcastReceiver() {
        // Acts only on the exact BECOMING_NOISY action and a non-null context, so any other
        // broadcast delivered to this receiver is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY && context != null) {
                pauseOnExternalAudioDisconnect(context)
            }
        }
    }
    @Volatile private var isAudioDeviceCallbackRegistered: Boolean = false
    /** 供设备回调使用的 Context。 */
    private var registeredMonitorContext: Context? = null
    /** 最近一次延迟检测的时间戳，0 表示需要重新检测。 */
    @Volatile private var lastLatencyCheckMs: Long = 0L
    /** 缓存的音频输出延迟（毫秒）。 */
    @Volatile private var cachedAudioLatencyMs: Long = 45L
    /**
     * 音频输出设备变化回调：
     * - 新增设备时，按 Android Auto 投屏音频是否激活决定 ExoPlayer 是否自行处理 BECOMING_NOISY；
     * - 移除媒体耳机类设备时暂停；仅移除 SCO 时，若已无其他外部耳机才暂停。
     */
    private val audioOutputDeviceCallback = object : AudioDeviceCallback() {
        // A new output device invalidates the latency estimate. ExoPlayer is left to handle
        // BECOMING_NOISY itself only when projection audio is inactive, so its own noisy handling
        // does not pause playback while a projection output is present.
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            lastLatencyCheckMs = 0L
            val ctx = registeredMonitorContext ?: return
            exoPlayer?.setHandleAudioBecomingNoisy(!isAndroidAutoProjectionAudioActive(ctx))
        }

        // Only sink devices count. The loop stops at the first removed media headset, since that
        // alone decides a pause. A removed SCO link only pauses when no other headset or
        // projection output remains: removing SCO while A2DP stays connected keeps playing.
        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            lastLatencyCheckMs = 0L
            val ctx = registeredMonitorContext ?: return
            var mediaHeadsetRemoved = false
            var btScoRemoved = false
            for (dev in removedDevices) {
                if (!dev.isSink) continue
                if (isMediaHeadsetOrBtSinkType(dev.type)) {
                    mediaHeadsetRemoved = true
                    break
                }
                if (dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    btScoRemoved = true
                }
            }
            if (mediaHeadsetRemoved || (btScoRemoved && !hasAnyExternalMediaHeadsetConnected(ctx))) {
                pauseOnExternalAudioDisconnect(ctx)
            }
        }
    }
    /** 频谱推送 Ticker：仅在可视化应运行且 WebView 存活时继续调度。 */
    private val spectrumTickerRunnable = object : Runnable {
        // Each tick recomputes its delay from the current WebView context: integer division gives
        // 40 ms (25 pushes per second) in a car environment and 24 ms (about 41 per second)
        // elsewhere. It reposts only if the visualizer should still run after the push.
        override fun run() {
            if (!shouldRunVisualizerNow()) return
            val wv = attachedWebViewRef?.get() ?: return
            pushSpectrumToWebView()
            if (shouldRunVisualizerNow()) {
                val delayMs = if (WelcomeVoiceManager.isInCarEnvironment(wv.context)) (1000L / 25L) else (1000L / 41L)
                mainHandler.postDelayed(this, delayMs)
            }
        }
    }
    /**
     * Each is a single-thread executor, so tasks given to the same executor run one at a time in
     * the order they were submitted.
     */
    private val scanExecutor = Executors.newSingleThreadExecutor()
    private val durationExecutor = Executors.newSingleThreadExecutor()
    private val activeTrackMetaExecutor = Executors.newSingleThreadExecutor()

    /**
     * 默认封面画布字节：
     * 1) 优先读取内置资源 default_music_canvas；
     * 2) 资源读取失败时，用 [AndroidAutoManager.getDefaultMediaArtBitmap] 编码为 JPEG 兜底。
     */
    fun getDefaultCanvasBytes(context: Context): ByteArray? {
        // Only a non-empty cached array is reused; an empty one causes the bytes to be loaded
        // again.
        cachedDefaultCanvasBytes?.takeIf { it.isNotEmpty() }?.let { return it }
        try {
            // The raw resource bytes are returned exactly as stored, with no decoding or
            // re-encoding.
            val bytes = context.applicationContext.resources
                .openRawResource(R.drawable.default_music_canvas)
                .use { it.readBytes() }
            if (bytes.isNotEmpty()) {
                cachedDefaultCanvasBytes = bytes
                return bytes
            }
            return null
        } catch (_: Throwable) {
        }
        // Runs only if reading the resource threw. The fallback bitmap is encoded as JPEG at
        // quality 90 and cached the same way.
        return try {
            val bmp = AndroidAutoManager.getDefaultMediaArtBitmap(context) ?: return null
            val bytes = ByteArrayOutputStream().also { stream ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            }.toByteArray()
            if (bytes.isNotEmpty()) {
                cachedDefaultCanvasBytes = bytes
                bytes
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Media Session 专用的封面解码：
     * - 先读取尺寸，用 [BitmapFactory.Options.inSampleSize] 把宽高降到 1024 以内；
     * - 再交给 [AndroidAutoManager.scaleBitmapForMediaSession] 缩放到 512。
     */
    private fun decodeMediaSessionBitmapFromBytes(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty()) return null
        return try {
            // The first decode only fills in outWidth and outHeight, without allocating pixels,
            // and a value of zero or less means the bytes are not a decodable image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            if (w <= 0 || h <= 0) return null
            val targetSize = 512
            var sampleSize = 1
            // Doubles the sample size until both sides fit within 1024. For a 3000x2000 image the
            // sample size goes 1, 2, 4: at 4 the sides are 750x500, so the decoded bitmap is about
            // that size before it is scaled toward 512.
            while (w / sampleSize > targetSize * 2 || h / sampleSize > targetSize * 2) {
                sampleSize *= 2
            }
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null
            AndroidAutoManager.scaleBitmapForMediaSession(raw, targetSize)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 清空 coverArt / id3 / duration 三大缓存。
     *
     * @return 清理前三个缓存的估算字节数
     */
    fun trimMemoryCaches(): Long {
        // Each cache is cleared in its own runCatching, so a failure in one does not stop the
        // other from being cleared.
        var released = 0L
        runCatching {
            released += coverArtCache.size().toLong().coerceAtLeast(0L)
            coverArtCache.evictAll()
        }
        runCatching {
            // This is an estimate, not a measurement: 256 bytes per ID3 entry and 64 per duration.
            // With 10 ID3 and 20 duration entries it adds 2,560 + 1,280 = 3,840 bytes to the
            // cover-art byte count.
            released += id3MetaCache.size.toLong() * 256L + safDurationCache.size.toLong() * 64L
            id3MetaCache.clear()
            safDurationCache.clear()
        }
        return released
    }

    /**
     * 读取曲目封面字节：依次尝试内嵌封面、系统缩略图（Android 10+ 的 content URI）、专辑封面 URI；
     * 都没有时记入 [NO_ART_BYTES] 并返回 null。
     */
    fun getCoverArtBytes(context: Context, trackId: String): ByteArray? {
        // The identity check matters: only the shared sentinel means a lookup already found no
        // art. Only non-empty arrays are otherwise stored, so any other hit is real image data.
        coverArtCache.get(trackId)?.let { cached ->
            return if (cached === NO_ART_BYTES) null else cached
        }

        // The current track is accepted even when it is missing from the library, for example
        // before a scan has filled allTracks. An id that matches neither returns null and caches
        // nothing.
        val track = allTracks.find { it.id == trackId }
            ?: currentTrack?.takeIf { it.id == trackId }
            ?: return null
        // The retriever is released in finally, whether or not the embedded-picture lookup throws.
        val retriever = MediaMetadataRetriever()

        try {
            retriever.setDataSource(context, Uri.parse(track.uriString))
            val embed = retriever.embeddedPicture
            if (embed != null && embed.isNotEmpty()) {
                coverArtCache.put(trackId, embed)
                return embed
            }
        } catch (_: Exception) {
        } finally {
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }

        // ContentResolver.loadThumbnail exists only from API 29, and only content URIs go through
        // it. The 512x512 thumbnail is re-encoded as JPEG at quality 88.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && track.uriString.startsWith("content://")) {
            try {
                val bitmap = context.contentResolver.loadThumbnail(
                    Uri.parse(track.uriString),
                    Size(512, 512),
                    null
                )
                val bytes = ByteArrayOutputStream().also { stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)
                }.toByteArray()
                if (bytes.isNotEmpty()) {
                    coverArtCache.put(trackId, bytes)
                    return bytes
                }
            } catch (_: Exception) {
            }
        }

        // A failure in one source falls through to the next, so a broken album-art URI still ends
        // at the sentinel.
        if (track.albumArtUri.isNotBlank()) {
            try {
                context.contentResolver.openInputStream(Uri.parse(track.albumArtUri))?.use { input ->
                    val bytes = input.readBytes()
                    if (bytes.isNotEmpty()) {
                        coverArtCache.put(trackId, bytes)
                        return bytes
                    }
                }
            } catch (_: Exception) {
            }
        }

        // Caching the miss means later calls for this id return null from the cache without
        // opening the file again, until the entry is evicted or trimMemoryCaches clears it.
        coverArtCache.put(trackId, NO_ART_BYTES)
        return null
    }

    /**
     * 读取曲目封面；trackId 为空白、为 "__default__" 或曲目无封面时返回默认封面画布。
     */
    fun getCoverArtOrDefaultBytes(context: Context, trackId: String): ByteArray? {
        // A blank id or the "__default__" marker skips the track lookup entirely.
        if (trackId.isBlank() || trackId == "__default__") return getDefaultCanvasBytes(context)
        return getCoverArtBytes(context, trackId) ?: getDefaultCanvasBytes(context)
    }

    /** 是否为耳机、蓝牙 A2DP/LE、USB 或助听器这类媒体输出设备。 */
    private fun isMediaHeadsetOrBtSinkType(type: Int): Boolean = when (type) {
        // SCO is left out on purpose; the removal callback handles it separately because an SCO
        // link can drop while a media headset stays connected.
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> true
        else -> false
    }

    /**
     * 在车机环境下，判断 Android Auto 投屏音频是否激活（存在 [AudioDeviceInfo.TYPE_REMOTE_SUBMIX] 输出）。
     */
    private fun isAndroidAutoProjectionAudioActive(context: Context): Boolean {
        // Returns false outside a car environment even if a remote-submix output exists, and false
        // when the audio service is missing or any call throws.
        return try {
            if (!WelcomeVoiceManager.isInCarEnvironment(context)) return false
            val am = (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return false
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.isSink && it.type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX
            }
        } catch (_: Exception) {
            false
        }
    }

    /** 是否仍有外部媒体耳机类输出设备（或投屏音频输出）连接。 */
    private fun hasAnyExternalMediaHeadsetConnected(context: Context): Boolean {
        // A remote-submix output counts as connected here. A failure returns false, which lets an
        // SCO removal go on to pause playback.
        return try {
            val am = (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return false
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.isSink && (
                    isMediaHeadsetOrBtSinkType(it.type) ||
                    it.type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX
                )
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 外部音频设备断开时的处理：在主线程执行（已在主线程时直接执行），
     * Android Auto 投屏音频仍激活时不暂停。
     */
    private fun pauseOnExternalAudioDisconnect(context: Context) {
        // Resetting the latency timestamp forces a new latency check after any disconnect.
        val appCtx = context.applicationContext
        lastLatencyCheckMs = 0L
        // Projection audio is checked again when the runnable runs, not when it is posted, so a
        // projection output that appears in between still prevents the pause.
        val action = Runnable {
            if (!isAndroidAutoProjectionAudioActive(appCtx)) {
                pause(appCtx)
                BackgroundAudioService.updatePlaybackState(appCtx)
            }
        }
        // Running inline on the main thread avoids a one-message delay; from the device callback
        // or other threads the work is posted to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run()
        } else {
            mainHandler.post(action)
        }
    }

    private const val KEY_SHUFFLE_ENABLED = "music_shuffle_enabled"
    @Volatile private var hostAppInForeground = true
    @Volatile private var visualizerPreferenceEnabled = true
    @Volatile private var visualizerPrefLoaded = false
    /**
     * The last route-based delay from resolveAudioOutputDelayMs, reused for 3 seconds. It is 45 ms
     * until the first check runs.
     */
    @Volatile private var cachedOutputLatencyMs: Long = 45L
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
        SpectrumAudioProcessor.analysisActive = (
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

    // ─── Settings Management ─────────────────────────────────────────────
    fun toggleShuffle(context: Context): Boolean {
        val active = !isShuffleEnabled(context)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SHUFFLE_ENABLED, active).apply()
        shuffleHistory.clear()
        pushPlaybackStateToWebView(context)
        return active
    }

    fun getRepeatMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return when (prefs.getString(KEY_REPEAT_MODE, REPEAT_ALL)) {
            REPEAT_OFF -> REPEAT_OFF; REPEAT_ONE -> REPEAT_ONE; else -> REPEAT_ALL
        }
    }

    fun cycleRepeatMode(context: Context): String {
        val next = when (getRepeatMode(context)) {
            REPEAT_ALL -> REPEAT_ONE
            REPEAT_ONE -> REPEAT_OFF
            else -> REPEAT_ALL
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_REPEAT_MODE, next).apply()
        mainHandler.post {
            applyPlayerRepeatMode(context)
            pushPlaybackStateToWebView(context)
        }
        return next
    }

    fun getFavoriteIds(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_FAVORITE_IDS, "") ?: ""
        return raw.split('|').map { it.trim() }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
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
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_FAVORITE_IDS, set.joinToString("|")).apply()
        // If currently viewing favorite scope, rebuild queue on the fly
        if (activeScope == SCOPE_FAVS) {
            rebuildActiveQueueForScope(context, SCOPE_FAVS)
        }
        pushPlaybackStateToWebView(context)
        return isFav
    }

    private fun getSavedCustomSafUris(context: Context): MutableList<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_CUSTOM_SAF_FOLDERS, "") ?: ""
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct().toMutableList()
    }

    fun addCustomSafFolder(context: Context, treeUri: Uri) {
        val appCtx = context.applicationContext
        val uriStr = treeUri.toString()
        val uris = getSavedCustomSafUris(appCtx)
        if (!uris.contains(uriStr)) {
            uris.add(0, uriStr)
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CUSTOM_SAF_FOLDERS, uris.joinToString("\n"))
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
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CUSTOM_SAF_FOLDERS, uris.joinToString("\n"))
                .apply()
        }
        if (activeScope == "FOLDER:SAF:$safUriStr") activeScope = SCOPE_ALL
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
            val raw = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_DURATION_CACHE, null) ?: return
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
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_DURATION_CACHE, obj.toString()).apply()
        } catch (e: Exception) {
        }
    }

    private fun loadPersistedId3MetaCache(appCtx: Context) {
        if (id3MetaCache.isNotEmpty()) return
        try {
            val raw = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ID3_META_CACHE, null) ?: return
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
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_ID3_META_CACHE, root.toString()).apply()
        } catch (e: Exception) {
        }
    }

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

    private fun extractFolderFromPath(rawPath: String, isRelativePath: Boolean): Pair<String, String> {
        if (rawPath.isBlank()) return "Müzikler" to "Dahili Hafıza"
        
        var folderName = "Müzikler"
        var displayPath = ""

        if (isRelativePath) {
            val clean = rawPath.trim().trimEnd('/', '\\')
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
            .replace(Regex("\\s+"), " ")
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
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedScope = prefs.getString(KEY_LAST_PLAYED_SCOPE, SCOPE_ALL) ?: SCOPE_ALL
        val savedId = prefs.getString(KEY_LAST_PLAYED_TRACK_ID, null)
        
        activeScope = savedScope
        rebuildActiveQueueForScope(appCtx, activeScope)
        
        val resolved = activeQueue.firstOrNull { it.id == savedId } 
            ?: allTracks.firstOrNull { it.id == savedId } 
            ?: activeQueue.firstOrNull()
            
        currentTrack = resolved
    }

    private fun rebuildActiveQueueForScope(context: Context, scope: String) {
        val filtered = if (scope == SCOPE_ALL) {
            allTracks.toList()
        } else if (scope == SCOPE_FAVS) {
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
            activeScope = SCOPE_ALL
            activeQueue.addAll(allTracks)
        }
    }

    fun getActiveScopeDisplayLabel(context: Context): String {
        return when {
            activeScope == SCOPE_ALL -> "Tüm Müzikler (${activeQueue.size})"
            activeScope == SCOPE_FAVS -> "Favori Şarkılar (${activeQueue.size})"
            activeScope.startsWith("FOLDER:") -> {
                val folderId = activeScope.removePrefix("FOLDER:")
                val folderTitle = folderList.find { it.id == folderId }?.name ?: activeQueue.firstOrNull()?.folderName ?: "Klasör"
                "Klasör: $folderTitle (${activeQueue.size})"
            }
            else -> "Müzik Çalar"
        }
    }

    fun playAll(context: Context, startTrackId: String? = null, forceShuffle: Boolean? = null) {
        playInScope(context, SCOPE_ALL, startTrackId, forceShuffle)
    }

    fun playFolder(context: Context, folderId: String, startTrackId: String? = null, forceShuffle: Boolean? = null) {
        playInScope(context, "FOLDER:$folderId", startTrackId, forceShuffle)
    }

    fun playFavorites(context: Context, startTrackId: String? = null) {
        playInScope(context, SCOPE_FAVS, startTrackId, null)
    }

    /**
     * One private preferences file holds the shuffle flag, the last played track id and the scope
     * it was played in.
     */
    private const val KEY_LAST_PLAYED_TRACK_ID = "last_played_track_id"
    private const val KEY_LAST_PLAYED_SCOPE = "last_played_scope"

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
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHUFFLE_ENABLED, forceShuffle).apply()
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

        // The audio passes through spectrumProcessor, and the sink reports each buffer's PTS, its
        // audible position and play/pause/flush, which the spectrum snapshot is timed against.
        val renderersFactory = object : DefaultRenderersFactory(appCtx) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                object : ForwardingAudioSink(DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf<AudioProcessor>(spectrumProcessor)).build()) {
                    override fun getCurrentPositionUs(sourceEnded: Boolean): Long = super.getCurrentPositionUs(sourceEnded).also {
                        if (it != AudioSink.CURRENT_POSITION_NOT_SET) SpectrumAudioProcessor.updateAudiblePositionUs(it)
                    }
                    override fun handleBuffer(buffer: java.nio.ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
                        spectrumProcessor.onSinkInputBuffer(buffer, presentationTimeUs)
                        return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
                    }
                    override fun play() { super.play(); SpectrumAudioProcessor.onSinkPlay() }
                    override fun pause() { super.pause(); SpectrumAudioProcessor.onSinkPause() }
                    override fun flush() { super.flush(); SpectrumAudioProcessor.onSinkFlush() }
                }
        }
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
        ep.repeatMode = if (rep == REPEAT_ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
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

            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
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
            activeTrackMetaExecutor.execute { resolveActiveTrackMetaAndArtworkImmediately(track, appCtx) }
        }
    }

    private fun onCurrentTrackEnded(appCtx: Context) {
        val rep = getRepeatMode(appCtx)
        if (rep == REPEAT_ONE) {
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
        if (!isShuffleEnabled(appCtx) && rep == REPEAT_OFF && curIdx == activeQueue.lastIndex) {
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

    internal data class CachedId3Meta(
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long
    )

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
                put("art", "$ART_URL_PREFIX${Uri.encode(id)}")
                put("durMs", durationMs)
                put("folderId", folderId)
                put("folderName", folderName)
                put("folderPath", folderPath)
                put("fav", isFav)
            }
        }
    }
}
