/*
 * Records a single drive at a time as a singleton whose mutable trip fields are guarded by
 * stateLock. startTrip resets every field, starts the tracking service, GPS listeners and the
 * main-thread ticker, and toggleManualBreak and extendCarExitBreak change break and car-exit flags
 * under the lock. After such a change they save a checkpoint, refresh the notification, notify
 * listeners and return the dashboard JSON. A watchdog checks the car or Bluetooth link on a single
 * background thread, no more than once every 4 seconds. Two missed checks in a row count as a
 * disconnect, which starts a pending car-exit break that auto-finishes the trip after 30 minutes
 * unless it is extended or ended.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TripTrackerManager {

    /**
     * Toasts and the ticker are posted here so they run on the main looper; it is internal so
     * other code can post to the same queue.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker runs the blocking connection checks and place-name lookups one at a time, in
     * the order they were submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val stateLock = Any()

    private var lastAcceptedLoc: Location? = null
    private var lastAcceptedTimeMs: Long = 0L
    private var lastWaypointGeocodedLoc: Location? = null
    private var lastWaypointGeocodeTimeMs: Long = 0L
    private var lastCheckpointSaveMs: Long = 0L
    /**
     * A value of -1 means the notification has not been synced yet; startTrip puts it back to -1.
     */
    private var lastNotificationSyncSec: Long = -1L

    // Active Trip State
    @Volatile
    internal var isTripActive = false
    /**
     * startTrip builds this as "trip_", then the start time in milliseconds, then the first 6
     * characters of a random UUID.
     */
    private var activeTripId = ""
    private var tripStartTimeMs: Long = 0L

    /**
     * Start and current coordinates stay NaN until a fix arrives, so code that reads them checks
     * isNaN or isFinite first.
     */
    private var startLat: Double = Double.NaN
    private var startLon: Double = Double.NaN
    private var startLocationLabel: String = "Konum Alınıyor..."

    private var currentLat: Double = Double.NaN
    private var currentLon: Double = Double.NaN
    private var currentLocationLabel: String = "GPS Bekleniyor..."
    /**
     * A value of -1 marks that no accuracy has been reported yet.
     */
    private var currentGpsAccuracyMeters: Float = -1f

    @Volatile
    private var isOnBreak = false
    private var totalDistanceMeters: Double = 0.0
    private var liveSpeedKmh: Float = 0f
    private var prevValidSpeedKmh: Float = 0f
    private var maxSpeedKmh: Float = 0f
    private var maxSpeedLocationLabel: String = ""
    private var lastMaxSpeedGeocodedVal = 0f

    /**
     * When a break ends, toggleManualBreak moves this anchor to the current position and sets
     * stationarySinceMs to that moment.
     */
    private var stationaryAnchorLat: Double = Double.NaN
    private var stationaryAnchorLon: Double = Double.NaN
    private var stationarySinceMs: Long = 0L
    private var activeBreakStartMs: Long = 0L
    private var activeBreakLat: Double = Double.NaN
    private var activeBreakLon: Double = Double.NaN
    private var activeBreakLocationLabel: String = ""

    private var manualBreakMovingCount: Int = 0
    @Volatile
    private var isManualBreakMode: Boolean = false

    private var completedBreaksTotalMs: Long = 0L
    /**
     * startTrip clears this list, which is reused from one trip to the next.
     */
    private var activeBreaks: MutableList<TripBreakRecord> = mutableListOf()

    private val activeWaypoints = mutableListOf<String>()
    private val activeRoutePoints = mutableListOf<TripPoint>()

    private var wasConnectedToCarDuringTrip = false
    /**
     * This flag is set by a confirmed disconnect and cleared when a break ends. While
     * isCarExitExtendedBreak is false, a pending exit auto-finishes after 30 minutes.
     */
    private var isCarExitPendingAutoSave = false
    private var isCarExitExtendedBreak = false
    /**
     * Counts consecutive watchdog checks without a connection; it resets to 0 when a connection is
     * seen or when a disconnect is confirmed.
     */
    private var carDisconnectConfirmTicks = 0
    /**
     * The value is in seconds; -1 makes the next watchdog check run at once, with no throttling.
     */
    private var lastCarWatchdogCheckSec: Long = -1L
    private var carExitDisconnectTimeMs: Long = 0L
    private var carExitArrivalTimeMs: Long = 0L
    private var carExitLat: Double = Double.NaN
    private var carExitLon: Double = Double.NaN
    private var carExitLocationLabel: String = ""
    /**
     * At the moment of disconnect this takes a copy of completedBreaksTotalMs.
     */
    private var carExitPreBreakTotalMs: Long = 0L

    private var continuousDriveSegmentStartMs: Long = 0L
    private var lastFatigueHoursReminded: Int = 0

    private var isSpeedAlertLatched = false
    private var lastSpeedAlertBeepMs: Long = 0L

    @Volatile
    internal var suppressAutoStartUntilCarDisconnect = false

    @Volatile
    private var pendingStartAfterPermission = false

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

    private fun onCarDisconnected(appCtx: Context) {
        var lastLoc: Location? = null
        val triggerNow: Boolean
        var isExtendedMode = false
        var pendingGeoLat = Double.NaN
        var pendingGeoLon = Double.NaN

        synchronized(stateLock) {
            triggerNow = if (isCarExitPendingAutoSave) {
                false
            } else {
                // A break starts only when the car is not moving (under 0.1 km/h) and no break is
                // running; otherwise the exit is still marked pending.
                val shouldStartFatigueBreak = !isOnBreak && liveSpeedKmh < 0.1f

                if (shouldStartFatigueBreak) {
                    val now = System.currentTimeMillis()
                    enterBreakLocked(appCtx, now, false)
                }

                isCarExitPendingAutoSave = true
                isCarExitExtendedBreak = false
                carDisconnectConfirmTicks = 0
                carExitDisconnectTimeMs = System.currentTimeMillis()
                carExitArrivalTimeMs = 0L
                carExitLat = currentLat
                carExitLon = currentLon

                val placeholderLabel = "Araç Bağlantısı Kesildi"
                carExitLocationLabel = placeholderLabel
                activeBreakLocationLabel = placeholderLabel
                // Breaks that were already complete before this car exit are captured here.
                carExitPreBreakTotalMs = completedBreaksTotalMs

                // A Location is built only when both coordinates are known; otherwise no history
                // entry is saved below.
                lastLoc = if (!currentLat.isNaN() && !currentLon.isNaN()) {
                    Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = currentLat
                        longitude = currentLon
                    }
                } else {
                    null
                }

                pendingGeoLat = currentLat
                pendingGeoLon = currentLon
                isExtendedMode = isCarExitExtendedBreak
                true
            }
        }

        // isFinite rules out NaN, so without a position no lookup is made. The lookup goes onto
        // the same single worker, so when this method is called from the watchdog the lookup
        // starts only after that task has finished.
        if (pendingGeoLat.isFinite() && pendingGeoLon.isFinite()) {
            // Replace the placeholder label with the resolved parking place name
            ioExecutor.execute {
                try {
                    val parkPlace = SmartWeatherHelper.resolvePlaceNameForTripBlocking(appCtx, pendingGeoLat, pendingGeoLon)
                    if (parkPlace.isNotBlank()) {
                        synchronized(stateLock) {
                            // The resolved name is written only if the exit is still pending. If
                            // the driver reconnected or the trip ended in the meantime, the name
                            // is dropped. If the lookup fails, the exception is caught and the
                            // placeholder label stays.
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
            }
        }

        // triggerNow is false when an exit was already pending, so no notification, toast or
        // history entry is repeated.
        if (triggerNow) {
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
            mainHandler.post {
                val toastMsg = if (isExtendedMode) {
                    "🚗 Araç bağlantısı kesildi: Uzun mola modunda (yürüyüş kilitli). Araca dönünce otomatik devam edecek."
                } else {
                    "🚗 Araç bağlantısı kesildi: Mola moduna alındı. 30 dk dönülmezse otomatik kaydedilecek."
                }
                Toast.makeText(appCtx, toastMsg, Toast.LENGTH_LONG).show()
            }

            lastLoc?.let {
                WeatherTripManager.saveCarExitLocationHistory(
                    appCtx = appCtx,
                    location = it,
                    eventType = "disconnect",
                    timeMillis = System.currentTimeMillis()
                )
            }

            notifyStateChanged()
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
                System.currentTimeMillis() - carExitDisconnectTimeMs >= 30L * 60L * 1000L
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
                enterBreakLocked(appCtx, now, manual = true)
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
}
