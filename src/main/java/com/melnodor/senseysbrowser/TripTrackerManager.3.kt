/*
 * Tracks one live trip at a time and keeps the finished trips newest-first in memory. Live GPS
 * values, break timing and a snapshot taken when the car link drops are all guarded by stateLock.
 * Finishing a trip stops GPS and the ticker, computes durations, speeds and fuel estimates under
 * the lock, and inserts the record at index 0. It then stops the service, persists history and
 * refines place names on a background pool. Cancel, delete and note edits change the same state,
 * call notifyStateChanged when something changed, and return a fresh dashboard JSON.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TripTrackerManager {

    // ─── State ───
    private val stateLock = Any()
    /**
     * Copy-on-write, so the background geocode task can read and replace entries without holding
     * stateLock; index 0 is always the newest trip.
     */
    private val savedTrips = CopyOnWriteArrayList<CompletedTripRecord>()

    /**
     * Each geocode task makes blocking place-name lookups, so a cached pool starts threads as they
     * are needed.
     */
    private val geocodeExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Toasts are posted here so they run on the main looper whatever thread calls in.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var activeTripId: String = ""
    /**
     * Volatile because the early "no active trip" checks read it outside stateLock.
     */
    @Volatile private var isTripActive = false

    // Başlangıç ve güncel konum
    private var startLat: Double = Double.NaN
    /**
     * NaN means there is no fix yet. The saved record turns NaN into 0.0, and the geocode step
     * treats 0.0/0.0 as unknown.
     */
    private var startLon: Double = Double.NaN
    /**
     * Placeholder text; finishing a trip spots it by its "Alınıyor" or "Bekleniyor" substring and
     * swaps in a known label.
     */
    private var startLocationLabel: String = "Konum Alınıyor..."
    private var currentLat: Double = Double.NaN
    private var currentLon: Double = Double.NaN
    private var currentLocationLabel: String = "GPS Bekleniyor..."

    private var tripStartTimeMs: Long = 0L
    private var totalDistanceMeters: Double = 0.0
    private var liveSpeedKmh: Float = 0f
    private var maxSpeedKmh: Float = 0f
    private var maxSpeedLocationLabel: String = ""

    // Duraklama (mola) takibi
    @Volatile private var isOnBreak = false
    @Volatile private var isManualBreakMode = false
    /**
     * Sum of closed breaks, used as the break total when no car-exit snapshot applies.
     */
    private var completedBreaksTotalMs: Long = 0L
    private var activeBreaks = mutableListOf<TripBreakRecord>()

    // Aktif sürüşün ara noktaları ve rota noktaları
    private val activeWaypoints = mutableListOf<String>()
    private val activeRoutePoints = mutableListOf<TripPoint>()

    // Araç bağlantısı kesilince bekleyen otomatik kayıt durumu
    private var isCarExitPendingAutoSave = false
    /**
     * With the fields below, this records the moment the car link dropped; arrival time and
     * pre-break total then replace now and completedBreaksTotalMs when the trip is finished.
     */
    private var carExitDisconnectTimeMs: Long = 0L
    private var carExitArrivalTimeMs: Long = 0L
    private var carExitPreBreakTotalMs: Long = 0L
    private var carExitLat: Double = Double.NaN
    private var carExitLon: Double = Double.NaN
    private var carExitLocationLabel: String = ""
    private var isCarExitExtendedBreak = false
    /**
     * Set when a trip is ended or cancelled by hand while the car or Bluetooth link is still
     * active.
     */
    @Volatile private var suppressAutoStartUntilCarDisconnect = false

    /**
     * With no active trip this returns the dashboard unchanged. Otherwise the flag chooses between
     * a notification and a Toast and skips the auto-start suppression.
     */
    private fun finishAndSaveTripInternal(context: Context, customNote: String, isAutoSavedAfterCarExit: Boolean): String {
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
            savedTrips[index] = savedTrips[index].copy(tripNote = note.trim())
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
}
