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

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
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
            if (!historyLoaded) {
                loadHistoryFromDiskSync(appCtx)
                restoreCheckpointIfCrashedSync(appCtx)
                historyLoaded = true
            }
        }
    }

    fun isActive(): Boolean = isTripActive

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
            runCatching {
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
                }
            }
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

}
