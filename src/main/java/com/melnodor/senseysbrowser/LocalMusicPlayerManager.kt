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
package com.melnodor.senseysbrowser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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
import android.util.LruCache
import android.util.Size
import android.webkit.WebView
import androidx.media3.exoplayer.ExoPlayer
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * 本地音乐播放管理：曲库、播放队列、封面缓存，以及外部音频设备断开时的暂停处理。
 */
object LocalMusicPlayerManager {

    private const val ART_URL_PREFIX = "https://senseys.auto.local/music-art?id="
    private const val PREFS_NAME = "senseys_local_music_prefs"
    private const val KEY_CUSTOM_SAF_FOLDERS = "custom_saf_tree_uris"
    private const val KEY_DURATION_CACHE = "saf_duration_cache_v1"
    private const val KEY_FAVORITE_IDS = "fav_track_ids"
    private const val KEY_ID3_META_CACHE = "saf_id3_meta_cache_v3"
    const val SCOPE_ALL = "ALL"
    const val SCOPE_FAVS = "FAVS"
    private const val KEY_LAST_SCOPE = "last_played_scope"
    private const val KEY_LAST_TRACK_ID = "last_played_track_id"
    private const val KEY_REPEAT_MODE = "music_repeat_mode"
    private const val KEY_SHUFFLE = "music_shuffle_enabled"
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
                val hz = if (WelcomeVoiceManager.isInCarEnvironment(wv.context)) (1000L / 25L) else (1000L / 41L)
                mainHandler.postDelayed(this, hz)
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
                setPlaying(false)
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

}
