/*
 * Tracks one driving trip at a time: distance, speed, breaks and car connect/disconnect, and keeps
 * trip history plus a checkpoint of the running trip in files. ensureInitialized loads history and
 * restores a crashed trip once, before other work relies on that state. Car callbacks either
 * auto-start a trip or move a running trip into and out of a pending car-exit break. While a trip
 * runs, the ticker drives the periodic checks on the main thread and tells registered listeners to
 * refresh. Trip fields are changed under stateLock, while volatile flags are read without it;
 * toasts go through mainHandler and reverse geocoding goes to its own thread pool.
 */
package com.melnodor.senseysbrowser

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TripTrackerManager {

    private const val PREFS_TRIP_CONFIG = "senseys_trip_prefs_v1"
    /**
     * Persisted file names include the _v1 suffix, so renaming any of them leaves files already
     * written under the old name unread.
     */
    private const val HISTORY_FILE_NAME = "senseys_trip_history_v1.json"
    private const val HISTORY_BACKUP_FILE_NAME = "senseys_trip_history_v1.bak"
    private const val ACTIVE_CHECKPOINT_FILE_NAME = "senseys_active_trip_checkpoint_v1.json"

    private const val STATIONARY_RADIUS_METERS = 36f
    private const val STATIONARY_SPEED_THRESHOLD_KMH = 3.2f
    /**
     * 3L * 60L * 1000L = 180,000 ms, which is three minutes.
     */
    private const val AUTO_BREAK_THRESHOLD_MS = 3L * 60L * 1000L
    private const val AUTO_RESUME_DISTANCE_METERS = 50f
    private const val AUTO_RESUME_SPEED_KMH = 6.5f

    private const val MANUAL_SAFETY_RESUME_SPEED_KMH = 22f
    private const val MANUAL_SAFETY_RESUME_DIST_METERS = 160f
    /**
     * 30L * 60L * 1000L = 1,800,000 ms, which is thirty minutes after leaving the car.
     */
    private const val CAR_EXIT_AUTO_SAVE_TIMEOUT_MS = 30L * 60L * 1000L

    private const val MAX_POLYLINE_POINTS = 720
    private const val POLYLINE_MIN_STEP_METERS = 35f

    private const val WAYPOINT_CHECK_DISTANCE_METERS = 4200f

    /**
     * Posts UI work such as toasts, trip start and the ticker to the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued tasks one at a time, in submission order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * A cached pool, so several geocode lookups can run at once without blocking the disconnect
     * path.
     */
    private val geocodeExecutor = Executors.newCachedThreadPool()

    /**
     * Iteration works on a snapshot, so a listener that unregisters itself during
     * notifyStateChanged does not disturb the loop.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Duplicates are detected by equals(), so the same lambda reference must be passed later to
     * unregisterListener.
     */
    fun registerListener(listener: () -> Unit) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Each listener's exception is swallowed so the remaining listeners still run; callbacks
     * execute on whichever thread calls this.
     */
    private fun notifyStateChanged() {
        for (l in listeners) {
            try {
                l.invoke()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Guards the one-time initialization and the car connect/disconnect state changes below.
     */
    private val stateLock = Any()

    /**
     * Set by ensureInitialized and setHostScreenVisible; if it is still null, the ticker stops
     * rescheduling.
     */
    @Volatile
    private var appContextRef: Context? = null

    @Volatile
    private var historyLoaded = false

    private val savedTrips = CopyOnWriteArrayList<CompletedTripRecord>()

    private var activeLocationListener: LocationListener? = null
    private var passiveSpeedLocationListener: LocationListener? = null
    /**
     * Reset to 0 each time the passive watcher starts or stops, so the count never carries over
     * between watch sessions.
     */
    internal var passiveSpeedConsecutiveFastFixes = 0

    @Volatile
    internal var isTripActive = false

    @Volatile
    private var pendingStartAfterPermission = false

    @Volatile
    private var isHostForegroundVisible = false

    /**
     * Blocks speed-based and car-connect auto-start; among these methods, only onCarDisconnected
     * clears it.
     */
    @Volatile
    internal var suppressAutoStartUntilCarDisconnect = false

    private var activeTripId: String = ""
    private var tripStartTimeMs: Long = 0L
    private var continuousDriveSegmentStartMs: Long = 0L
    private var completedBreaksTotalMs: Long = 0L

    private var totalDistanceMeters: Double = 0.0
    private var maxSpeedKmh: Float = 0f
    /**
     * NaN means no fix yet; onCarDisconnected skips geocoding when the position is still NaN.
     */
    private var startLat: Double = Double.NaN
    private var startLon: Double = Double.NaN
    private var startLocationLabel: String = "Konum Alınıyor..."

    private var currentLat: Double = Double.NaN
    private var currentLon: Double = Double.NaN
    private var currentLocationLabel: String = "GPS Bekleniyor..."
    /**
     * -1 stands for an accuracy that is not known yet.
     */
    private var currentGpsAccuracyMeters: Float = -1f
    private var liveSpeedKmh: Float = 0f

    private var maxSpeedLocationLabel: String = ""
    private var prevValidSpeedKmh: Float = 0f

    private var stationarySinceMs: Long = 0L
    private var stationaryAnchorLat: Double = Double.NaN
    private var stationaryAnchorLon: Double = Double.NaN

    @Volatile
    private var isOnBreak = false

    @Volatile
    private var isManualBreakMode = false
    private var manualBreakMovingCount = 0
    private var activeBreakStartMs: Long = 0L
    private var activeBreakLat: Double = Double.NaN
    private var activeBreakLon: Double = Double.NaN
    private var activeBreakLocationLabel: String = ""
    private var activeBreaks = mutableListOf<TripBreakRecord>()

    private var lastAcceptedLoc: Location? = null
    private var lastAcceptedTimeMs: Long = 0L

    private val activeWaypoints = mutableListOf<String>()
    private var lastWaypointGeocodedLoc: Location? = null
    private var lastWaypointGeocodeTimeMs: Long = 0L

    private val activeRoutePoints = mutableListOf<TripPoint>()
    private var lastCheckpointSaveMs: Long = 0L

    private var isSpeedAlertLatched = false
    private var lastSpeedAlertBeepMs: Long = 0L

    /**
     * Set when the car connects during a trip; a disconnect is ignored unless this is true.
     */
    private var wasConnectedToCarDuringTrip = false
    private var carDisconnectConfirmTicks = 0
    private var isCarExitPendingAutoSave = false
    private var isCarExitExtendedBreak = false
    private var carExitDisconnectTimeMs: Long = 0L
    private var carExitArrivalTimeMs: Long = 0L
    private var carExitLat: Double = Double.NaN
    private var carExitLon: Double = Double.NaN
    private var carExitLocationLabel: String = ""
    /**
     * Snapshot of completedBreaksTotalMs taken at the moment of car exit.
     */
    private var carExitPreBreakTotalMs: Long = 0L

    private var lastFatigueHoursReminded = 0

    private var lastMaxSpeedGeocodedVal: Float = 0f

    /**
     * -1 means no sync has happened yet, so the first tick always counts as due.
     */
    private var lastNotificationSyncSec: Long = -1L
    private var lastCarWatchdogCheckSec: Long = -1L

    // Once-per-second tick while a trip is active; stops rescheduling when the trip ends.
    private val tickerRunnable = object : Runnable {
        override fun run() {
            val ctx = appContextRef
            if (isTripActive && ctx != null) {
                pollCarConnectionWatchdogIfNeeded(ctx)

                // A true result ends the loop here without posting again, so the ticker stops for
                // good.
                if (checkCarExitAutoFinishTimeout(ctx)) {
                    return
                }

                checkAutoBreakByTimer(ctx)
                checkFatigueVoiceReminderIfNeeded(ctx)

                syncForegroundNotificationIfNeeded(ctx)

                notifyStateChanged()
                // The ticker reschedules itself only while a trip is active; once it lapses,
                // something must post tickerRunnable again to restart it.
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Double-checked load: the volatile flag lets later calls skip the lock. appContextRef is
     * refreshed on every call. If either load throws, the flag stays false and the next call
     * retries.
     */
    fun ensureInitialized(context: Context) {
        val appCtx = context.applicationContext
        appContextRef = appCtx
        if (historyLoaded) return
        synchronized(stateLock) {
            if (vehicleDetectorManager == null) {
                vehicleDetectorManager = VehicleDetectorManager(
                    context = appCtx,
                    onAutoAction = { action, sourceLabel ->
                        handleAutoAction(action, sourceLabel)
                    }
                )
            }
            if (!historyLoaded) {
                loadHistoryFromDiskSync(appCtx)
                restoreCheckpointIfCrashedSync(appCtx)
                historyLoaded = true
            }
        }
    }

    fun isActive(): Boolean = isTripActive

    /**
     * A start from the vehicle detector starts a trip when auto start on car connect is on; a
     * stop is handled as a car disconnect.
     */
    fun handleAutoAction(action: String, sourceLabel: String) {
        val appCtx = appContextRef ?: return
        when (action) {
            VehicleDetectorManager.ACTION_START -> onCarConnected(appCtx)
            VehicleDetectorManager.ACTION_STOP -> onCarDisconnected(appCtx)
        }
    }

    /**
     * Requires an active trip, so a leftover isOnBreak value after a trip ends reads as false.
     */
    fun isCurrentlyOnBreak(): Boolean = isTripActive && isOnBreak

    /**
     * Reads preferences fresh on every call and clamps each value. For example, a stored
     * consumption of 200 comes back as 150, and an unknown energyType becomes "fuel".
     */
    fun getConfig(context: Context): TripConfig {
        val sp = context.applicationContext.getSharedPreferences(PREFS_TRIP_CONFIG, Context.MODE_PRIVATE)
        return TripConfig(
            autoStartOnCarConnect = sp.getBoolean("autoStartOnCarConnect", false),
            autoStartOnSpeed15 = sp.getBoolean("autoStartOnSpeed15", false),
            energyType = sp.getString("energyType", "fuel")?.takeIf { it == "ev" || it == "fuel" } ?: "fuel",
            consumptionPer100Km = sp.getFloat("consumptionPer100Km", 0f).coerceIn(0f, 150f),
            unitPriceTl = sp.getFloat("unitPriceTl", 0f).coerceIn(0f, 5000f),
            speedLimitKmh = sp.getInt("speedLimitKmh", 0).coerceIn(0, 260),
            speedAlertSound = sp.getBoolean("speedAlertSound", true),
            fatigueVoiceReminder = sp.getBoolean("fatigueVoiceReminder", true)
        )
    }

    /**
     * Merges the JSON into the current settings: missing keys keep their current values, and any
     * energyType other than "ev" becomes "fuel". For example, {"speedLimitKmh":300} stores 260 and
     * leaves the rest unchanged. Malformed JSON writes nothing, but the dashboard JSON is still
     * returned.
     */
    fun updateConfigFromJson(context: Context, jsonStr: String): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        try {
            val json = JSONObject(jsonStr)
            val curr = getConfig(appCtx)

            val energy = json.optString("energyType", curr.energyType).let {
                if (it == "ev") "ev" else "fuel"
            }
            val consumption = json.optDouble("consumptionPer100Km", curr.consumptionPer100Km.toDouble())
                .toFloat()
                .coerceIn(0f, 150f)

            val price = json.optDouble("unitPriceTl", curr.unitPriceTl.toDouble())
                .toFloat()
                .coerceIn(0f, 5000f)

            val limit = json.optInt("speedLimitKmh", curr.speedLimitKmh).coerceIn(0, 260)
            val autoCar = json.optBoolean("autoStartOnCarConnect", curr.autoStartOnCarConnect)
            val autoSpeed = json.optBoolean("autoStartOnSpeed15", curr.autoStartOnSpeed15)
            val speedSound = json.optBoolean("speedAlertSound", curr.speedAlertSound)
            val fatigueVoice = json.optBoolean("fatigueVoiceReminder", curr.fatigueVoiceReminder)

            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so getConfig inside syncPassiveSpeedWatcher sees the new values.
            appCtx.getSharedPreferences(PREFS_TRIP_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean("autoStartOnCarConnect", autoCar)
                .putBoolean("autoStartOnSpeed15", autoSpeed)
                .putString("energyType", energy)
                .putFloat("consumptionPer100Km", consumption)
                .putFloat("unitPriceTl", price)
                .putInt("speedLimitKmh", limit)
                .putBoolean("speedAlertSound", speedSound)
                .putBoolean("fatigueVoiceReminder", fatigueVoice)
                .apply()

            // Clears the speed-alert latch, so the next speed check starts unlatched under the new
            // settings.
            isSpeedAlertLatched = false
            // The auto-start-on-speed toggle may have changed, so the watcher is started or
            // stopped to match.
            syncPassiveSpeedWatcher(appCtx)
            mainHandler.post {
                android.widget.Toast.makeText(appCtx, "✅ Sürüş ve araç ayarları kaydedildi!", android.widget.Toast.LENGTH_SHORT).show()
            }
            notifyStateChanged()
        } catch (_: Exception) {
        }
        return buildFullDashboardJson(appCtx)
    }

    fun setHostScreenVisible(context: Context, visible: Boolean) {
        val appCtx = context.applicationContext
        appContextRef = appCtx
        isHostForegroundVisible = visible
        syncPassiveSpeedWatcher(appCtx)
    }

    // Watches GPS speed while the host screen is visible so a trip can auto-start.
    private fun syncPassiveSpeedWatcher(appCtx: Context) {
        val cfg = getConfig(appCtx)
        val shouldWatch = isHostForegroundVisible &&
            !isTripActive &&
            cfg.autoStartOnSpeed15 &&
            !suppressAutoStartUntilCarDisconnect &&
            SmartWeatherHelper.hasLocationPermission(appCtx)
        if (!shouldWatch) {
            stopPassiveSpeedWatcher(appCtx)
            return
        }
        // Already watching, so repeated calls do nothing.
        if (passiveSpeedLocationListener != null) return

        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        passiveSpeedConsecutiveFastFixes = 0
        val listener = PassiveSpeedWatchListener(appCtx)
        // The field is set before the request is posted, so a second call arriving in the meantime
        // returns at the check above instead of registering twice.
        passiveSpeedLocationListener = listener
        mainHandler.post {
            val registered = runCatching {
                if (runCatching { lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) }.getOrNull() == true) {
                    // Requests GPS fixes at most every 3000 ms and 12 m apart, delivered on the
                    // main looper.
                    lm.requestLocationUpdates(
                        android.location.LocationManager.GPS_PROVIDER,
                        3000L,
                        12f,
                        listener,
                        Looper.getMainLooper()
                    )
                    true
                } else false
            }.getOrDefault(false)
            // With GPS off or the request refused, the field is cleared so that a later call can register.
            if (!registered && passiveSpeedLocationListener === listener) passiveSpeedLocationListener = null
        }
    }

    internal fun stopPassiveSpeedWatcher(appCtx: Context) {
        val l = passiveSpeedLocationListener ?: return
        // The field is cleared before removeUpdates, so a failure inside removeUpdates still
        // leaves the watcher marked as stopped.
        passiveSpeedLocationListener = null
        passiveSpeedConsecutiveFastFixes = 0
        try {
            (appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(l)
        } catch (_: Exception) {
        }
    }

    fun onLocationPermissionGranted(context: Context) {
        val appCtx = context.applicationContext
        // A start postponed for the permission prompt runs now; otherwise the new permission may
        // allow the passive watcher to start.
        if (pendingStartAfterPermission) {
            pendingStartAfterPermission = false
            mainHandler.post { startTrip(context) }
        } else {
            syncPassiveSpeedWatcher(appCtx)
        }
    }

    fun onCarConnected(context: Context) {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        if (!isTripActive) {
            val cfg = getConfig(appCtx)
            if (cfg.autoStartOnCarConnect && !suppressAutoStartUntilCarDisconnect && SmartWeatherHelper.hasLocationPermission(appCtx)) {
                mainHandler.post {
                    // Checked again on the main thread because a trip may have started, or
                    // suppression been set, between the post and this run.
                    if (!isTripActive && !suppressAutoStartUntilCarDisconnect) {
                        startTrip(appCtx, isAutoStarted = true)
                    }
                }
            }
            return
        }

        val now = System.currentTimeMillis()
        var resumedFromCarExit = false
        synchronized(stateLock) {
            // Re-checked under the lock because the trip can end between the unlocked test above
            // and this point.
            if (!isTripActive) return
            wasConnectedToCarDuringTrip = true
            carDisconnectConfirmTicks = 0
            // Back in the car before the auto-save timeout: close the break and keep tracking.
            if (isCarExitPendingAutoSave) {
                isCarExitPendingAutoSave = false
                isCarExitExtendedBreak = false
                carExitDisconnectTimeMs = 0L

                if (isOnBreak) {
                    exitBreakLocked(now)
                }

                // The stationary anchor restarts at the current position and time, so stationary
                // timing counts from the return to the car rather than from the earlier stop.
                stationarySinceMs = now
                stationaryAnchorLat = currentLat
                stationaryAnchorLon = currentLon
                lastAcceptedTimeMs = now

                resumedFromCarExit = true
            }
        }

        // The checkpoint, notification and toast are handled outside the lock, and only when a
        // pending car exit was actually cancelled.
        if (resumedFromCarExit) {
            saveActiveCheckpointAsync(appCtx)
            syncForegroundNotificationIfNeeded(appCtx, force = true)
            mainHandler.post {
                android.widget.Toast.makeText(appCtx, "🚗 Araca dönüldü! Mola kaydedildi, sürüş takibi kaldığı yerden devam ediyor.", android.widget.Toast.LENGTH_LONG).show()
            }
            notifyStateChanged()
        }
    }

    fun onCarDisconnected(context: Context) {
        val appCtx = context.applicationContext
        // Cleared even when no trip is active, so unplugging the car always re-enables auto-start.
        suppressAutoStartUntilCarDisconnect = false
        if (!isTripActive) return

        val now = System.currentTimeMillis()
        var extendedMode = false
        var exitLatToResolve = Double.NaN
        var exitLonToResolve = Double.NaN

        synchronized(stateLock) {
            // Repeated disconnects are ignored while a car exit is already pending, which keeps
            // the first arrival time and location.
            if (!isTripActive || !wasConnectedToCarDuringTrip || isCarExitPendingAutoSave) return

            // A break already in progress counts as the arrival time.
            val breakStartActual = if (isOnBreak && activeBreakStartMs > 0) activeBreakStartMs else now
            // Leaving the car during a manual break marks the car exit as extended.
            val isExtended = isOnBreak && isManualBreakMode

            extendedMode = isExtended
            isCarExitPendingAutoSave = true
            isCarExitExtendedBreak = isExtended
            carDisconnectConfirmTicks = 0

            carExitDisconnectTimeMs = now
            carExitArrivalTimeMs = breakStartActual
            carExitLat = currentLat
            carExitLon = currentLon
            carExitLocationLabel = currentLocationLabel
            carExitPreBreakTotalMs = completedBreaksTotalMs
            liveSpeedKmh = 0f

            // With no break running, an automatic break starts at the disconnect time.
            if (!isOnBreak) {
                enterBreakLocked(appCtx, now, isManual = false)
            }
            exitLatToResolve = carExitLat
            exitLonToResolve = carExitLon
        }

        if (!exitLatToResolve.isNaN() && !exitLonToResolve.isNaN()) {
            // Geocoding runs off the lock with coordinates copied inside it, so later fixes cannot
            // change which position is looked up.
            geocodeExecutor.execute {
                onCarDisconnectedResolveExit(appCtx, exitLatToResolve, exitLonToResolve)
            }
        }

        saveActiveCheckpointAsync(appCtx)
        syncForegroundNotificationIfNeeded(appCtx, force = true)

        // extendedMode was captured under the lock and is handed to the main-thread notice.
        mainHandler.post {
            onCarDisconnectedNotifyExtended(extendedMode, appCtx)
        }

        notifyStateChanged()
    }

    /**
     * Replaces the car-exit label with the resolved parking place name and records the exit
     * place for the weather code. The name is written only if the exit is still pending; if the
     * lookup fails, the label stays.
     */
    private fun onCarDisconnectedResolveExit(appCtx: Context, lat: Double, lon: Double) {
        try {
            val parkPlace = SmartWeatherHelper.resolvePlaceNameForTripBlocking(appCtx, lat, lon)
            if (parkPlace.isNotBlank()) {
                synchronized(stateLock) {
                    if (isTripActive && isCarExitPendingAutoSave) {
                        carExitLocationLabel = parkPlace
                        activeBreakLocationLabel = parkPlace
                    }
                }
                saveActiveCheckpointAsync(appCtx)
                notifyStateChanged()
            }
        } catch (e: Exception) {
        }
        val lastLoc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
        }
        WeatherTripManager.saveCarExitLocationHistory(
            appCtx = appCtx,
            location = lastLoc,
            eventType = "disconnect",
            timeMillis = System.currentTimeMillis()
        )
    }

    private fun onCarDisconnectedNotifyExtended(isExtendedMode: Boolean, appCtx: Context) {
        val timeDisplay = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val title = if (isExtendedMode) {
            "🚘 Uzun Mola (Yürüyüş) Modu Aktif: $timeDisplay"
        } else {
            "🚘 Araç Bağlantısı Kesildi: $timeDisplay"
        }
        val text = if (isExtendedMode) {
            "Ara verdiğiniz için yol kilitlendi. Silah arkadaşımız/şoför dönüp araca bağlandığında otomatik olarak devam edilecek."
        } else {
            "Mola başladı (Yol durduruldu). Hızlıca araca dönerseniz etkinlik düzensiz sayılmaz."
        }

        SmartWeatherHelper.sendLocalNotification(appCtx, title, text)
        val toastMsg = if (isExtendedMode) {
            "🚗 Araç bağlantısı kesildi: Uzun mola modunda (yürüyüş kilitli). Araca dönünce otomatik devam edecek."
        } else {
            "🚗 Araç bağlantısı kesildi: Mola moduna alındı. 30 dk dönülmezse otomatik kaydedilecek."
        }
        Toast.makeText(appCtx, toastMsg, Toast.LENGTH_LONG).show()
    }

    /**
     * This changes a pending car exit into an extended break, which checkCarExitAutoFinishTimeout
     * skips. It does nothing if no exit is pending or the break is already extended, and it
     * returns the dashboard JSON in every case.
     */
    fun extendCarExitBreak(context: Context): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        if (!isTripActive) return buildFullDashboardJson(appCtx)

        var updated = false
        synchronized(stateLock) {
            // isTripActive is checked again under the lock because the check above was made
            // without it.
            if (isTripActive && isCarExitPendingAutoSave && !isCarExitExtendedBreak) {
                isCarExitExtendedBreak = true
                updated = true
            }
        }

        // The save, notification and toast are started only after the lock has been released.
        if (updated) {
            saveActiveCheckpointAsync(appCtx)
            syncForegroundNotificationIfNeeded(appCtx, force = true)
            mainHandler.post {
                Toast.makeText(
                    appCtx,
                    "☕ Uzun mola modu aktif! 30 dk oto-kapanma durduruldu; araca döndüğünüzde sürüş devam edecek.",
                    Toast.LENGTH_LONG
                ).show()
            }
            notifyStateChanged()
        }
        return buildFullDashboardJson(appCtx)
    }

    /**
     * nowSec is in whole seconds. For example, if the last check was at 100 s, a call at 103 s
     * returns early and a call at 104 s runs.
     */
    private fun pollCarConnectionWatchdogIfNeeded(appCtx: Context) {
        val now = System.currentTimeMillis()
        val nowSec = now / 1000L
        // Poll at most once every 4 seconds
        if (lastCarWatchdogCheckSec >= 0L && nowSec - lastCarWatchdogCheckSec < 4L) {
            return
        }
        lastCarWatchdogCheckSec = nowSec

        // The connection check runs on the worker thread rather than on the caller's thread.
        ioExecutor.execute {
            if (!isTripActive) return@execute
            val connectedNow = WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)
            var triggerConnect = false
            var triggerDisconnect = false

            synchronized(stateLock) {
                // return@synchronized leaves only the block, so both trigger flags stay false and
                // neither callback runs.
                if (!isTripActive) return@synchronized

                // A connection during a pending exit means the driver has come back. Any other
                // connection only records that the car was seen. A disconnect is counted only
                // after the car has been seen and while no exit is already pending: a first miss
                // sets ticks to 1, and a second miss confirms it.
                if (connectedNow) {
                    carDisconnectConfirmTicks = 0
                    if (isCarExitPendingAutoSave) {
                        triggerConnect = true
                    } else {
                        wasConnectedToCarDuringTrip = true
                    }
                } else if (wasConnectedToCarDuringTrip && !isCarExitPendingAutoSave) {
                    // A disconnect counts only after two consecutive polls without the car
                    carDisconnectConfirmTicks++
                    if (carDisconnectConfirmTicks >= 2) {
                        carDisconnectConfirmTicks = 0
                        triggerDisconnect = true
                    }
                }
            }

            // The callbacks run on the worker thread, outside the lock.
            if (triggerConnect) {
                onCarConnected(appCtx)
            } else if (triggerDisconnect) {
                onCarDisconnected(appCtx)
            }
        }
    }

    /**
     * The limit is 30 × 60 × 1000 = 1,800,000 ms. With a disconnect at time T, a check at T +
     * 1,799,999 ms returns false and a check at T + 1,800,000 ms finishes the trip. A return of
     * true tells the caller that the trip has been finished.
     */
    private fun checkCarExitAutoFinishTimeout(appCtx: Context): Boolean {
        val shouldFinish = synchronized(stateLock) {
            isTripActive &&
                isCarExitPendingAutoSave &&
                !isCarExitExtendedBreak &&
                carExitDisconnectTimeMs > 0L &&
                System.currentTimeMillis() - carExitDisconnectTimeMs >= CAR_EXIT_AUTO_SAVE_TIMEOUT_MS
        }

        if (shouldFinish) {
            finishAndSaveTripInternal(appCtx, isAutoSavedAfterCarExit = true)
            return true
        }
        return false
    }

    /**
     * Steps in order: the passive speed watcher is stopped, an active trip returns unchanged, and
     * a missing permission records the pending start and returns. A disabled location service only
     * shows a warning and the trip still starts. All state is reset under the lock before the
     * service, GPS and ticker start.
     */
    fun startTrip(context: Context, isAutoStarted: Boolean = false): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        stopPassiveSpeedWatcher(appCtx)
        if (isTripActive) return buildFullDashboardJson(appCtx)

        if (!SmartWeatherHelper.hasLocationPermission(appCtx)) {
            pendingStartAfterPermission = true
            SmartWeatherHelper.requestLocationPermissionFromAnyContext(context)
            mainHandler.post {
                Toast.makeText(appCtx, "📍 Sürüş takibi için lütfen konum iznini onaylayın.", Toast.LENGTH_LONG).show()
            }
            return buildFullDashboardJson(appCtx)
        }

        // Location counts as on if either the GPS or the network provider is enabled. An exception
        // from the check counts as off, and so does a missing LocationManager.
        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val isLocationEnabled = lm?.let { manager ->
            val isGpsOn = runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
            isGpsOn || runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        } ?: false

        if (!isLocationEnabled) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Cihazın Konum (GPS) servisi kapalı görünüyor. Doğru ölçüm için GPS'i açın.", Toast.LENGTH_LONG).show()
            }
        }

        val now = System.currentTimeMillis()
        synchronized(stateLock) {
            isTripActive = true
            isOnBreak = false
            isManualBreakMode = false
            activeTripId = "trip_${now}_${UUID.randomUUID().toString().take(6)}"
            tripStartTimeMs = now
            startLat = Double.NaN
            startLon = Double.NaN
            startLocationLabel = "Başlangıç Konumu Bulunuyor..."
            currentLat = Double.NaN
            currentLon = Double.NaN
            currentLocationLabel = "GPS Sinyali Bekleniyor..."
            currentGpsAccuracyMeters = -1f
            totalDistanceMeters = 0.0
            liveSpeedKmh = 0f
            prevValidSpeedKmh = 0f
            maxSpeedKmh = 0f
            maxSpeedLocationLabel = ""
            lastMaxSpeedGeocodedVal = 0f
            lastAcceptedLoc = null
            lastAcceptedTimeMs = 0L
            lastWaypointGeocodedLoc = null
            lastWaypointGeocodeTimeMs = 0L
            stationaryAnchorLat = Double.NaN
            stationaryAnchorLon = Double.NaN
            stationarySinceMs = now
            activeBreakStartMs = 0L
            activeBreakLat = Double.NaN
            activeBreakLon = Double.NaN
            activeBreakLocationLabel = ""
            manualBreakMovingCount = 0
            completedBreaksTotalMs = 0L
            activeBreaks.clear()
            activeWaypoints.clear()
            activeRoutePoints.clear()
            // Taking the current link as the starting value lets a trip that starts while
            // connected detect a later disconnect without waiting for a watchdog check to see the
            // car first.
            wasConnectedToCarDuringTrip = WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)
            isCarExitPendingAutoSave = false
            isCarExitExtendedBreak = false
            carDisconnectConfirmTicks = 0
            lastCarWatchdogCheckSec = -1L
            carExitDisconnectTimeMs = 0L
            carExitArrivalTimeMs = 0L
            carExitLat = Double.NaN
            carExitLon = Double.NaN
            carExitLocationLabel = ""
            carExitPreBreakTotalMs = 0L
            continuousDriveSegmentStartMs = now
            lastFatigueHoursReminded = 0
            isSpeedAlertLatched = false
            lastSpeedAlertBeepMs = 0L
            suppressAutoStartUntilCarDisconnect = false
            lastCheckpointSaveMs = now
            lastNotificationSyncSec = -1L
        }

        TripTrackingService.startOrUpdate(appCtx, "🧭 Sürüş Kaydediliyor • 0.0 km", "GPS bağlantısı kuruluyor...", force = false)

        startGpsListeners(appCtx)
        // Removing the ticker before posting it keeps a second startTrip from running two ticker
        // chains at once.
        mainHandler.removeCallbacks(tickerRunnable)
        mainHandler.post(tickerRunnable)
        mainHandler.post {
            val startMsg = if (isAutoStarted) {
                "🚗 Otomatik sürüş takibi başlatıldı! İyi yolculuklar."
            } else {
                "🟢 Sürüş takibi başlatıldı! İyi yolculuklar."
            }
            Toast.makeText(appCtx, startMsg, Toast.LENGTH_SHORT).show()
        }
        notifyStateChanged()
        return buildFullDashboardJson(appCtx)
    }

    /**
     * This flips between starting a manual break and ending any break, including a car-exit break,
     * and returns the dashboard JSON.
     */
    fun toggleManualBreak(context: Context): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        if (!isTripActive) return buildFullDashboardJson(appCtx)

        val now = System.currentTimeMillis()
        var enteredBreak = false
        synchronized(stateLock) {
            if (!isOnBreak) {
                enterBreakLocked(appCtx, now, isManual = true)
                enteredBreak = true
            } else {
                // Ending the break also clears the pending car exit, which stops the 30-minute
                // auto-finish. The car link is read again so that a later disconnect is counted
                // only if the car is connected now.
                isCarExitPendingAutoSave = false
                isCarExitExtendedBreak = false
                carExitDisconnectTimeMs = 0L
                carDisconnectConfirmTicks = 0
                wasConnectedToCarDuringTrip =
                    WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)
                exitBreakLocked(now)
                // Stationary detection is measured again starting from the position and time where
                // the break ended.
                stationarySinceMs = now
                stationaryAnchorLat = currentLat
                stationaryAnchorLon = currentLon
            }
        }

        saveActiveCheckpointAsync(appCtx)
        syncForegroundNotificationIfNeeded(appCtx, force = true)

        mainHandler.post {
            val msg = if (enteredBreak) {
                "☕ Mola başlatıldı. Dinlenme süreniz kaydediliyor."
            } else {
                "▶️ Mola tamamlandı, sürüş kaydı devam ediyor."
            }
            Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show()
        }

        notifyStateChanged()
        return buildFullDashboardJson(appCtx)
    }

    /**
     * The call is delegated with isAutoSavedAfterCarExit set to false, which marks a finish the
     * user asked for rather than the automatic save after a car exit.
     */
    fun finishAndSaveTrip(context: Context, customNote: String = ""): String {
        return finishAndSaveTripInternal(context, customNote, false)
    }

    /**
     * With no active trip this returns the dashboard unchanged. Otherwise the flag chooses between
     * a notification and a Toast and skips the auto-start suppression.
     */
    private fun finishAndSaveTripInternal(context: Context, customNote: String = "", isAutoSavedAfterCarExit: Boolean): String {
        val appCtx = context.applicationContext!!
        ensureInitialized(appCtx)
        if (!isTripActive) {
            return buildFullDashboardJson(appCtx)
        }
        // GPS and the ticker are stopped before the state is frozen, so no further updates arrive
        // after the snapshot.
        stopGpsListeners(appCtx)
        mainHandler.removeCallbacks(tickerRunnable)
        val now = System.currentTimeMillis()
        val completedRecord: CompletedTripRecord
        synchronized(stateLock) {
            // Araçtan inişte bekleyen kayıt varsa bitiş, varış anındaki verilerle yapılır
            val useCarExitSnapshot = isCarExitPendingAutoSave && carExitArrivalTimeMs >= tripStartTimeMs
            val endTimeMs: Long
            val preBreakTotalMs: Long
            val endLat: Double
            val endLon: Double
            val endLabel: String
            if (useCarExitSnapshot) {
                isOnBreak = false
                isManualBreakMode = false
                isCarExitPendingAutoSave = false
                isCarExitExtendedBreak = false
                // End time is at least one second after the start; an arrival at the exact start
                // millisecond becomes start plus 1000 ms.
                endTimeMs = carExitArrivalTimeMs.coerceAtLeast(tripStartTimeMs + 1000L)
                preBreakTotalMs = carExitPreBreakTotalMs
                endLat = if (!carExitLat.isNaN()) carExitLat else currentLat
                endLon = if (!carExitLon.isNaN()) carExitLon else currentLon
                endLabel = carExitLocationLabel.ifBlank { currentLocationLabel }
            } else {
                // An open break is closed at now, while the lock is held, before
                // completedBreaksTotalMs is read.
                if (isOnBreak) {
                    exitBreakLocked(now)
                }
                endTimeMs = now
                preBreakTotalMs = completedBreaksTotalMs
                endLat = currentLat
                endLon = currentLon
                endLabel = currentLocationLabel
            }
            // These are cleared in both branches, so no pending auto-save survives the finished
            // trip.
            isTripActive = false
            isCarExitPendingAutoSave = false
            isCarExitExtendedBreak = false
            liveSpeedKmh = 0f

            // Example: 30 min total with 40 min of recorded breaks gives breaks clamped to 30 min
            // and driving 0; total duration is never under 1 s.
            val totalDurationMs = (endTimeMs - tripStartTimeMs).coerceAtLeast(1000L)
            val breakTotalMs = preBreakTotalMs.coerceIn(0L, totalDurationMs)
            val drivingDurationMs = (totalDurationMs - breakTotalMs).coerceAtLeast(0L)
            val distanceKm = totalDistanceMeters / 1000.0
            // Needs at least 5 s of driving and 15 m of distance, capped at 260. Example: 12 km
            // over 15 min of driving is 12 / 0.25 = 48 km/h.
            val avgMovingSpeedKmh = if (drivingDurationMs >= 5000L && totalDistanceMeters >= 15.0) {
                (distanceKm / (drivingDurationMs / 3_600_000.0)).toFloat().coerceIn(0f, 260f)
            } else {
                0f
            }
            // The same formula over the whole duration, breaks included. Example: 12 km over 20
            // min total is 36 km/h.
            val avgTotalSpeedKmh = if (totalDurationMs >= 5000L && totalDistanceMeters >= 15.0) {
                (distanceKm / (totalDurationMs / 3_600_000.0)).toFloat().coerceIn(0f, 260f)
            } else {
                0f
            }

            // Fallback name taken from the weather summary, unless it is blank or contains
            // "Tespit"; then the fixed unknown-location text is used.
            val weatherLabel = SmartWeatherHelper.getWeatherStatusSummary(appCtx).locationLabel
                .takeIf { it.isNotBlank() && !it.contains("Tespit", ignoreCase = true) }
                ?: "Bilinmeyen Konum"
            // Henüz çözülmemiş başlangıç/bitiş etiketleri yerine bilinen bir konum kullanılır
            val startLabel = startLocationLabel.takeIf {
                !it.contains("Bulunuyor") && !it.contains("Alınıyor") && !it.contains("Bekleniyor")
            } ?: weatherLabel
            // The end label falls back to the start label, and it is checked for only two of the
            // three placeholder markers.
            val endLocation = endLabel.takeIf {
                !it.contains("Bekleniyor") && !it.contains("Alınıyor")
            } ?: startLabel

            val waypoints = activeWaypoints.toMutableList()
            // Ensures the list starts with the start label and ends with the end label. Example:
            // [B] with start A and end C becomes [A, B, C]. distinct() later keeps only first
            // occurrences, so a round trip A→A collapses to [A].
            if (waypoints.firstOrNull() != startLabel) {
                waypoints.add(0, startLabel)
            }
            if (waypoints.lastOrNull() != endLocation) {
                waypoints.add(endLocation)
            }

            val config = getConfig(appCtx)
            // Liters are km / 100 × consumption; 150 km at 6 per 100 km gives 9, and cost is 9 ×
            // unitPriceTl. Both are 0 when either setting is not positive.
            val estimatedLiters = if (config.consumptionPer100Km > 0f) {
                distanceKm / 100.0 * config.consumptionPer100Km
            } else {
                0.0
            }
            val estimatedCostTl = if (estimatedLiters > 0.0 && config.unitPriceTl > 0f) {
                config.unitPriceTl * estimatedLiters
            } else {
                0.0
            }

            if (!isAutoSavedAfterCarExit && WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)) {
                suppressAutoStartUntilCarDisconnect = true
            }

            // NaN end coordinates fall back to the start coordinates, then to 0.0. The breaks and
            // route points are copied with toList, so later clears do not change the record.
            completedRecord = CompletedTripRecord(
                activeTripId,
                customNote.trim(),
                tripStartTimeMs,
                endTimeMs,
                if (startLat.isNaN()) 0.0 else startLat,
                if (startLon.isNaN()) 0.0 else startLon,
                startLabel,
                if (endLat.isNaN()) (if (startLat.isNaN()) 0.0 else startLat) else endLat,
                if (endLon.isNaN()) (if (startLon.isNaN()) 0.0 else startLon) else endLon,
                endLocation,
                waypoints.distinct(),
                totalDistanceMeters,
                totalDurationMs,
                drivingDurationMs,
                breakTotalMs,
                activeBreaks.size,
                activeBreaks.toList(),
                maxSpeedKmh,
                maxSpeedLocationLabel,
                avgMovingSpeedKmh,
                avgTotalSpeedKmh,
                activeRoutePoints.toList(),
                config.energyType,
                estimatedLiters,
                estimatedCostTl
            )
            savedTrips.add(0, completedRecord)
        }
        // Service stop, checkpoint clearing and persistence run after stateLock is released.
        TripTrackingService.stopService(appCtx)
        syncPassiveSpeedWatcher(appCtx)
        clearActiveCheckpointAsync(appCtx)
        persistHistoryAsync(appCtx)
        // Place names are refined only when the end has real coordinates; a start of 0.0/0.0 keeps
        // its current label.
        if (completedRecord.endLat != 0.0 || completedRecord.endLon != 0.0) {
            // Başlangıç ve bitiş etiketleri arka planda daha kesin yer adlarıyla güncellenir
            geocodeExecutor.execute {
                try {
                    val preciseEnd = SmartWeatherHelper.resolvePlaceNameForTripBlocking(
                        appCtx, completedRecord.endLat, completedRecord.endLon
                    )
                    val preciseStart = if (completedRecord.startLat == 0.0 && completedRecord.startLon == 0.0) {
                        completedRecord.startLocation
                    } else {
                        SmartWeatherHelper.resolvePlaceNameForTripBlocking(
                            appCtx, completedRecord.startLat, completedRecord.startLon
                        )
                    }
                    var changed = false
                    // The record is looked up again by id because it may have been deleted while
                    // the lookup ran; if it is gone, nothing is written.
                    val index = savedTrips.indexOfFirst { it.id == completedRecord.id }
                    if (index >= 0) {
                        val cur = savedTrips[index]
                        // A blank lookup result keeps the label already stored.
                        val newStart = preciseStart.ifBlank { cur.startLocation }
                        val newEnd = preciseEnd.ifBlank { cur.endLocation }
                        if (newStart != cur.startLocation || newEnd != cur.endLocation) {
                            // The first waypoint is replaced by the new start label, and the new
                            // end label is appended if it is not already last.
                            val updatedWps = cur.routeWaypoints.toMutableList()
                            if (updatedWps.isNotEmpty()) {
                                updatedWps[0] = newStart
                            } else {
                                updatedWps.add(newStart)
                            }
                            if (updatedWps.lastOrNull() != newEnd) {
                                updatedWps.add(newEnd)
                            }
                            savedTrips[index] = cur.copy(
                                startLocation = newStart,
                                endLocation = newEnd,
                                routeWaypoints = updatedWps.distinct()
                            )
                            changed = true
                        }
                    }
                    if (changed) {
                        persistHistoryAsync(appCtx)
                        notifyStateChanged()
                    }
                } catch (e: Exception) {
                    // Yer adı çözülemezse kayıttaki etiketler korunur
                }
            }
        }
        // An auto-save after leaving the car gets a notification with distance, route and arrival
        // time; a manual finish gets a Toast instead.
        if (isAutoSavedAfterCarExit) {
            TripTrackingService.postAutoSavedSummaryNotification(
                appCtx,
                "🏁 Sürüş Otomatik Kaydedildi (${formatKm(completedRecord.totalDistanceKm)} km)",
                "${completedRecord.startLocation} ➔ ${completedRecord.endLocation} • Varış: ${formatTimeHm(completedRecord.endTimeMs)}"
            )
        } else {
            mainHandler.post {
                Toast.makeText(
                    appCtx,
                    "🏁 Sürüş kaydedildi! (${formatKm(completedRecord.totalDistanceKm)} km)",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        notifyStateChanged()
        // The new record's id is passed to the dashboard builder.
        return buildFullDashboardJson(appCtx, completedRecord.id)
    }

    /**
     * Discards the active trip without saving a record or touching the history. Breaks, waypoints
     * and route points are cleared, and suppression is set if the car link is still active.
     */
    fun cancelActiveTrip(context: Context): String {
        val appCtx = context.applicationContext!!
        ensureInitialized(appCtx)
        if (!isTripActive) {
            return buildFullDashboardJson(appCtx)
        }
        stopGpsListeners(appCtx)
        mainHandler.removeCallbacks(tickerRunnable)
        synchronized(stateLock) {
            isTripActive = false
            isOnBreak = false
            isManualBreakMode = false
            isCarExitPendingAutoSave = false
            isCarExitExtendedBreak = false
            carExitDisconnectTimeMs = 0L
            liveSpeedKmh = 0f
            activeBreaks.clear()
            activeWaypoints.clear()
            activeRoutePoints.clear()
            if (WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)) {
                suppressAutoStartUntilCarDisconnect = true
            }
        }
        TripTrackingService.stopService(appCtx)
        syncPassiveSpeedWatcher(appCtx)
        clearActiveCheckpointAsync(appCtx)
        mainHandler.post {
            Toast.makeText(appCtx, "🗑️ Aktif sürüş kaydı iptal edildi.", Toast.LENGTH_SHORT).show()
        }
        notifyStateChanged()
        return buildFullDashboardJson(appCtx)
    }

    /**
     * removeAll is true only if some record matched; history is persisted and listeners notified
     * only in that case.
     */
    fun deleteTripById(context: Context, tripId: String): String {
        val appCtx = context.applicationContext!!
        ensureInitialized(appCtx)
        val removed = savedTrips.removeAll { it.id == tripId }
        if (removed) {
            persistHistoryAsync(appCtx)
            mainHandler.post {
                Toast.makeText(appCtx, "🗑️ Seyahat kaydı silindi.", Toast.LENGTH_SHORT).show()
            }
            notifyStateChanged()
        }
        return buildFullDashboardJson(appCtx)
    }

    /**
     * The note is trimmed and the record replaced by a copy; an unknown id changes nothing.
     */
    fun updateTripNote(context: Context, tripId: String, note: String): String {
        val appCtx = context.applicationContext!!
        ensureInitialized(appCtx)
        val index = savedTrips.indexOfFirst { it.id == tripId }
        if (index >= 0) {
            savedTrips[index] = savedTrips[index].copy(customNote = note.trim())
            persistHistoryAsync(appCtx)
            notifyStateChanged()
        }
        return buildFullDashboardJson(appCtx)
    }

    /**
     * Returns null when no saved trip has this id.
     */
    fun findTripById(context: Context, tripId: String): CompletedTripRecord? {
        ensureInitialized(context.applicationContext)
        return savedTrips.firstOrNull { it.id == tripId }
    }

    private fun startGpsListeners(appCtx: Context) {
        // Removing any previous listener first keeps repeated starts from registering duplicates.
        stopGpsListeners(appCtx)
        if (!SmartWeatherHelper.hasLocationPermission(appCtx)) return
        val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            val providers = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            var bestInitial: Location? = null
            val now = System.currentTimeMillis()
            for (p in providers) {
                val loc = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: continue
                val age = now - loc.time
                // Only fixes at most 90 s old and within 65 m qualify, and the most accurate wins;
                // e.g. a fused fix at 30 m beats a GPS fix at 40 m.
                if (age <= 90_000L && loc.accuracy <= 65f && (bestInitial == null || loc.accuracy < bestInitial.accuracy)) {
                    bestInitial = loc
                }
            }
            // A seed only sets the start point, because processLocationSample returns right after
            // the first-fix block for seeds, so no speed or distance comes from it.
            bestInitial?.let { processLocationSample(appCtx, it, isInitialSeed = true) }
        } catch (_: Exception) {
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = processLocationSample(appCtx, location, false)
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        activeLocationListener = listener
        mainHandler.post {
            try {
                // GPS is requested at 1 s when enabled; on API 31+ fused is also requested at 1.5
                // s and the early return skips network; otherwise network at 2.5 s is added. GPS
                // and fused can therefore both feed the same listener.
                if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (runCatching { lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) }.getOrDefault(false)) {
                        lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 1_500L, 0f, listener, Looper.getMainLooper())
                        return@post
                    }
                }
                if (runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2_500L, 0f, listener, Looper.getMainLooper())
                }
            } catch (_: SecurityException) {
            } catch (_: Throwable) {
            }
        }
    }

    private fun stopGpsListeners(appCtx: Context) {
        // Clearing the field before removeUpdates means a second stop call does nothing.
        val listener = activeLocationListener ?: return
        activeLocationListener = null
        try { (appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(listener) } catch (_: Exception) {}
    }

    /**
     * Returns meters as a Float from the platform's distanceBetween.
     */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val out = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, out)
        return out[0]
    }

    private fun processLocationSample(appCtx: Context, loc: Location, isInitialSeed: Boolean) {
        if (!isTripActive) return
        val now = System.currentTimeMillis()
        // Fixes without accuracy count as 25 m, which passes the 55 m gate and the 30 m
        // device-speed gate but not the 24 m peak-speed or 20 m computed-speed gates.
        val acc = if (loc.hasAccuracy()) loc.accuracy else 25f
        if (acc > 55f && !isInitialSeed) return
        // These flags carry work out of the lock so geocoding and notifying run after it is
        // released.
        var needResolveStartPlace = false
        var needResolveWaypoint = false
        var needResolvePeakSpeedPlace = false
        // Captured before the lock so the async geocoders use this sample's position even if state
        // changes meanwhile.
        val latForGeocode = loc.latitude
        val lonForGeocode = loc.longitude
        synchronized(stateLock) {
            // Checked again under the lock because the trip may have stopped since the unlocked
            // check; this return also skips geocoding and the notification.
            if (!isTripActive) return
            // Bu bloktan erken çıkış yalnızca örnek işlemeyi bitirir; adres çözümleme ve bildirim yine çalışır.
            run sample@{
                if (isCarExitPendingAutoSave) {
                    liveSpeedKmh = 0f
                    return@sample
                }
                // Yolculuk sırasında araç/bluetooth bağlantısı görüldüyse işaretle.
                if (WelcomeVoiceManager.isCarOrBluetoothActive(appCtx)) {
                    wasConnectedToCarDuringTrip = true
                }
                currentGpsAccuracyMeters = acc
                currentLat = loc.latitude
                currentLon = loc.longitude
                // First fix of the trip: the start, the stationary anchor, the distance anchor and
                // the waypoint anchor all take this position, and the route starts with a
                // zero-speed point.
                if (startLat.isNaN() || startLon.isNaN()) {
                    startLat = loc.latitude
                    startLon = loc.longitude
                    stationaryAnchorLat = loc.latitude
                    stationaryAnchorLon = loc.longitude
                    stationarySinceMs = now
                    lastAcceptedLoc = loc
                    lastAcceptedTimeMs = now
                    lastWaypointGeocodedLoc = loc
                    lastWaypointGeocodeTimeMs = now
                    activeRoutePoints.add(TripPoint(loc.latitude, loc.longitude, 0f, now))
                    needResolveStartPlace = true
                }
                if (isInitialSeed) return@sample
                val prev = lastAcceptedLoc
                // Gap since the last accepted fix in seconds, at least 0.001 s, or 0 when there is
                // none, which rules out the computed branch. Device speed is in m/s, e.g. 25 m/s ×
                // 3.6 = 90 km/h; the fallback turns 50 m over 2 s into the same 90 km/h, but only
                // for gaps of 0.8 to 12 s at 20 m accuracy or better.
                val dtS = if (prev == null || lastAcceptedTimeMs <= 0L) 0.0 else ((now - lastAcceptedTimeMs).coerceAtLeast(1L)) / 1000.0
                // Cihaz hızı güvenilir değilse son kabul edilen konuma göre hız hesapla.
                var emaSpeedKmh = if (loc.hasSpeed() && acc <= 30f) {
                    (loc.speed * 3.6f).coerceAtLeast(0f)
                } else if (prev != null && dtS in 0.8..12.0 && acc <= 20f) {
                    (distanceMeters(prev.latitude, prev.longitude, loc.latitude, loc.longitude) / dtS * 3.6).toFloat()
                } else {
                    0f
                }
                // Under 2.4 km/h counts as standstill noise; over 265 km/h the previous live speed
                // is kept instead.
                if (emaSpeedKmh < 2.4f) emaSpeedKmh = 0f
                if (emaSpeedKmh > 265f) emaSpeedKmh = liveSpeedKmh
                liveSpeedKmh = emaSpeedKmh
                val tripCfg = getConfig(appCtx)
                // Hysteresis with a 4 km/h gap: with a 90 km/h limit the alert latches at 90 and
                // releases only at 86 or below, and the beep is also limited to once per 35 s. On
                // a break or with no limit set the latch is cleared.
                if (!isOnBreak && tripCfg.speedLimitKmh > 0) {
                    if (emaSpeedKmh >= tripCfg.speedLimitKmh) {
                        if (!isSpeedAlertLatched) {
                            isSpeedAlertLatched = true
                            if (tripCfg.speedAlertSound && (now - lastSpeedAlertBeepMs) >= 35_000L) {
                                lastSpeedAlertBeepMs = now
                                triggerSpeedLimitWarningBeep()
                            }
                        }
                    } else if (emaSpeedKmh <= (tripCfg.speedLimitKmh - 4).coerceAtLeast(0)) {
                        isSpeedAlertLatched = false
                    }
                } else {
                    isSpeedAlertLatched = false
                }
                // A new maximum needs 4 to 260 km/h at 24 m accuracy or better; above 75 km/h the
                // previous valid speed must be at least 58% of it, e.g. 150 km/h needs at least 87
                // km/h just before.
                if (!isOnBreak && emaSpeedKmh in 4f..260f && acc <= 24f) {
                    if ((emaSpeedKmh <= 75f || prevValidSpeedKmh >= emaSpeedKmh * 0.58f) && emaSpeedKmh > maxSpeedKmh) {
                        maxSpeedKmh = emaSpeedKmh
                        // The place is re-resolved only when the maximum rises 6 km/h past the
                        // last resolved value, e.g. after 100, a new maximum of 105 keeps the
                        // label and 106 requests a new one.
                        if (maxSpeedLocationLabel.isEmpty() || (maxSpeedKmh - lastMaxSpeedGeocodedVal) >= 6f) {
                            lastMaxSpeedGeocodedVal = maxSpeedKmh
                            maxSpeedLocationLabel = currentLocationLabel.takeIf { !it.contains("Bekleniyor") && !it.contains("Alınıyor") } ?: ""
                            needResolvePeakSpeedPlace = true
                        }
                    }
                    prevValidSpeedKmh = emaSpeedKmh
                } else if (emaSpeedKmh < 5f) {
                    // Below 5 km/h the reference follows the speed even when the sample was
                    // excluded above, so after stopping a fast jump is compared against a low
                    // value.
                    prevValidSpeedKmh = emaSpeedKmh
                }
                if (isOnBreak) {
                    // With no stored break point the current fix is the reference, so breakDist is
                    // 0.
                    val refLat = if (!activeBreakLat.isNaN()) activeBreakLat else loc.latitude
                    val refLon = if (!activeBreakLon.isNaN()) activeBreakLon else loc.longitude
                    val breakDist = distanceMeters(refLat, refLon, loc.latitude, loc.longitude)
                    if (isManualBreakMode) {
                        // Manuel molada otomatik açılışa dokunma; sadece belirgin hareket varsa devam kaydı başlat.
                        if (emaSpeedKmh >= MANUAL_SAFETY_RESUME_SPEED_KMH && breakDist >= MANUAL_SAFETY_RESUME_DIST_METERS) {
                            // A manual break ends only after 3 consecutive samples at 22 km/h or
                            // more and at least 160 m from the break point.
                            manualBreakMovingCount++
                            if (manualBreakMovingCount >= 3) {
                                exitBreakLocked(now)
                                // Re-anchoring at the current fix keeps distance covered during
                                // the break out of the trip total and restarts the stationary
                                // timer.
                                stationaryAnchorLat = loc.latitude
                                stationaryAnchorLon = loc.longitude
                                stationarySinceMs = now
                                lastAcceptedLoc = loc
                                lastAcceptedTimeMs = now
                                mainHandler.post { Toast.makeText(appCtx, "🚗 Sürüş algılandı, mola tamamlanıp kayda devam edildi.", Toast.LENGTH_SHORT).show() }
                            }
                        } else {
                            manualBreakMovingCount = 0
                        }
                    } else {
                        // AUTO mola sürüşü kaçırmasın: düşük hız ama anlamlı hareket de yakala.
                        if (emaSpeedKmh >= AUTO_RESUME_SPEED_KMH || breakDist >= AUTO_RESUME_DISTANCE_METERS) {
                            // An automatic break ends on either 6.5 km/h or 50 m of drift, so slow
                            // moving-off is still caught.
                            exitBreakLocked(now)
                            stationaryAnchorLat = loc.latitude
                            stationaryAnchorLon = loc.longitude
                            stationarySinceMs = now
                            lastAcceptedLoc = loc
                            lastAcceptedTimeMs = now
                        }
                    }
                    // Still on break: speed shows 0, and distance, route points and the checkpoint
                    // are skipped.
                    if (isOnBreak) {
                        liveSpeedKmh = 0f
                        return@sample
                    }
                } else {
                    // Dur-kalk ve uzun süre yavaş trafikte de yoldan düşmeyelim.
                    // Sadece düşük hız olması yolculuğu direkt break'e sokmasın; uzun süre anlamlı hareket yoksa mola aç.
                    if (stationaryAnchorLat.isNaN() || stationaryAnchorLon.isNaN()) {
                        stationaryAnchorLat = loc.latitude
                        stationaryAnchorLon = loc.longitude
                        stationarySinceMs = now
                    } else {
                        // Speed of 4.5 km/h or drift of 36 m from the anchor restarts the
                        // stationary timer; otherwise after 180 s below 3.2 km/h an automatic
                        // break opens, backdated to stationarySinceMs.
                        val driftFromAnchor = distanceMeters(stationaryAnchorLat, stationaryAnchorLon, loc.latitude, loc.longitude)
                        val trafficCreepDetected = (emaSpeedKmh >= 4.5f) || (driftFromAnchor >= STATIONARY_RADIUS_METERS)
                        if (trafficCreepDetected) {
                            stationaryAnchorLat = loc.latitude
                            stationaryAnchorLon = loc.longitude
                            stationarySinceMs = now
                        } else if ((now - stationarySinceMs) >= AUTO_BREAK_THRESHOLD_MS && emaSpeedKmh < STATIONARY_SPEED_THRESHOLD_KMH && driftFromAnchor < STATIONARY_RADIUS_METERS) {
                            enterBreakLocked(appCtx, stationarySinceMs, isManual = false)
                            liveSpeedKmh = 0f
                            return@sample
                        }
                    }
                }
                val last = lastAcceptedLoc
                if (last != null) {
                    val movedDist = distanceMeters(last.latitude, last.longitude, loc.latitude, loc.longitude)
                    // The threshold grows with inaccuracy: 20 m accuracy needs 8.4 m of movement,
                    // and anything better than about 14.3 m needs the 6 m floor.
                    val minMoveM = maxOf(6f, acc * 0.42f)
                    // GPS zıplama koruması: olağanüstü hesap hızlarını yoksay; sonraki örnekte tekrar değerlendir.
                    val calculatedSpeedKmh = (movedDist / ((now - lastAcceptedTimeMs) / 1000.0).coerceAtLeast(0.2)) * 3.6
                    // The 0.2 s floor keeps a near-zero gap from producing a huge speed; a step
                    // implying over 275 km/h is ignored and lastAcceptedLoc stays put.
                    if (movedDist >= minMoveM && calculatedSpeedKmh <= 275.0) {
                        totalDistanceMeters += movedDist
                        lastAcceptedLoc = loc
                        lastAcceptedTimeMs = now
                        val prevPoint = activeRoutePoints.lastOrNull()
                        val fromPrevRoute = prevPoint?.let { distanceMeters(it.lat, it.lon, loc.latitude, loc.longitude) } ?: Float.MAX_VALUE
                        // Route points are kept at least 35 m apart before compaction.
                        if (fromPrevRoute >= POLYLINE_MIN_STEP_METERS) {
                            activeRoutePoints.add(TripPoint(loc.latitude, loc.longitude, emaSpeedKmh, now))
                            compactRoutePointsIfNeededLocked()
                        }
                        val fromWpGeo = lastWaypointGeocodedLoc?.let { distanceMeters(it.latitude, it.longitude, loc.latitude, loc.longitude) } ?: Float.MAX_VALUE
                        // A waypoint name is requested only after 4.2 km and 40 s since the last
                        // one.
                        if (fromWpGeo >= WAYPOINT_CHECK_DISTANCE_METERS && (now - lastWaypointGeocodeTimeMs) >= 40_000L) {
                            lastWaypointGeocodedLoc = loc
                            lastWaypointGeocodeTimeMs = now
                            needResolveWaypoint = true
                        }
                    }
                } else {
                    lastAcceptedLoc = loc
                    lastAcceptedTimeMs = now
                }
                // A checkpoint is saved at most once every 20 s of processed samples.
                if ((now - lastCheckpointSaveMs) >= 20_000L) {
                    lastCheckpointSaveMs = now
                    saveActiveCheckpointAsync(appCtx)
                }
            }
        }
        // When both are flagged only the start place is resolved.
        if (needResolveStartPlace) resolveStartAndCurrentAsync(appCtx, latForGeocode, lonForGeocode)
        else if (needResolveWaypoint) resolveWaypointAsync(appCtx, latForGeocode, lonForGeocode)
        if (needResolvePeakSpeedPlace) {
            geocodeExecutor.execute {
                try {
                    val speedPoint = SmartWeatherHelper.resolvePlaceNameForTripBlocking(appCtx, latForGeocode, lonForGeocode)
                    synchronized(stateLock) {
                        // The label is written only if the trip is still active and the name is
                        // not blank, so a late result cannot change a finished trip.
                        if (isTripActive && speedPoint.isNotBlank()) maxSpeedLocationLabel = speedPoint
                    }
                } catch (_: Exception) {
                }
            }
        }
        // Runs even when the sample block exited early, e.g. during a pending car-exit save or a
        // break.
        notifyStateChanged()
    }

    private fun checkAutoBreakByTimer(appCtx: Context) {
        val now = System.currentTimeMillis()
        var triggeredAutoBreak = false
        synchronized(stateLock) {
            if (!isTripActive || isOnBreak) return
            // GPS sinyali kesilse bile düşük hızda kalınmışsa zamanlanmış otomatik mola çalışsın.
            if (!stationaryAnchorLat.isNaN() && liveSpeedKmh < STATIONARY_SPEED_THRESHOLD_KMH && stationarySinceMs > 0L && (now - stationarySinceMs) >= AUTO_BREAK_THRESHOLD_MS) {
                enterBreakLocked(appCtx, stationarySinceMs, isManual = false)
                liveSpeedKmh = 0f
                triggeredAutoBreak = true
            }
        }
        // The checkpoint save and the forced notification run after the lock is released, as in
        // processLocationSample.
        if (triggeredAutoBreak) {
            saveActiveCheckpointAsync(appCtx)
            syncForegroundNotificationIfNeeded(appCtx, force = true)
        }
    }

    /**
     * Sets the break flags and snapshots the current position and label, using a generic
     * break-point label while the current label still holds a waiting placeholder. It does not
     * take stateLock itself. With a known position, it starts a lookup for a proper place name.
     */
    private fun enterBreakLocked(appCtx: Context, breakStartMs: Long, isManual: Boolean) {
        isOnBreak = true
        isManualBreakMode = isManual
        activeBreakStartMs = breakStartMs
        activeBreakLat = currentLat
        activeBreakLon = currentLon
        manualBreakMovingCount = 0
        activeBreakLocationLabel = currentLocationLabel.takeIf { 
            !it.contains("Bekleniyor") && !it.contains("Alınıyor") 
        } ?: "Mola Noktası"
        
        if (!activeBreakLat.isNaN() && !activeBreakLon.isNaN()) {
            val bLat = activeBreakLat
            val bLon = activeBreakLon
            geocodeExecutor.execute {
                // Skip the lookup if the helper cannot be loaded
                val helper = try {
                    SmartWeatherHelper
                } catch (e: Exception) {
                    return@execute
                }
                try {
                    val resolved = helper.resolvePlaceNameForTripBlocking(appCtx, bLat, bLon)
                    synchronized(stateLock) {
                        // The lookup may finish after the break or trip has ended, so the result
                        // is applied only while both are still active.
                        if (isTripActive && isOnBreak && resolved.isNotBlank()) {
                            activeBreakLocationLabel = resolved
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Ends the running break and records it. A duration under one second is raised to 1000 ms. A
     * manual break under five seconds is dropped but still clears the break state. For example, a
     * 3 s manual break is not recorded, while a 0.4 s automatic break is recorded as 1000 ms.
     * Unknown coordinates are stored as 0.0.
     */
    private fun exitBreakLocked(endMs: Long) {
        if (!isOnBreak) return
        val dur = (endMs - activeBreakStartMs).coerceAtLeast(1000L)
        
        // Manual breaks shorter than 5 seconds are not recorded
        if (!isManualBreakMode || dur >= 5000L) {
            completedBreaksTotalMs += dur
            activeBreaks.add(
                TripBreakRecord(
                    activeBreakStartMs,
                    endMs,
                    dur,
                    if (activeBreakLat.isNaN()) 0.0 else activeBreakLat,
                    if (activeBreakLon.isNaN()) 0.0 else activeBreakLon,
                    activeBreakLocationLabel.takeIf { it.isNotBlank() } ?: "Mola Noktası",
                    isManualBreakMode
                )
            )
            
            // Reset continuous drive tracker if a major break was taken (>= 2 minutes)
            if (dur >= 120_000L) {
                // The next stretch of continuous driving starts when this break ends, which
                // restarts the fatigue reminders from two hours.
                continuousDriveSegmentStartMs = endMs
                lastFatigueHoursReminded = 0
            }
        }
        isOnBreak = false
        isManualBreakMode = false
        // Zeroing the start marks that no break is running, which the notification and voice
        // builders check.
        activeBreakStartMs = 0L
        manualBreakMovingCount = 0
    }

    /**
     * Halves the route list once it holds more than 720 points, keeping the first point, every odd
     * index and the last point. For example, 721 points (indices 0 to 720) become 0, 1, 3, …, 719
     * and 720: 362 points. The list then grows again until the next compaction.
     */
    private fun compactRoutePointsIfNeededLocked() {
        if (activeRoutePoints.size <= MAX_POLYLINE_POINTS) return
        val compacted = mutableListOf<TripPoint>()
        compacted.add(activeRoutePoints.first())
        var i = 1
        while (i < activeRoutePoints.size - 1) {
            compacted.add(activeRoutePoints[i])
            i += 2
        }
        compacted.add(activeRoutePoints.last())
        activeRoutePoints.clear()
        activeRoutePoints.addAll(compacted)
    }

    /**
     * Resolves the trip's start position in the background and uses the result both as the start
     * label and the current label. The first waypoint entry is replaced, or added if the list is
     * empty, so repeated lookups do not add duplicate starts.
     */
    private fun resolveStartAndCurrentAsync(appCtx: Context, lat: Double, lon: Double) {
        geocodeExecutor.execute {
            val helper = try {
                SmartWeatherHelper
            } catch (e: Exception) {
                return@execute
            }
            try {
                val label = helper.resolvePlaceNameForTripBlocking(appCtx, lat, lon)
                if (label.isNotBlank()) {
                    synchronized(stateLock) {
                        // Leaving the lock block early skips the updates, but the state-change
                        // notification after the block still runs.
                        if (!isTripActive) return@synchronized
                        startLocationLabel = label
                        currentLocationLabel = label
                        if (activeWaypoints.isEmpty()) {
                            activeWaypoints.add(label)
                        } else {
                            activeWaypoints[0] = label
                        }
                    }
                    notifyStateChanged()
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Resolves an intermediate position. The name becomes the current label and is added as a
     * waypoint only when it differs from the last one, so consecutive fixes in the same place
     * produce one entry.
     */
    private fun resolveWaypointAsync(appCtx: Context, lat: Double, lon: Double) {
        geocodeExecutor.execute {
            val helper = try {
                SmartWeatherHelper
            } catch (e: Exception) {
                return@execute
            }
            try {
                val label = helper.resolvePlaceNameForTripBlocking(appCtx, lat, lon)
                if (label.isNotBlank()) {
                    synchronized(stateLock) {
                        if (!isTripActive) return@synchronized
                        currentLocationLabel = label
                        if (activeWaypoints.lastOrNull() != label) {
                            activeWaypoints.add(label)
                        }
                    }
                    notifyStateChanged()
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Rebuilds the foreground notification text at most once every four seconds unless force is
     * set. The driving time shown is elapsed time (at least one second) minus completed breaks
     * plus the running break, clamped at zero. The branches go from highest priority to lowest:
     * extended break after leaving the car, pending auto-save after leaving the car, ordinary
     * break, and driving.
     */
    private fun syncForegroundNotificationIfNeeded(appCtx: Context, force: Boolean = false) {
        if (!isTripActive) return
        val nowSec = System.currentTimeMillis() / 1000L
        if (!force && lastNotificationSyncSec >= 0L && (nowSec - lastNotificationSyncSec) < 4L) return
        lastNotificationSyncSec = nowSec

        val title: String
        val sub: String
        val onBrk: Boolean
        val showExtendBreakAction: Boolean

        synchronized(stateLock) {
            val currentTimeMillis = System.currentTimeMillis()
            val currentBreakMs: Long
            if (isOnBreak && activeBreakStartMs > 0L) {
                currentBreakMs = (currentTimeMillis - activeBreakStartMs).coerceAtLeast(0L)
            } else {
                currentBreakMs = 0L
            }
            val breakTotal = completedBreaksTotalMs + currentBreakMs
            val elapsedMs: Long = (currentTimeMillis - tripStartTimeMs).coerceAtLeast(1000L)
            val netDrivingMs: Long = (elapsedMs - breakTotal).coerceAtLeast(0L)
            
            val d = totalDistanceMeters / 1000.0
            val kmText = formatKm(d)
            
            onBrk = isOnBreak
            showExtendBreakAction = isCarExitPendingAutoSave && !isCarExitExtendedBreak

            if (isCarExitPendingAutoSave && isCarExitExtendedBreak) {
                title = "🚗 Araçtan İnildi • Uzun Mola (${formatDurationShort(currentBreakMs)})"
                sub = "Yürüyüş kilitli • Araca dönünce (AA bağlanınca) sürüş devam edecek ($kmText km)"
            } else if (isCarExitPendingAutoSave) {
                // Time left in the 30-minute window after disconnecting, rounded up to whole
                // minutes. For example, 10 min 30 s after disconnect leaves 1,170,000 ms, and
                // (1,170,000 + 59,999) / 60,000 gives 20 minutes.
                val remMs: Long = (CAR_EXIT_AUTO_SAVE_TIMEOUT_MS - (currentTimeMillis - carExitDisconnectTimeMs)).coerceAtLeast(0L)
                val remMin: Int = ((remMs + 59999L) / 60000L).toInt()
                title = "🚗 Araçtan İnildi • Molada ($remMin dk kaldı)"
                sub = "Dönülmezse ${formatTimeHm(carExitArrivalTimeMs)} varış sayılıp kaydedilecek ($kmText km)"
            } else if (isOnBreak) {
                val breakKind: String
                if (isManualBreakMode) {
                    breakKind = "Manuel Mola"
                } else {
                    breakKind = "Otomatik Mola"
                }
                title = "☕ $breakKind • ${formatDurationShort(currentBreakMs)}"
                sub = "Toplam Yol: $kmText km • Net Sürüş: ${formatDurationShort(netDrivingMs)}"
            } else {
                val speedKmh: Int = liveSpeedKmh.roundToInt()
                title = "🧭 Sürüşte • $kmText km • $speedKmh km/s"
                sub = "${currentLocationLabel} • Net: ${formatDurationShort(netDrivingMs)}"
            }
        }

        // Called outside the lock, so the service update does not block threads waiting on trip
        // state.
        TripTrackingService.startOrUpdate(appCtx, title, sub, onBrk, showExtendBreakAction)
    }

    private fun triggerSpeedLimitWarningBeep() {
        // The beep runs off the caller's thread; the 380 ms sleep lets the 320 ms tone finish
        // before the generator is released.
        ioExecutor.execute {
            try {
                // Double beep on the notification stream
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 88)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 320)
                Thread.sleep(380)
                tone.release()
            } catch (e: Exception) { }
        }
    }

    /**
     * Counts whole hours since the last break of two minutes or more, and speaks and shows a
     * reminder the first time each hour from two upward is reached. For example, at 2 h 10 min it
     * fires once with 2, and it stays silent until 3 h. It does nothing while on a break or while
     * a car-exit save is pending.
     */
    private fun checkFatigueVoiceReminderIfNeeded(appCtx: Context) {
        val cfg = getConfig(appCtx)
        if (!cfg.fatigueVoiceReminder) return
        var remindHours = 0
        synchronized(stateLock) {
            if (!isTripActive || isOnBreak || isCarExitPendingAutoSave || continuousDriveSegmentStartMs <= 0L) return@synchronized
            val nowMs = System.currentTimeMillis()
            val segmentDrivenMs = (nowMs - continuousDriveSegmentStartMs).coerceAtLeast(0L)
            val currentHrs = (segmentDrivenMs / 3_600_000L).toInt()
            if (currentHrs >= 2 && currentHrs > lastFatigueHoursReminded) {
                lastFatigueHoursReminded = currentHrs
                remindHours = currentHrs
            }
        }
        // The speech and toast are posted outside stateLock, so the UI work never runs while
        // holding the lock.
        if (remindHours >= 2) {
            val speech = "Dikkat, $remindHours saattir mola vermeden araç kullanıyorsunuz. Güvenli sürüş için kısa bir dinlenme molası vermeniz önerilir."
            mainHandler.post {
                Toast.makeText(appCtx, "☕ $remindHours saattir kesintisiz sürüştesiniz — Mola zamanı!", Toast.LENGTH_LONG).show()
                WelcomeVoiceManager.speakNow(appCtx, speech)
            }
        }
    }

    /**
     * Builds a spoken Turkish summary. Break time is clamped to the elapsed time, so driving time
     * cannot go negative. Average speed is computed only after at least 5 s of driving and 15 m of
     * distance, otherwise it is 0. For example, 30 km over 0.5 h of net driving gives 60.
     */
    fun buildVoiceStatusSummary(context: Context): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        synchronized(stateLock) {
            if (!isTripActive) {
                return "Şu anda aktif bir sürüş kaydı bulunmuyor. Sürüş başlat diyerek yeni yolculuk başlatabilirsiniz."
            }
            
            val now = System.currentTimeMillis()
            val totalElapsedMs: Long = (now - tripStartTimeMs).coerceAtLeast(0L)
            val currentBreakMs: Long
            if (isOnBreak && activeBreakStartMs > 0L) {
                currentBreakMs = (now - activeBreakStartMs).coerceAtLeast(0L)
            } else {
                currentBreakMs = 0L
            }
            val totalBreakMs: Long = (completedBreaksTotalMs + currentBreakMs).coerceIn(0L, totalElapsedMs)
            val pureDrivingMs: Long = (totalElapsedMs - totalBreakMs).coerceAtLeast(0L)
            
            val km: Double = totalDistanceMeters / 1000.0
            val avgSpeedKmh: Int
            if (pureDrivingMs >= 5_000L && totalDistanceMeters >= 15.0) {
                val hours: Double = pureDrivingMs.toDouble() / 3_600_000.0
                avgSpeedKmh = (km / hours).roundToInt()
            } else {
                avgSpeedKmh = 0
            }
            
            // Any comma in the distance is replaced by the spoken word, and the short duration
            // units are expanded to full words for text-to-speech.
            val kmSpoken: String = formatKm(km).replace(",", " virgül ")
            val drivingTimeSpoken: String = formatDurationShort(pureDrivingMs)
                .replace(" sa", " saat")
                .replace(" dk", " dakika")
                .replace(" sn", " saniye")
            
            // The running break counts as a break even though it is not yet in the list.
            val totalBreaksCount: Int = activeBreaks.size + (if (isOnBreak) 1 else 0)
            val onBreakText: String
            if (isOnBreak) {
                onBreakText = "Şu an moladasınız. "
            } else {
                onBreakText = ""
            }
            val breakCountText: String
            if (totalBreaksCount > 0) {
                breakCountText = " Toplam $totalBreaksCount mola verdiniz."
            } else {
                breakCountText = ""
            }
            
            return onBreakText + "Şu ana kadar $kmSpoken kilometre yol yaptınız. Net sürüş süreniz $drivingTimeSpoken, ortalama hızınız saatte $avgSpeedKmh kilometre.$breakCountText"
        }
    }

    /**
     * Works out energy use and cost for a trip. A saved trip's own amount and cost win over the
     * values derived from the config. For example, 250 km at 6.5 per 100 km gives 16.25 L, and at
     * a unit price of 40 that costs 650, shown as "650 ₺" because it is 100 or more. Costs under
     * 100 keep one decimal.
     */
    fun resolveTripEnergyInfo(context: Context?, distanceKm: Double, trip: CompletedTripRecord? = null): ComputedEnergyInfo {
        val cfg = if (context != null) getConfig(context) else null
        
        var eType = if (trip != null && trip.usedEnergyAmount > 0) trip.energyType else (cfg?.energyType ?: trip?.energyType ?: "fuel")
        val eUnit = if (eType == "ev") "kWh" else "L"
        val eEmoji = if (eType == "ev") "⚡" else "⛽"
        
        var usedAmount = if (trip != null && trip.usedEnergyAmount > 0) {
            trip.usedEnergyAmount
        } else if (cfg != null && cfg.consumptionPer100Km > 0f) {
            (distanceKm / 100.0) * cfg.consumptionPer100Km.toDouble()
        } else {
            0.0
        }
        
        var costTl = if (trip != null && trip.estimatedCostTl > 0) {
            trip.estimatedCostTl
        } else if (usedAmount > 0.0 && cfg != null && cfg.unitPriceTl > 0f) {
            usedAmount * cfg.unitPriceTl.toDouble()
        } else {
            0.0
        }
        
        // With a consumption setting and no saved trip, data counts as present even at zero
        // distance, so a live trip shows "0,00" instead of nothing.
        val hasData = (usedAmount > 0.004) || (cfg != null && cfg.consumptionPer100Km > 0f && trip == null)
        
        if (!hasData && usedAmount <= 0.0) {
            return ComputedEnergyInfo(false, eType, eUnit, eEmoji, 0.0, 0.0, "", "", "")
        }
        
        // The tr-TR locale formats numbers with a decimal comma.
        val usedStr = String.format(Locale.forLanguageTag("tr-TR"), "%.2f %s", usedAmount, eUnit)
        val costStr = if (costTl > 0.0) {
            if (costTl < 100.0) {
                String.format(Locale.forLanguageTag("tr-TR"), "%.1f ₺", costTl)
            } else {
                "${costTl.roundToInt()} ₺"
            }
        } else {
            ""
        }
        
        val summary = if (costStr.isNotEmpty()) {
            "$eEmoji $usedStr • ~$costStr"
        } else {
            "$eEmoji $usedStr"
        }
        
        return ComputedEnergyInfo(true, eType, eUnit, eEmoji, usedAmount, costTl, usedStr, costStr, summary)
    }

    /**
     * Makes sure state is loaded before serialising the active trip, so callers can use any
     * context at any time.
     */
    fun buildLiveActiveJson(context: Context): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        return buildActiveStateJsonObject(appCtx).toString()
    }

    /**
     * justFinishedTripId is copied through unchanged. Totals, tripCount and the trips array all
     * come from the same snapshot, so they always agree with each other.
     */
    fun buildFullDashboardJson(context: Context, justFinishedTripId: String = ""): String {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        val cfg = getConfig(appCtx)
        val recordsSnapshot = savedTrips.toList()

        var totalHistoricKm = 0.0
        var totalDriveMs = 0L
        var totalBreakMs = 0L
        var totalUsedEnergyUnits = 0.0
        var totalCostTl = 0.0
        var maxSpeedAllTime = 0f

        recordsSnapshot.forEach { trip ->
            totalHistoricKm += trip.totalDistanceKm
            totalDriveMs += trip.netDrivingDurationMs
            totalBreakMs += trip.totalBreakDurationMs
            // Energy and cost are summed from the resolveTripEnergyInfo results rather than read
            // from fields of the record.
            val eCalc = resolveTripEnergyInfo(appCtx, trip.totalDistanceKm, trip)
            totalUsedEnergyUnits += eCalc.usedAmount
            totalCostTl += eCalc.costTl
            if (trip.maxSpeedKmh > maxSpeedAllTime) {
                maxSpeedAllTime = trip.maxSpeedKmh
            }
        }

        // Requires at least 10 s of driving and more than 20 m of distance; for example, 150 km
        // over 7,200,000 ms gives 150 / 2.0 = 75 km/h.
        val avgGeneralSpeed = if (totalDriveMs >= 10_000L && totalHistoricKm > 0.02) {
            (totalHistoricKm / (totalDriveMs / 3_600_000.0)).toFloat()
        } else 0f

        val statsRoot = JSONObject().apply {
            put("tripCount", recordsSnapshot.size)
            // Rounds to two decimals: 123.456 becomes 12345.6, then 12346, then 123.46.
            put("totalKm", (totalHistoricKm * 100.0).roundToInt() / 100.0)
            put("totalKmFormatted", formatKm(totalHistoricKm))
            put("totalDriveMs", totalDriveMs)
            put("totalDriveFormatted", formatDurationShort(totalDriveMs))
            put("totalBreakMs", totalBreakMs)
            put("totalBreakFormatted", formatDurationShort(totalBreakMs))
            put("allTimeMaxSpeedKmh", maxSpeedAllTime.roundToInt())
            put("overallAvgSpeedKmh", avgGeneralSpeed.roundToInt())
            // Cost is rounded to a whole number, while energy keeps two decimals.
            put("totalCostTl", totalCostTl.roundToInt())
            put("totalEnergyUsed", (totalUsedEnergyUnits * 100.0).roundToInt() / 100.0)
        }

        val tripsJsonArr = JSONArray()
        recordsSnapshot.forEach { trip ->
            tripsJsonArr.put(buildCompletedTripUiJson(appCtx, trip))
        }

        // The active block is built under stateLock at this moment, independent of the saved-trip
        // snapshot taken above.
        return JSONObject().apply {
            put("hasLocationPermission", SmartWeatherHelper.hasLocationPermission(appCtx))
            put("justFinishedTripId", justFinishedTripId)
            put("config", cfg.toJson())
            put("active", buildActiveStateJsonObject(appCtx))
            put("stats", statsRoot)
            put("trips", tripsJsonArr)
        }.toString()
    }

    /**
     * Config is read before the lock is taken; every live field is then read in one synchronized
     * block, so times, distance and route describe the same moment. When no trip is active, only
     * three keys come back, so consumers must check isRecording before reading any others.
     */
    private fun buildActiveStateJsonObject(context: Context? = appContextRef): JSONObject {
        val currentCfg = context?.let { getConfig(it) } ?: TripConfig()
        return synchronized(stateLock) {
            if (!isTripActive) {
                return@synchronized JSONObject().apply {
                    put("isRecording", false)
                    put("isOnBreak", false)
                    put("speedLimitKmh", currentCfg.speedLimitKmh)
                }
            }

            val nowMs = System.currentTimeMillis()
            // Clamped at zero so that a backward clock change never gives a negative elapsed time.
            val liveElapsedMs = (nowMs - tripStartTimeMs).coerceAtLeast(0L)
            val activeBreakLiveMs = if (isOnBreak && activeBreakStartMs > 0) (nowMs - activeBreakStartMs).coerceAtLeast(0L) else 0L
            // Example: 60 min elapsed, 10 min of closed breaks and a 5-min running break give 15
            // min of breaks and 45 min of driving; breaks above the elapsed time are capped, so
            // driving never goes below zero.
            val totalBreaksMs = (completedBreaksTotalMs + activeBreakLiveMs).coerceIn(0L, liveElapsedMs)
            val pureDrivingMs = (liveElapsedMs - totalBreaksMs).coerceAtLeast(0L)

            val distKm = totalDistanceMeters / 1000.0

            // Requires 5 s of driving and 15 m of distance, and caps the result at 260; 3 km in
            // 180,000 ms (0.05 h) gives 60 km/h.
            val liveAvgDrivingSpd = if (pureDrivingMs >= 5_000L && totalDistanceMeters >= 15.0) {
                (distKm / (pureDrivingMs / 3_600_000.0)).toFloat().coerceIn(0f, 260f)
            } else 0f

            // Context may be null here and is passed on as is; null means no saved record.
            val liveEnergyCalc = resolveTripEnergyInfo(context, distKm, null)

            // Compares the rounded speed with >=, so 89.6 km/h against a limit of 90 counts as
            // speeding; it is never set during a break, and a limit of 0 or below turns it off.
            val isSpeedingNow = liveSpeedKmh.roundToInt() >= currentCfg.speedLimitKmh && !isOnBreak && currentCfg.speedLimitKmh > 0

            // Integer division truncates, so 119 s of continuous driving reports 1 minute.
            val liveContinuousDrivingMin = if (!isOnBreak && continuousDriveSegmentStartMs > 0L) {
                ((nowMs - continuousDriveSegmentStartMs) / 60_000L).toInt().coerceAtLeast(0)
            } else 0

            // Counts seconds only while the speed is below 3.2 km/h, not on a break, and a start
            // time is set.
            val pendingStationarySecCount = if (!isOnBreak && liveSpeedKmh < STATIONARY_SPEED_THRESHOLD_KMH && stationarySinceMs > 0L) {
                ((nowMs - stationarySinceMs) / 1000L).toInt().coerceAtLeast(0)
            } else 0

            // Thin the route to roughly 180 points, always keeping the last one
            val routePointsJsonArr = JSONArray()
            val maxPathPoints = 180
            // Integer division, so the output can be nearly twice the target: 500 points give
            // stride 2, which emits indices 0 to 498 (250 points) plus the last point, 251 in all;
            // 359 points give stride 1 and every point.
            val sampleStride = Math.max(1, activeRoutePoints.size / maxPathPoints)
            for (i in activeRoutePoints.indices step sampleStride) {
                routePointsJsonArr.put(activeRoutePoints[i].toJson())
            }
            // The last index is already present when (size - 1) divides by the stride; with one
            // point or none the loop has already produced the whole result, and an empty route
            // yields an empty array.
            if (activeRoutePoints.size > 1 && (activeRoutePoints.size - 1) % sampleStride != 0) {
                routePointsJsonArr.put(activeRoutePoints.last().toJson())
            }

            // Example: 12 minutes after the disconnect, 18 minutes remain, or 1080 s; once the
            // window has passed, the value stays at 0.
            val carExitCountdownRemainingSec = if (isCarExitPendingAutoSave && !isCarExitExtendedBreak && carExitDisconnectTimeMs > 0L) {
                val windowMs = 30 * 60_000L
                val left = windowMs - (nowMs - carExitDisconnectTimeMs)
                (left / 1000L).toInt().coerceAtLeast(0)
            } else 0

            JSONObject().apply {
                put("isRecording", true)
                put("tripId", activeTripId)
                put("isOnBreak", isOnBreak)
                put("isManualBreak", isManualBreakMode)
                put("isCarExitWait", isCarExitPendingAutoSave)
                put("isCarExitExtended", isCarExitExtendedBreak)
                put("carExitRemainingSec", carExitCountdownRemainingSec)
                // Empty string when no arrival time has been recorded.
                put("carExitArrivalClock", if (carExitArrivalTimeMs > 0L) formatTimeHm(carExitArrivalTimeMs) else "")
                put("startTimeFormatted", formatTimeHm(tripStartTimeMs))
                put("startLocation", startLocationLabel)
                put("currentLocation", currentLocationLabel)
                if (!currentLat.isNaN() && !currentLon.isNaN()) {
                    put("currentLat", currentLat)
                    put("currentLon", currentLon)
                }
                put("gpsAccuracyMeters", currentGpsAccuracyMeters.roundToInt())
                put("distanceKm", (distKm * 100.0).roundToInt() / 100.0)
                put("distanceFormatted", formatKm(distKm))
                put("liveSpeedKmh", liveSpeedKmh.roundToInt())
                put("speedLimitKmh", currentCfg.speedLimitKmh)
                put("isSpeedLimitExceeded", isSpeedingNow)
                put("maxSpeedKmh", maxSpeedKmh.roundToInt())
                put("avgDrivingSpeedKmh", liveAvgDrivingSpd.roundToInt())
                put("elapsedMs", liveElapsedMs)
                put("elapsedFormatted", formatDurationHms(liveElapsedMs))
                put("netDrivingMs", pureDrivingMs)
                put("netDrivingFormatted", formatDurationHms(pureDrivingMs))
                put("totalBreakMs", totalBreaksMs)
                put("totalBreakFormatted", formatDurationHms(totalBreaksMs))
                put("currentBreakFormatted", formatDurationHms(activeBreakLiveMs))
                // Closed breaks plus the running one, if any.
                put("breakCount", activeBreaks.size + (if (isOnBreak) 1 else 0))
                put("continuousDriveMin", liveContinuousDrivingMin)
                put("hasEnergyCalc", liveEnergyCalc.hasCalc)
                put("energySummaryFormatted", liveEnergyCalc.summaryFormatted)
                put("estimatedEnergyFormatted", liveEnergyCalc.usedFormatted)
                put("estimatedCostFormatted", liveEnergyCalc.costFormatted)
                put("pendingStationarySec", pendingStationarySecCount)
                // Wrapped into a new JSONArray while the lock is still held.
                put("waypoints", JSONArray(activeWaypoints))
                put("routePoints", routePointsJsonArr)
            }
        }
    }

    /**
     * Starts from the record's own toJson() and adds formatted strings and computed energy fields,
     * so the UI gets raw and display values in one object, share text included.
     */
    private fun buildCompletedTripUiJson(context: Context, t: CompletedTripRecord): JSONObject {
        val eCalc = resolveTripEnergyInfo(context, t.totalDistanceKm, t)
        return t.toJson().apply {
            put("dateFormatted", formatDateTurkish(t.startTimeMs))
            put("startClock", formatTimeHm(t.startTimeMs))
            put("endClock", formatTimeHm(t.endTimeMs))
            put("distanceFormatted", formatKm(t.totalDistanceKm))
            put("netDrivingFormatted", formatDurationShort(t.netDrivingDurationMs))
            put("totalElapsedFormatted", formatDurationShort(t.totalElapsedMs))
            // A trip with no breaks gets a fixed label instead of a formatted zero.
            put("totalBreakFormatted", if (t.totalBreakDurationMs > 0L) formatDurationShort(t.totalBreakDurationMs) else "Mola Yok")
            put("maxSpeedInt", t.maxSpeedKmh.roundToInt())
            put("avgDrivingSpeedInt", t.avgDrivingSpeedKmh.roundToInt())
            put("avgOverallSpeedInt", t.avgOverallSpeedKmh.roundToInt())
            put("hasEnergyCalc", eCalc.hasCalc)
            put("energySummaryFormatted", eCalc.summaryFormatted)
            put("estimatedEnergyFormatted", eCalc.usedFormatted)
            put("estimatedCostFormatted", eCalc.costFormatted)
            put("computedEnergyUsed", eCalc.usedAmount)
            put("computedCostTl", eCalc.costTl)
            put("computedEnergyUnit", eCalc.unitShort)
            put("shareText", buildShareTextForTrip(t, context))
            
            val breaksArr = JSONArray()
            // Each break gets a start-end clock range and a short duration next to its raw fields.
            t.breaks.forEach { b ->
                breaksArr.put(b.toJson().apply {
                    put("clockRange", "${formatTimeHm(b.startTimeMs)} - ${formatTimeHm(b.endTimeMs)}")
                    put("durationFormatted", formatDurationShort(b.durationMs))
                })
            }
            put("breaksUi", breaksArr)
        }
    }

    /**
     * Lines for the note, the route and energy appear only when their data exists. trim() drops
     * the newline left by the last appendLine.
     */
    fun buildShareTextForTrip(t: CompletedTripRecord, context: Context? = appContextRef): String {
        val eCalc = resolveTripEnergyInfo(context, t.totalDistanceKm, t)
        return buildString {
            appendLine("🚗 *SENSEY'S AUTO — SÜRÜŞ & SEYAHAT RAPORU*")
            appendLine("📅 Tarih: ${formatDateTurkish(t.startTimeMs)} (${formatTimeHm(t.startTimeMs)} ➔ ${formatTimeHm(t.endTimeMs)})")
            if (t.customNote.isNotBlank()) appendLine("📝 Not: ${t.customNote}")
            appendLine("🟢 Kalkış: ${t.startLocation}")
            appendLine("🏁 Varış: ${t.endLocation}")
            // The route line appears only when there are three or more waypoints.
            if (t.routeWaypoints.size > 2) {
                appendLine("🗺️ Güzergah: ${t.routeWaypoints.joinToString(" ➔ ")}")
            }
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine("🛣️ Yapılan Yol: ${formatKm(t.totalDistanceKm)} km")
            appendLine("⏱️ Net Sürüş Süresi: ${formatDurationShort(t.netDrivingDurationMs)}")
            val breaksText = if (t.totalBreakDurationMs > 0L) "${formatDurationShort(t.totalBreakDurationMs)} (${t.breakCount} mola)" else "Mola verilmedi"
            appendLine("☕ Mola Süresi: $breaksText")
            appendLine("🕒 Toplam Seyahat: ${formatDurationShort(t.totalElapsedMs)}")
            appendLine("🚀 En Yüksek Hız: ${t.maxSpeedKmh.roundToInt()} km/s${if (t.maxSpeedLocation.isNotBlank()) " (${t.maxSpeedLocation})" else ""}")
            appendLine("📊 Ortalama Hız (Net): ${t.avgDrivingSpeedKmh.roundToInt()} km/s")
            
            if (eCalc.hasCalc) {
                // Any energyType other than "ev" gets the fuel label.
                val typeLabel = if (eCalc.energyType == "ev") "Tahmini Enerji" else "Tahmini Yakıt"
                val costStr = if (eCalc.costFormatted.isNotEmpty()) " (~${eCalc.costFormatted})" else ""
                appendLine("${eCalc.iconEmoji} $typeLabel: ${eCalc.usedFormatted}$costStr")
            }
        }.trim()
    }

    /**
     * Does nothing when findTripById finds no trip. The text is built with the default
     * appContextRef, not with the context passed in.
     */
    fun shareTripAsText(context: Context, tripId: String) {
        val r = findTripById(context, tripId) ?: return
        val body = buildShareTextForTrip(r)
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Sürüş Raporu — ${r.startLocation} ➔ ${r.endLocation}")
            putExtra(Intent.EXTRA_TEXT, body)
        }
        val chooser = Intent.createChooser(sendIntent, "Sürüş Raporunu Paylaş")
        launchChooserFromAnyContext(context, chooser)
    }

    /**
     * The trip lookup runs on the calling thread; drawing, writing the PNG and starting the
     * chooser all run on ioExecutor. Any Exception there switches to shareTripAsText, so the user
     * still gets a share.
     */
    fun shareTripAsVisualCard(context: Context, tripId: String) {
        val appCtx = context.applicationContext
        val r = findTripById(appCtx, tripId) ?: return

        ioExecutor.execute {
            try {
                // Fixed pixel size; every coordinate below is an absolute pixel position with a
                // 44-px side margin.
                val w = 600
                val h = 520
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)

                val bgPaint = Paint().apply { color = Color.parseColor("#111827") }
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

                val brandPaint = Paint().apply {
                    color = Color.parseColor("#5A86C6")
                    textSize = 24f
                    isFakeBoldText = true
                    letterSpacing = 0.1f
                }
                canvas.drawText("🚗 SENSEY'S AUTO", 44f, 56f, brandPaint)

                val datePaint = Paint().apply {
                    color = Color.parseColor("#9CA3AF")
                    textSize = 14f
                }
                canvas.drawText("${formatDateTurkish(r.startTimeMs)} • ${formatTimeHm(r.startTimeMs)} ➔ ${formatTimeHm(r.endTimeMs)}", 44f, 82f, datePaint)

                // Thin divider between the header and the locations; a second one at y=256 sits
                // above the stats.
                canvas.drawLine(44f, 106f, w - 44f, 106f, Paint().apply { color = Color.parseColor("#374151"); strokeWidth = 1f })

                val locPaintTitle = Paint().apply {
                    color = Color.parseColor("#E5E7EB")
                    textSize = 18f
                    isFakeBoldText = true
                }
                val locPaintAddress = Paint().apply {
                    color = Color.parseColor("#D1D5DB")
                    textSize = 14f
                }

                canvas.drawText("🟢", 44f, 150f, Paint().apply { textSize = 16f })
                // The same location string is drawn twice, bold and cut to 52 characters, then
                // plain and cut to 64.
                canvas.drawText(r.startLocation.take(52), 72f, 150f, locPaintTitle)
                canvas.drawText(r.startLocation.take(64), 72f, 172f, locPaintAddress)

                canvas.drawText("🏁", 44f, 208f, Paint().apply { textSize = 16f })
                canvas.drawText(r.endLocation.take(52), 72f, 208f, locPaintTitle)
                canvas.drawText(r.endLocation.take(64), 72f, 230f, locPaintAddress)

                canvas.drawLine(44f, 256f, w - 44f, 256f, Paint().apply { color = Color.parseColor("#374151"); strokeWidth = 1f })

                // Two-column stats grid
                val colW = (w - 88) / 2f
                // colW is (600 - 88) / 2 = 256, so the right column starts at x = 300, and the
                // rows sit at y = 294, 354 and 414.
                val summaryY = 294f

                val keyPaint = Paint().apply {
                    color = Color.parseColor("#9CA3AF")
                    textSize = 13f
                }
                val valPaint = Paint().apply {
                    color = Color.WHITE
                    textSize = 16f
                    isFakeBoldText = true
                }

                fun drawStatCell(x: Float, y: Float, label: String, value: String) {
                    canvas.drawText(label, x, y, keyPaint)
                    canvas.drawText(value, x, y + 22f, valPaint)
                }

                drawStatCell(44f, summaryY, "Yapılan Net Yol", "${formatKm(r.totalDistanceKm)} km")
                drawStatCell(44f + colW, summaryY, "Net Sürüş Süresi", formatDurationShort(r.netDrivingDurationMs))

                drawStatCell(44f, summaryY + 60f, "Toplam Mola Süresi", if (r.totalBreakDurationMs > 0L) formatDurationShort(r.totalBreakDurationMs) else "Sıfır Mola")
                drawStatCell(44f + colW, summaryY + 60f, "Aradan Geçen Zaman", formatDurationShort(r.totalElapsedMs))

                drawStatCell(44f, summaryY + 120f, "En Yüksek Hız", "${r.maxSpeedKmh.roundToInt()} km/s")
                drawStatCell(44f + colW, summaryY + 120f, "Ortalama Hız", "${r.avgDrivingSpeedKmh.roundToInt()} km/s")

                val eCalc = resolveTripEnergyInfo(appCtx, r.totalDistanceKm, r)
                // The energy box is drawn only when a calculation exists; otherwise the card ends
                // after the stats grid.
                if (eCalc.hasCalc) {
                    val unitName = if (eCalc.energyType == "ev") "Tahmini Enerji" else "Tahmini Yakıt"
                    val priceStr = if (eCalc.costFormatted.isNotEmpty()) " (~${eCalc.costFormatted})" else ""
                    
                    val eBoxPaint = Paint().apply {
                        color = Color.parseColor("#1F2937")
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(44f, summaryY + 190f, w - 44f, summaryY + 250f, eBoxPaint)

                    val eHeaderPaint = Paint().apply {
                        color = Color.parseColor("#A855F7")
                        textSize = 14f
                        isFakeBoldText = true
                    }
                    canvas.drawText("Sürüş Ekonomisi Değerlendirmesi", 60f, summaryY + 214f, eHeaderPaint)

                    val eMainPaint = Paint().apply {
                        color = Color.WHITE
                        textSize = 15f
                    }
                    canvas.drawText("$unitName: ${eCalc.usedFormatted}$priceStr", 60f, summaryY + 236f, eMainPaint)
                }

                val fileDir = File(appCtx.cacheDir, "trip_reports")
                fileDir.mkdirs()
                // One file per trip id, so sharing the same trip again overwrites its earlier PNG.
                val fileName = "Sensey_Report_${r.id}.png"
                val shareFile = File(fileDir, fileName)

                FileOutputStream(shareFile).use { fos ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                // The pixels are already written to the file, so the bitmap memory is released
                // right away.
                bmp.recycle()

                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the directory, and that lands in the catch below.
                val fileUri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    shareFile
                )

                // The read grant together with ClipData lets the receiving app open the content
                // URI; NEW_TASK is set because the start may come from a context that is not an
                // Activity.
                val shareExtras = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_TEXT, buildShareTextForTrip(r, appCtx))
                    putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Sürüş Raporu Görsel Kartı")
                    clipData = android.content.ClipData.newRawUri("Report Image", fileUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                val chooser = Intent.createChooser(shareExtras, "Sürüş Kartını Paylaş")
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Started directly from the worker thread; a failure here also falls through to
                // the text share.
                context.startActivity(chooser)

            } catch (e: Exception) {
                // Fall back to sharing the plain text report
                shareTripAsText(appCtx, tripId)
            }
        }
    }

    /**
     * Runs on the calling thread. appCtx is used for rendering and the FileProvider lookup, while
     * activityContext is used only to launch the chooser. Any failure, including getUriForFile
     * rejecting a file outside the configured provider paths, ends in a Toast.
     */
    internal fun shareTripAsVisualCardTask(appCtx: Context, trip: CompletedTripRecord, activityContext: Context) {
        try {
            val cardFile = TripShareCardRenderer.renderTripCardPng(appCtx, trip)
            val authority = "${appCtx.packageName}.fileprovider"
            val cardUri = FileProvider.getUriForFile(appCtx, authority, cardFile)

            val shareText = buildShareTextForTrip(trip)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, cardUri)
                putExtra(Intent.EXTRA_TEXT, shareText)
                putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Sürüş Raporu")
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Görsel Sürüş Kartını Paylaş")
            mainHandler.post {
                launchChooserFromAnyContext(activityContext, chooser)
            }
        } catch (e: Exception) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Görsel kart oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * An unknown trip id returns silently with no Toast. The text is built on the caller's thread,
     * and only the clipboard write happens on the main thread.
     */
    fun copyTripReportToClipboard(context: Context, tripId: String) {
        val appCtx = context.applicationContext
        val trip = findTripById(appCtx, tripId) ?: return
        val shareText = buildShareTextForTrip(trip, appCtx)
        
        mainHandler.post {
            try {
                val clipboard = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (clipboard != null) {
                    val clip = ClipData.newPlainText("Sürüş Raporu", shareText)
                    clipboard.setPrimaryClip(clip)
                }
                // Shown even when no ClipboardManager is available. Exceptions inside this block
                // are swallowed.
                Toast.makeText(appCtx, "📋 Sürüş raporu panoya kopyalandı!", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    /**
     * The snapshot is taken before the task is queued, so trips saved afterwards are not in this
     * file. With no trips, only a Toast is shown and no file is written.
     */
    fun exportBackupJsonAndShare(context: Context) {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        val snapshot = savedTrips.toList()
        if (snapshot.isEmpty()) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Yedeklenecek kayıtlı seyahat bulunamadı.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        ioExecutor.execute {
            try {
                val arr = JSONArray()
                snapshot.forEach { arr.put(it.toJson()) }

                val root = JSONObject()
                root.put("app", "SenseysAutoBrowser")
                // Import reads only the "trips" array, so these header fields are informational.
                root.put("backupVersion", 2)
                root.put("exportedAtMs", System.currentTimeMillis())
                root.put("config", getConfig(appCtx).toJson())
                root.put("trips", arr)

                // Locale.US keeps the digits ASCII. With minute resolution, two exports in the
                // same minute get the same name, and writeText overwrites the earlier file.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
                val outDir = File(appCtx.cacheDir, "trip_exports").apply { mkdirs() }
                val outFile = File(outDir, "senseys_seyahat_yedegi_$stamp.json")
                // Written with an indent of 2 so the backup is readable.
                outFile.writeText(root.toString(2), Charsets.UTF_8)

                val authority = "${appCtx.packageName}.fileprovider"
                val outUri = FileProvider.getUriForFile(appCtx, authority, outFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, outUri)
                    putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Seyahat Yedeği ($stamp)")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooser = Intent.createChooser(shareIntent, "Seyahat Yedeğini (JSON) Kaydet / Paylaş")
                mainHandler.post {
                    // Uses the caller's context rather than appCtx, so an Activity caller launches
                    // the chooser in its own task.
                    launchChooserFromAnyContext(context, chooser)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ Yedek dosyası oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The picker is always started through MusicPermissionActivity with the application context.
     * The Toast only tells a non-Activity caller where the picker appeared.
     */
    fun launchImportBackupPicker(context: Context) {
        val appCtx = context.applicationContext
        // Seçici her zaman MusicPermissionActivity üzerinden telefonda açılır
        if (context !is Activity) {
            Toast.makeText(appCtx, "📱 Yedek dosyası seçici telefonunuzda açıldı.", Toast.LENGTH_LONG).show()
        }
        MusicPermissionActivity.launchTripBackupPickerOnPhone(appCtx)
    }

    fun importTripsBackupFromUri(context: Context, uri: Uri) {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)

        ioExecutor.execute {
            try {
                // A null stream becomes an empty string, so it takes the same "empty file" path as
                // a blank file.
                val raw = appCtx.contentResolver.openInputStream(uri)
                    ?.use { it.bufferedReader(Charsets.UTF_8).readText() }
                    ?.trim()
                    .orEmpty()

                if (raw.isEmpty()) {
                    mainHandler.post {
                        Toast.makeText(appCtx, "⚠️ Seçilen yedek dosyası boş.", Toast.LENGTH_SHORT).show()
                    }
                    return@execute
                }

                // A leading UTF-8 BOM would otherwise make the JSONObject constructor fail.
                val cleanRaw = raw.removePrefix("\uFEFF").trim()
                // Malformed JSON throws here and is reported by the catch below.
                val root = JSONObject(cleanRaw)
                val arr = root.optJSONArray("trips") ?: run {
                    mainHandler.post {
                        Toast.makeText(appCtx, "⚠️ Geçerli bir Sensey's seyahat yedeği bulunamadı.", Toast.LENGTH_LONG).show()
                    }
                    return@execute
                }

                // add() returns false for an id already seen, so both trips already on the device
                // and repeats inside the file are skipped. The first copy wins. Example: the
                // device holds A and B, and the file lists B, C, C, so only one C is imported.
                val existingIds = savedTrips.map { it.id }.toMutableSet()
                val imported = mutableListOf<CompletedTripRecord>()

                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // Entries that are not objects, or that fromJson rejects, are dropped without
                    // a message.
                    val record = CompletedTripRecord.fromJson(obj) ?: continue
                    if (existingIds.add(record.id)) {
                        imported.add(record)
                    }
                }

                if (imported.isNotEmpty()) {
                    // Rebuilds the whole list newest first by start time, so imported trips
                    // interleave with existing ones.
                    val merged = (savedTrips.toList() + imported)
                        .sortedByDescending { it.startTimeMs }
                    savedTrips.clear()
                    savedTrips.addAll(merged)
                    // Persisting happens only when something new arrived.
                    persistHistoryAsync(appCtx)
                }

                mainHandler.post {
                    val msg = if (imported.isNotEmpty()) {
                        "✅ ${imported.size} yeni seyahat yedekten geri yüklendi! (Toplam: ${savedTrips.size})"
                    } else {
                        "ℹ️ Yedekteki tüm seyahatler zaten cihazınızda mevcut."
                    }
                    Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show()
                    // Listeners are notified even when nothing was imported.
                    notifyStateChanged()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ Yedek yüklenemedi: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Filtering runs on the caller's thread over a snapshot. An empty result shows a Toast and
     * writes no file.
     */
    fun exportTripsCsvAndShare(context: Context, periodFilter: String = "all") {
        val appCtx = context.applicationContext
        ensureInitialized(appCtx)
        val listToExport = filterTripsByPeriod(savedTrips.toList(), periodFilter)
        
        if (listToExport.isEmpty()) {
            mainHandler.post {
                Toast.makeText(appCtx, "⚠️ Seçili dönemde dışa aktarılacak seyahat yok.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        ioExecutor.execute {
            // Ayırıcı, tırnak veya satır sonu içeren alanı tırnak içine alır
            fun csvEsc(s: String): String =
                if (s.contains(';') || s.contains('"') || s.contains('\n') || s.contains('\r')) {
                    "\"" + s.replace("\"", "\"\"") + "\""
                } else {
                    s
                }

            try {
                val sb = StringBuilder()
                // Excel için UTF-8 Byte Order Mark (BOM) ekliyoruz
                sb.append('\uFEFF')
                // The header has 14 columns, and each row below must append exactly 14 fields in
                // this order.
                sb.append("Tarih;Başlangıç;Bitiş;Kalkış;Varış;Mesafe (km);Net Sürüş;Mola Sayısı;Mola Süresi;Maks Hız (km/s);Ort Hız (km/s);Tahmini Tüketim;Tahmini Maliyet (TL);Not\n")
                
                // Energy use and cost are recomputed per trip from its distance at export time,
                // not read from the stored record.
                listToExport.forEach { t ->
                    val eInfo = resolveTripEnergyInfo(appCtx, t.totalDistanceKm, t)
                    // Turkish day.month.year order. A new formatter is created for each row.
                    val dateStr = SimpleDateFormat("dd.MM.yyyy", Locale.forLanguageTag("tr-TR")).format(Date(t.startTimeMs))
                    // The tr-TR locale gives a decimal comma, so 123.45 becomes "123,5", and the
                    // comma cannot clash with the semicolon separator. A zero or negative cost
                    // prints "-".
                    val costStr = if (eInfo.costTl > 0.0) String.format(Locale.forLanguageTag("tr-TR"), "%.1f", eInfo.costTl) else "-"
                    val usedStr = eInfo.usedFormatted.takeIf { it.isNotEmpty() } ?: "-"
                    
                    // Count and rounded speed fields are appended without csvEsc because integers
                    // cannot contain a separator, quote or line break.
                    sb.append(csvEsc(dateStr)).append(';')
                        .append(csvEsc(formatTimeHm(t.startTimeMs))).append(';')
                        .append(csvEsc(formatTimeHm(t.endTimeMs))).append(';')
                        .append(csvEsc(t.startLocation)).append(';')
                        .append(csvEsc(t.endLocation)).append(';')
                        .append(csvEsc(formatKm(t.totalDistanceKm))).append(';')
                        .append(csvEsc(formatDurationShort(t.netDrivingDurationMs))).append(';')
                        .append(t.breakCount).append(';')
                        .append(csvEsc(if (t.totalBreakDurationMs > 0) formatDurationShort(t.totalBreakDurationMs) else "0")).append(';')
                        .append(t.maxSpeedKmh.roundToInt()).append(';')
                        .append(t.avgDrivingSpeedKmh.roundToInt()).append(';')
                        .append(csvEsc(usedStr)).append(';')
                        .append(csvEsc(costStr)).append(';')
                        .append(csvEsc(t.customNote))
                        .append('\n')
                }

                // Same minute-resolution naming as the JSON backup, so a second export in the same
                // minute overwrites the first.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
                val outDir = File(appCtx.cacheDir, "trip_exports").apply { mkdirs() }
                val outFile = File(outDir, "senseys_seyahatler_$stamp.csv")
                outFile.writeText(sb.toString(), Charsets.UTF_8)

                val authority = "${appCtx.packageName}.fileprovider"
                val outUri = FileProvider.getUriForFile(appCtx, authority, outFile)

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, outUri)
                    putExtra(Intent.EXTRA_SUBJECT, "Sensey's Auto Seyahat Tablosu (Excel CSV)")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooser = Intent.createChooser(shareIntent, "Excel (CSV) Tablosunu Paylaş / Kaydet")
                mainHandler.post {
                    // The chooser is launched with the original context for the same reason as in
                    // the JSON export.
                    launchChooserFromAnyContext(context, chooser)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ CSV dosyası oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── CSV export ────────────────────────────────────────────────────────────────

    private fun csvEsc(s: String): String {
        // Input a"b, then a line break, then c becomes "a""b c" including the outer quotes: line
        // breaks turn into spaces so each record stays on one line, and quotes are doubled as CSV
        // requires.
        val clean = s.replace("\r", " ").replace("\n", " ").replace("\"", "\"\"")
        return "\"$clean\""
    }

    private fun launchCsvChooser(context: Context, chooser: Intent) {
        launchChooserFromAnyContext(context, chooser)
    }

    private fun showCsvError(appCtx: Context, e: Exception) {
        // Toast needs a looper thread, so a caller running on ioExecutor must post this through
        // mainHandler, as the GPX path does.
        Toast.makeText(appCtx, "⚠️ CSV oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    // ── GPX rota export ───────────────────────────────────────────────────────────

    fun exportTripGpxAndShare(context: Context, tripId: String) {
        val appCtx = context.applicationContext
        // An unknown id returns silently and nothing is queued.
        val trip = findTripById(appCtx, tripId) ?: return
        ioExecutor.execute {
            try {
                val tsFmt = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
                // GPX times are written in UTC with a Z suffix, while tsFmt, used for the file
                // name, keeps the device's default zone.
                val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also {
                    it.timeZone = TimeZone.getTimeZone("UTC")
                }

                val gpx = buildString {
                    appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
                    appendLine("""<gpx version="1.1" creator="Sensey's Auto Browser" xmlns="http://www.topografix.com/GPX/1/1">""")
                    appendLine("  <metadata>")
                    appendLine("    <name>${xmlEsc("${trip.startLocation} -> ${trip.endLocation}")}</name>")
                    appendLine("    <time>${isoFmt.format(Date(trip.startTimeMs))}</time>")
                    appendLine("  </metadata>")

                    // Kalkış waypoint
                    if (trip.startLat != 0.0 || trip.startLon != 0.0) {
                        // A 0.0/0.0 pair counts as no position, so a real point at exactly
                        // latitude 0 and longitude 0 is skipped too.
                        appendLine("""  <wpt lat="${trip.startLat}" lon="${trip.startLon}"><name>Kalkış: ${xmlEsc(trip.startLocation)}</name></wpt>""")
                    }

                    // Mola waypoint'leri
                    trip.breaks.forEachIndexed { i, b ->
                        if (b.lat != 0.0 || b.lon != 0.0) {
                            // Numbering comes from the index in breaks and counts breaks skipped
                            // for lacking coordinates, so the numbers shown can have gaps.
                            appendLine("""  <wpt lat="${b.lat}" lon="${b.lon}"><name>Mola #${i + 1}: ${xmlEsc(b.locationName)} (${formatDurationShort(b.durationMs)})</name></wpt>""")
                        }
                    }

                    // Varış waypoint
                    if (trip.endLat != 0.0 || trip.endLon != 0.0) {
                        appendLine("""  <wpt lat="${trip.endLat}" lon="${trip.endLon}"><name>Varış: ${xmlEsc(trip.endLocation)}</name></wpt>""")
                    }

                    // Ana rota (track)
                    appendLine("  <trk>")
                    appendLine("    <name>${xmlEsc("${trip.startLocation} - ${trip.endLocation} (${formatKm(trip.totalDistanceKm)} km)")}</name>")
                    appendLine("    <trkseg>")

                    // Detaylı rota noktaları varsa onları kullan, yoksa sadece başlangıç-bitiş
                    if (trip.routePoints.isNotEmpty()) {
                        // When recorded points exist, each one becomes a trkpt in stored order,
                        // and a timestamp of 0 or less leaves out the time element.
                        trip.routePoints.forEach { pt ->
                            val timeTag = if (pt.timestampMs > 0) "<time>${isoFmt.format(Date(pt.timestampMs))}</time>" else ""
                            appendLine("""      <trkpt lat="${pt.lat}" lon="${pt.lon}">$timeTag</trkpt>""")
                        }
                    } else {
                        // The fallback track has at most two points, start and end, stamped with
                        // the trip's start and end times.
                        if (trip.startLat != 0.0 || trip.startLon != 0.0) {
                            appendLine("""      <trkpt lat="${trip.startLat}" lon="${trip.startLon}"><time>${isoFmt.format(Date(trip.startTimeMs))}</time></trkpt>""")
                        }
                        if (trip.endLat != 0.0 || trip.endLon != 0.0) {
                            appendLine("""      <trkpt lat="${trip.endLat}" lon="${trip.endLon}"><time>${isoFmt.format(Date(trip.endTimeMs))}</time></trkpt>""")
                        }
                    }

                    appendLine("    </trkseg>")
                    appendLine("  </trk>")
                    appendLine("</gpx>")
                }

                // Dosyaya yaz
                val cacheDir = File(appCtx.cacheDir, "trip_exports").also { it.mkdirs() }
                // The file is named by start minute, so exporting the same trip again, or another
                // trip started in the same minute, overwrites the earlier file.
                val gpxFile = File(cacheDir, "senseys_rota_${tsFmt.format(Date(trip.startTimeMs))}.gpx")
                gpxFile.writeText(gpx, Charsets.UTF_8)

                // Paylaşım seçim ekranıyla aç
                val fileUri = FileProvider.getUriForFile(
                    appCtx, "${appCtx.packageName}.fileprovider", gpxFile
                )
                // The read grant lets the receiving app open the content URI; the authority built
                // above must match a FileProvider declared as the package name plus .fileprovider.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/gpx+xml"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_SUBJECT, "GPX Rota: ${trip.startLocation} ➔ ${trip.endLocation}")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(intent, "GPX Rota Dosyasını Paylaş / Haritada Aç")
                // Passes the caller's context rather than appCtx so that an Activity caller can
                // start the chooser directly.
                mainHandler.post { launchChooserFromAnyContext(context, chooser) }
            } catch (e: Exception) {
                mainHandler.post {
                    Toast.makeText(appCtx, "⚠️ GPX dosyası oluşturulamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped a second
     * time; the apostrophe is left alone, which is fine in element text and double-quoted
     * attributes.
     */
    private fun xmlEsc(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * "week" keeps trips started within 7 days, which is 604,800,000 ms of now, and a start time
     * in the future gives a negative difference and is kept as well. "month" keeps the current
     * calendar year and month in the default zone. Any other value returns the list unchanged.
     */
    private fun filterTripsByPeriod(list: List<CompletedTripRecord>, period: String): List<CompletedTripRecord> {
        val now = System.currentTimeMillis()
        return when (period) {
            "week"  -> list.filter { (now - it.startTimeMs) <= 7L * 24 * 60 * 60 * 1000L }
            "month" -> {
                val cal = Calendar.getInstance()
                // y and m are read before the filter reuses cal for each trip's time, which
                // overwrites the current date in it.
                val y = cal.get(Calendar.YEAR); val m = cal.get(Calendar.MONTH)
                list.filter {
                    cal.timeInMillis = it.startTimeMs
                    cal.get(Calendar.YEAR) == y && cal.get(Calendar.MONTH) == m
                }
            }
            else -> list
        }
    }

    /**
     * Starts the chooser directly from an Activity. If that fails, or the context is not an
     * Activity, it shows a toast and passes the intent to
     * MusicPermissionActivity.launchShareChooserOnPhone with the application context.
     */
    private fun launchChooserFromAnyContext(context: Context, chooserIntent: Intent) {
        if (context is Activity) {
            try {
                context.startActivity(chooserIntent)
                return
            } catch (_: Exception) {}
        }

        Toast.makeText(
            context.applicationContext,
            "📱 Paylaşım ekranı telefonunuzda açıldı.",
            Toast.LENGTH_LONG
        ).show()

        MusicPermissionActivity.launchShareChooserOnPhone(context.applicationContext, chooserIntent)
    }

    // ── Kalıcı geçmiş + yarım kalan kontrol noktası ───────────────────────────
    // Not: Tamamlanan tur geçmişi ve aktif tur durumu disk'e yazılır.

    private fun loadHistoryFromDiskSync(appCtx: Context) {
        val primary = File(appCtx.filesDir, HISTORY_FILE_NAME)
        val backup  = File(appCtx.filesDir, HISTORY_BACKUP_FILE_NAME)
        // Tries the primary file and then the backup; if neither is valid, savedTrips is left
        // untouched.
        val raw = readValidJsonText(primary) ?: readValidJsonText(backup) ?: return

        try {
            val root = JSONObject(raw)
            val tripsArray = root.optJSONArray("trips") ?: return
            val restored = mutableListOf<CompletedTripRecord>()
            for (i in 0 until tripsArray.length()) {
                val item = tripsArray.optJSONObject(i) ?: continue
                // Items that are not objects, or that fromJson rejects, are dropped one by one
                // instead of failing the whole load.
                CompletedTripRecord.fromJson(item)?.let { restored.add(it) }
            }
            // The list is cleared only after the full parse succeeds, so an exception leaves the
            // previous list in place.
            savedTrips.clear()
            savedTrips.addAll(restored.sortedByDescending { it.startTimeMs })
        } catch (_: Exception) {
            // Not: Bozuk/yarım JSON dosyası uygulamayı çökertmeden atlanır.
        }
    }

    private fun readValidJsonText(file: File): String? {
        return try {
            // Files of 2 bytes or fewer, such as an empty file or {}, are rejected; only the outer
            // braces are checked here, and the full parse happens in the caller.
            if (!file.exists() || file.length() <= 2L) return null
            val txt = file.readText(Charsets.UTF_8).trim()
            if (txt.startsWith("{") && txt.endsWith("}")) txt else null
        } catch (_: Exception) {
            null
        }
    }

    private fun persistHistoryAsync(appCtx: Context) {
        // The snapshot is taken on the caller's thread, which fixes the contents as they were at
        // call time.
        val snapshot = savedTrips.toList()
        ioExecutor.execute {
            try {
                val tripsArray = JSONArray()
                snapshot.forEach { tripsArray.put(it.toJson()) }
                val root = JSONObject()
                root.put("version", 1)
                root.put("savedAtMs", System.currentTimeMillis())
                root.put("trips", tripsArray)

                val bytes = root.toString().toByteArray(Charsets.UTF_8)
                val primary = File(appCtx.filesDir, HISTORY_FILE_NAME)
                val backup  = File(appCtx.filesDir, HISTORY_BACKUP_FILE_NAME)
                val tmp     = File(appCtx.filesDir, "senseys_trip_history_v1.json.tmp")

                // Writes go to the temp file first, and the current primary is copied to the
                // backup before it is replaced, so a loader still has the earlier version if the
                // new primary is unreadable.
                tmp.writeBytes(bytes)
                if (primary.exists()) runCatching { primary.copyTo(backup, overwrite = true) }
                // If the rename fails, the bytes are written straight to the primary file and the
                // temp file is removed.
                if (!tmp.renameTo(primary)) {
                    primary.writeBytes(bytes)
                    runCatching { tmp.delete() }
                }
            } catch (_: Exception) {}
        }
    }

    private fun saveActiveCheckpointAsync(appCtx: Context) {
        // Built under stateLock so the checkpoint reflects one consistent state; only the finished
        // string crosses to the worker thread.
        val json = synchronized(stateLock) {
            // This return leaves saveActiveCheckpointAsync itself, not just the lock block, so
            // nothing is queued when no trip is active.
            if (!isTripActive) return
            val obj = JSONObject()
            obj.put("id",                    activeTripId)
            obj.put("startTimeMs",           tripStartTimeMs)
            obj.put("savedAtMs",             System.currentTimeMillis())
            // org.json's put for a double throws on NaN, which is why unknown coordinates are
            // stored as 0.0.
            obj.put("startLat",              startLat.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("startLon",              startLon.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("startLocation",         startLocationLabel)
            obj.put("currentLat",            currentLat.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("currentLon",            currentLon.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("currentLocation",       currentLocationLabel)
            obj.put("totalDistanceMeters",   totalDistanceMeters)
            obj.put("maxSpeedKmh",           maxSpeedKmh.toDouble())
            obj.put("maxSpeedLocation",      maxSpeedLocationLabel)
            obj.put("completedBreaksTotalMs",completedBreaksTotalMs)

            // Car Exit
            obj.put("isCarExitPendingAutoSave",   isCarExitPendingAutoSave)
            obj.put("isCarExitExtendedBreak",     isCarExitExtendedBreak)
            obj.put("carExitArrivalTimeMs",       carExitArrivalTimeMs)
            obj.put("carExitLat",                 carExitLat.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("carExitLon",                 carExitLon.takeIf { !it.isNaN() } ?: 0.0)
            obj.put("carExitLocation",            carExitLocationLabel)
            obj.put("carExitPreBreakTotalMs",     carExitPreBreakTotalMs)

            obj.put("waypoints", JSONArray(activeWaypoints))

            val breaksArr = JSONArray()
            activeBreaks.forEach { breaksArr.put(it.toJson()) }
            obj.put("breaks", breaksArr)

            val pointsArr = JSONArray()
            activeRoutePoints.forEach { pointsArr.put(it.toJson()) }
            obj.put("routePoints", pointsArr)

            obj.toString()
        }

        ioExecutor.execute {
            try {
                // Overwrites the previous checkpoint in place, without the temp-file and backup
                // steps used for history.
                File(appCtx.filesDir, ACTIVE_CHECKPOINT_FILE_NAME).writeText(json, Charsets.UTF_8)
            } catch (_: Exception) {}
        }
    }

    private fun clearActiveCheckpointAsync(appCtx: Context) {
        ioExecutor.execute {
            // Queued on the same executor, so a clear submitted after a save runs after that write
            // and removes its file.
            try { File(appCtx.filesDir, ACTIVE_CHECKPOINT_FILE_NAME).delete() } catch (_: Exception) {}
        }
    }

    // Turns a leftover active-trip checkpoint (from a crash or an unsaved car exit) into a saved trip,
    // then always deletes the checkpoint file.
    private fun restoreCheckpointIfCrashedSync(appCtx: Context) {
        val cpFile = File(appCtx.filesDir, ACTIVE_CHECKPOINT_FILE_NAME)
        if (!cpFile.exists()) return

        try {
            val raw = cpFile.readText(Charsets.UTF_8)
            val obj = JSONObject(raw)

            val distMeters = obj.optDouble("totalDistanceMeters", 0.0)
            val id = obj.optString("id", "")
            val stMs = obj.optLong("startTimeMs", 0L)
            val wasCarExit = obj.optBoolean("isCarExitPendingAutoSave", false)
            val carArrMs = obj.optLong("carExitArrivalTimeMs", 0L)
            
            // The end time is at least one second after the start. For example, with a start of
            // 10_000 and a car-exit arrival of 10_500, the end becomes 11_000. If savedAtMs is
            // missing, the current time is used.
            val enMs = if (wasCarExit && carArrMs >= stMs) {
                carArrMs.coerceAtLeast(stMs + 1000L)
            } else {
                obj.optLong("savedAtMs", System.currentTimeMillis()).coerceAtLeast(stMs + 1000L)
            }

            // The trip is recovered only if it has an id, covers at least 50 metres, and is not
            // already in savedTrips; the id check stops the same trip from being added twice.
            if (id.isNotBlank() && distMeters >= 50.0 && savedTrips.none { it.id == id }) {
                val targetElapsed = (enMs - stMs).coerceAtLeast(1000L)
                // A car-exit checkpoint uses the break total recorded before the exit; other
                // checkpoints use the total of completed breaks.
                val rawBrk = if (wasCarExit) {
                    obj.optLong("carExitPreBreakTotalMs", 0L)
                } else {
                    obj.optLong("completedBreaksTotalMs", 0L)
                }
                // Capping breaks at the elapsed time keeps the net driving time from going
                // negative, and net time is then held to at least one second.
                val brkMs = rawBrk.coerceIn(0L, targetElapsed)
                val netMs = (targetElapsed - brkMs).coerceAtLeast(1000L)
                val distKm = distMeters / 1000.0
                // Example: 5000 m over 600_000 ms with 120_000 ms of breaks gives a net of 480_000
                // ms, so 37.5 km/h driving and 30.0 km/h overall. Both speeds are clamped to the
                // range 0 to 260.
                val avgNet = (distKm / (netMs / 3600000.0)).toFloat().coerceIn(0f, 260f)
                val avgAll = (distKm / (targetElapsed / 3600000.0)).toFloat().coerceIn(0f, 260f)

                // For a car exit, the end position comes from the car-exit keys when they are
                // present; otherwise it falls back to the current position.
                val recLat = if (wasCarExit) obj.optDouble("carExitLat", obj.optDouble("currentLat", 0.0)) else obj.optDouble("currentLat", 0.0)
                val recLon = if (wasCarExit) obj.optDouble("carExitLon", obj.optDouble("currentLon", 0.0)) else obj.optDouble("currentLon", 0.0)
                val recLoc = if (wasCarExit) obj.optString("carExitLocation", "").ifBlank { obj.optString("currentLocation", "Son Konum") } else obj.optString("currentLocation", "Son Konum")

                // The derived values overwrite the checkpoint JSON so that fromJson reads them as
                // a finished trip's fields.
                obj.put("customNote", if (wasCarExit) "" else "Otomatik Kurtarılan Sürüş")
                obj.put("endTimeMs", enMs)
                obj.put("endLat", recLat)
                obj.put("endLon", recLon)
                obj.put("endLocation", recLoc)
                obj.put("totalElapsedMs", targetElapsed)
                obj.put("netDrivingDurationMs", netMs)
                obj.put("totalBreakDurationMs", brkMs)
                obj.put("avgDrivingSpeedKmh", avgNet)
                obj.put("avgOverallSpeedKmh", avgAll)

                val record = CompletedTripRecord.fromJson(obj)
                if (record != null) {
                    // The history is persisted only when a record could be built from the JSON.
                    savedTrips.add(0, record)
                    persistHistoryAsync(appCtx)
                }
            }
        } catch (_: Exception) {
        } finally {
            // The delete runs even after a parse failure, so a broken checkpoint is not retried on
            // the next call.
            runCatching { cpFile.delete() }
        }
    }

    fun formatKm(km: Double): String {
        // Turkish formatting uses a decimal comma: 9.876 gives "9,88" and 12.34 gives "12,3".
        return if (km < 10.0) {
            String.format(Locale.forLanguageTag("tr-TR"), "%.2f", km)
        } else {
            String.format(Locale.forLanguageTag("tr-TR"), "%.1f", km)
        }
    }

    fun formatDurationHms(ms: Long): String {
        // Negative durations clamp to zero. Hours are not wrapped at 24: 3_725_000 ms gives
        // "01:02:05".
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    fun formatDurationShort(ms: Long): String {
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L

        // Seconds appear only when the duration is under one minute. For example, 3_725_000 gives
        // "1 sa 2 dk", 3_600_000 gives "1 sa", and 45_000 gives "45 sn".
        return when {
            h > 0L && m > 0L -> "$h sa $m dk"
            h > 0L -> "$h sa"
            m > 0L -> "$m dk"
            else -> "$s sn"
        }
    }

    fun formatTimeHm(timestampMs: Long): String {
        // Zero or negative timestamps produce a placeholder instead of an epoch time.
        if (timestampMs <= 0L) return "--:--"
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls. It formats in the device's default time zone.
        return SimpleDateFormat("HH:mm", Locale.forLanguageTag("tr-TR")).format(Date(timestampMs))
    }

    fun formatDateTurkish(timestampMs: Long): String {
        if (timestampMs <= 0L) return ""
        return SimpleDateFormat("d MMMM yyyy, EEEE", Locale.forLanguageTag("tr-TR")).format(Date(timestampMs))
    }

    /**
     * Being a data class, equality and copy cover every field, including the three lists.
     */
    data class CompletedTripRecord(
        val id: String,
        val customNote: String,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val startLat: Double,
        val startLon: Double,
        val startLocation: String,
        val endLat: Double,
        val endLon: Double,
        val endLocation: String,
        val routeWaypoints: List<String>,
        val totalDistanceMeters: Double,
        val totalElapsedMs: Long,
        val netDrivingDurationMs: Long,
        val totalBreakDurationMs: Long,
        val breakCount: Int,
        val breaks: List<TripBreakRecord>,
        val maxSpeedKmh: Float,
        val maxSpeedLocation: String,
        val avgDrivingSpeedKmh: Float,
        val avgOverallSpeedKmh: Float,
        val routePoints: List<TripPoint>,
        val energyType: String = "fuel",
        val usedEnergyAmount: Double = 0.0,
        val estimatedCostTl: Double = 0.0
    ) {
        val totalDistanceKm: Double get() = totalDistanceMeters / 1000.0

        /**
         * Builds one flat object. Waypoints are stored under "waypoints", not the property name,
         * and fromJson reads that same key.
         */
        fun toJson(): JSONObject {
            val obj = JSONObject()
            obj.put("id", id)
            obj.put("customNote", customNote)
            obj.put("startTimeMs", startTimeMs)
            obj.put("endTimeMs", endTimeMs)
            obj.put("startLat", startLat)
            obj.put("startLon", startLon)
            obj.put("startLocation", startLocation)
            obj.put("endLat", endLat)
            obj.put("endLon", endLon)
            obj.put("endLocation", endLocation)
            
            val wpArr = JSONArray()
            routeWaypoints.forEach { wpArr.put(it) }
            obj.put("waypoints", wpArr)

            obj.put("totalDistanceMeters", totalDistanceMeters)
            obj.put("totalElapsedMs", totalElapsedMs)
            obj.put("netDrivingDurationMs", netDrivingDurationMs)
            obj.put("totalBreakDurationMs", totalBreakDurationMs)
            obj.put("breakCount", breakCount)

            val brkArr = JSONArray()
            breaks.forEach { brkArr.put(it.toJson()) }
            obj.put("breaks", brkArr)

            // Widened to Double so JSONObject stores a number. The float's binary value shows
            // through, so 88.7f is written as about 88.69999694824219.
            obj.put("maxSpeedKmh", maxSpeedKmh.toDouble())
            obj.put("maxSpeedLocation", maxSpeedLocation)
            obj.put("avgDrivingSpeedKmh", avgDrivingSpeedKmh.toDouble())
            obj.put("avgOverallSpeedKmh", avgOverallSpeedKmh.toDouble())

            val ptsArr = JSONArray()
            routePoints.forEach { ptsArr.put(it.toJson()) }
            obj.put("routePoints", ptsArr)

            obj.put("energyType", energyType)
            obj.put("usedEnergyAmount", usedEnergyAmount)
            obj.put("estimatedCostTl", estimatedCostTl)
            return obj
        }

        companion object {
            // Returns null when the record has no usable id; blank waypoints and unreadable points are skipped.
            fun fromJson(obj: JSONObject): CompletedTripRecord? {
                // A missing, empty or whitespace-only id ends parsing here, and the caller gets
                // null instead of a record.
                val id = obj.optString("id", "").takeIf { it.isNotBlank() } ?: return null
                
                val wpArr = obj.optJSONArray("waypoints")
                val waypoints = mutableListOf<String>()
                if (wpArr != null) {
                    for (i in 0 until wpArr.length()) {
                        // optString turns a non-string entry into text, such as 5 into "5", and
                        // trimming means an entry of spaces is dropped rather than kept.
                        val wp = wpArr.optString(i, "").trim()
                        if (wp.isNotEmpty()) {
                            waypoints.add(wp)
                        }
                    }
                }

                val brkArr = obj.optJSONArray("breaks")
                val breaks = mutableListOf<TripBreakRecord>()
                if (brkArr != null) {
                    for (i in 0 until brkArr.length()) {
                        // Entries that are not JSON objects are skipped, and each object is added
                        // with whatever TripBreakRecord.fromJson returns.
                        brkArr.optJSONObject(i)?.let { breaks.add(TripBreakRecord.fromJson(it)) }
                    }
                }

                val ptsArr = obj.optJSONArray("routePoints")
                val pts = mutableListOf<TripPoint>()
                if (ptsArr != null) {
                    for (i in 0 until ptsArr.length()) {
                        // TripPoint.fromJson can return null, so rejected points are dropped and
                        // the list may be shorter than the stored array.
                        ptsArr.optJSONObject(i)?.let { jsonObj ->
                            TripPoint.fromJson(jsonObj)?.let { pts.add(it) }
                        }
                    }
                }

                // Missing numbers default to 0, and location names fall back to fixed labels.
                // breakCount falls back to the parsed list size, so three break objects and no key
                // give 3. optString's default applies only to a missing key, which is why ifBlank
                // also maps an explicit "" energyType to "fuel".
                return CompletedTripRecord(
                    id = id,
                    customNote = obj.optString("customNote", ""),
                    startTimeMs = obj.optLong("startTimeMs", 0L),
                    endTimeMs = obj.optLong("endTimeMs", 0L),
                    startLat = obj.optDouble("startLat", 0.0),
                    startLon = obj.optDouble("startLon", 0.0),
                    startLocation = obj.optString("startLocation", "Başlangıç"),
                    endLat = obj.optDouble("endLat", 0.0),
                    endLon = obj.optDouble("endLon", 0.0),
                    endLocation = obj.optString("endLocation", "Varış"),
                    routeWaypoints = waypoints,
                    totalDistanceMeters = obj.optDouble("totalDistanceMeters", 0.0),
                    totalElapsedMs = obj.optLong("totalElapsedMs", 0L),
                    netDrivingDurationMs = obj.optLong("netDrivingDurationMs", 0L),
                    totalBreakDurationMs = obj.optLong("totalBreakDurationMs", 0L),
                    breakCount = obj.optInt("breakCount", breaks.size),
                    breaks = breaks,
                    maxSpeedKmh = obj.optDouble("maxSpeedKmh", 0.0).toFloat(),
                    maxSpeedLocation = obj.optString("maxSpeedLocation", ""),
                    avgDrivingSpeedKmh = obj.optDouble("avgDrivingSpeedKmh", 0.0).toFloat(),
                    avgOverallSpeedKmh = obj.optDouble("avgOverallSpeedKmh", 0.0).toFloat(),
                    routePoints = pts,
                    energyType = obj.optString("energyType", "fuel").ifBlank { "fuel" },
                    usedEnergyAmount = obj.optDouble("usedEnergyAmount", 0.0),
                    estimatedCostTl = obj.optDouble("estimatedCostTl", 0.0)
                )
            }
        }
    }

    /**
     * Carries the raw used amount and cost alongside preformatted text, plus a hasCalc flag, so
     * display code need not format them again.
     */
    data class ComputedEnergyInfo(
        val hasCalc: Boolean,
        val energyType: String,
        val unitShort: String,
        val iconEmoji: String,
        val usedAmount: Double,
        val costTl: Double,
        val usedFormatted: String,
        val costFormatted: String,
        val summaryFormatted: String
    )

    const val TAG = "TripTracker"

    // Persistence keys
    const val KEY_TRIPS_RING = "trips_ring_v2"         // ring buffer, max RING_MAX
    const val KEY_TRIPS_INDEX = "trips_index_v2"       // lightweight list for history view
    const val RING_MAX = 50

    enum class TripState {
        /** Otomatik izleme kapalı. Config açıksa ve araç yoksa bu durumdayız. */
        OFF,
        /** Otomatik izleme açık, BT/plug beklemede. */
        IDLE,
        /** Sürüş aktif. Enerji metreleri çalışıyor. */
        ACTIVE,
        /** Mola verildi. Enerji metreler donmuş, yolculuk ID korunuyor. */
        PAUSED,
        /** Sabit durma — uzun süre hiç hareket yok. */
        IDLE_MOVING
    }

    private var hasStartedThisTrip = false
    /**
     * Created by ensureInitialized once the object has its context, so detection is wired up
     * from the first initialization on.
     */
    private var vehicleDetectorManager: VehicleDetectorManager? = null

    private var state = TripState.OFF
    private var tripStartMs = 0L
    private var tripEndMs   = 0L
    private var restStartMs = 0L
    private var restEndMs   = 0L

    // Mesafe & enerji
    private var totalDistanceKm = 0.0
    private var tripEnergyUsed  = 0.0
    private var lockoutEnforced  = false

    // GPS Bazlı Korumalı Değişkenler
    private var lastGpsTime : Long   = 0L
    private var lastLat     : Double = 0.0
    private var lastLon     : Double = 0.0

    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Being lateinit, reading sp before it is assigned throws UninitializedPropertyAccessException
     * instead of yielding null.
     */
    private lateinit var sp: SharedPreferences

    // ── Trip Break Record
    data class TripBreakRecord(
        val startTimeMs:   Long,
        val endTimeMs:     Long,
        val durationMs:    Long,
        val lat:           Double,
        val lon:           Double,
        val locationName:  String,
        val isManual:      Boolean   // true = kullanıcı "Mola ver" dedi, false = otomatik sabit durma
    ) {
        fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
            put("startMs",  startTimeMs); put("endMs", endTimeMs)
            put("durMs",    durationMs);  put("lat",   lat)
            put("lon",      lon);         put("loc",   locationName)
            put("manual",   isManual)
        }
        companion object {
            /**
             * A missing endMs falls back to startMs, which gives zero duration. A missing durMs is
             * recomputed as end minus start and clamped at zero, so startMs 1000 with endMs 400
             * gives 0 rather than -600.
             */
            fun fromJson(obj: org.json.JSONObject): TripBreakRecord {
                val st = obj.optLong("startMs", 0L)
                val en = obj.optLong("endMs",   st)
                return TripBreakRecord(st, en,
                    obj.optLong("durMs", (en - st).coerceAtLeast(0L)),
                    obj.optDouble("lat", 0.0), obj.optDouble("lon", 0.0),
                    obj.optString("loc", "Mola Noktası"),
                    obj.optBoolean("manual", false))
            }
        }
    }

    data class TripConfig(
        val autoStartOnCarConnect: Boolean = false,
        val autoStartOnSpeed15:    Boolean = false,
        val energyType:            String  = "fuel",
        val consumptionPer100Km:   Float   = 0f,
        val unitPriceTl:           Float   = 0f,
        val speedLimitKmh:         Int     = 0,
        val speedAlertSound:       Boolean = true,
        val fatigueVoiceReminder:  Boolean = true   // Yorgunluk sesli uyarısı
    ) {
        /**
         * Only the exact string "ev" selects kWh and ⚡. Any other energyType, including the
         * default "fuel" or a differently cased "EV", is shown as litres and ⛽.
         */
        val unitShort:  String get() = if (energyType == "ev") "kWh" else "L"
        val iconEmoji:  String get() = if (energyType == "ev") "⚡" else "⛽"

        fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
            put("autoStartOnCarConnect", autoStartOnCarConnect)
            put("autoStartOnSpeed15",    autoStartOnSpeed15)
            put("energyType",            energyType)
            // Values are rounded to two decimals before they are stored, so 6.456f becomes 645.6,
            // rounds to 646 and is written as 6.46.
            put("consumptionPer100Km",   (consumptionPer100Km * 100).roundToInt() / 100.0)
            put("unitPriceTl",           (unitPriceTl         * 100).roundToInt() / 100.0)
            put("speedLimitKmh",         speedLimitKmh)
            put("speedAlertSound",       speedAlertSound)
            put("fatigueVoiceReminder",  fatigueVoiceReminder)
            // The two derived fields are computed from energyType when the JSON is written, so
            // they always match the stored type.
            put("unitShort",             unitShort)
            put("iconEmoji",             iconEmoji)
        }
    }

    // Rota noktası: konum, hız ve zaman damgası
    data class TripPoint(val lat: Double, val lon: Double, val speedKmh: Float, val timestampMs: Long) {
        fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
            // Coordinates keep five decimals. For example, 41.0082376 times 100000 is 4100823.76,
            // which rounds to 4100824 and is written as 41.00824. Speed keeps one decimal, so
            // 87.46 is written as 87.5.
            put("lat", (lat * 100000).roundToInt() / 100000.0)
            put("lon", (lon * 100000).roundToInt() / 100000.0)
            put("spd", (speedKmh * 10).roundToInt() / 10f)
            put("t",   timestampMs)
        }
        companion object {
            /**
             * NaN is the fallback, so a missing or non-numeric lat or lon makes the point null and
             * lets callers drop it. A missing speed or timestamp reads as 0 instead.
             */
            fun fromJson(obj: org.json.JSONObject): TripPoint? {
                val lat = obj.optDouble("lat", Double.NaN)
                val lon = obj.optDouble("lon", Double.NaN)
                if (lat.isNaN() || lon.isNaN()) return null
                return TripPoint(lat, lon, obj.optDouble("spd", 0.0).toFloat(), obj.optLong("t", 0L))
            }
        }
    }

}
