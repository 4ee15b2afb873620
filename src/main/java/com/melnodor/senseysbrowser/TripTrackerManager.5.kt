/*
 * Keeps the live state of one driving trip in a process-wide singleton: distance, elapsed time,
 * breaks, route points, waypoint labels and speed. Break start and end, route compaction and place
 * lookups change that state, and the notification, voice-summary and JSON builders read it to
 * produce text for the user. Most mutable fields are guarded by stateLock, and geocoding runs on a
 * background pool whose results are applied only while a trip is still active. The three @Volatile
 * flags can be read without the lock, as syncForegroundNotificationIfNeeded does with isTripActive
 * before it enters the lock.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

object TripTrackerManager {

    /**
     * Epoch milliseconds at which the current break began; 0 means no break is running, and
     * readers check it is above zero before computing an ongoing break's length.
     */
    private var activeBreakStartMs: Long = 0L
    private var carExitArrivalTimeMs: Long = 0L
    private var carExitDisconnectTimeMs: Long = 0L
    /**
     * Sum of the lengths of recorded breaks only; the running break is added on the fly by the
     * readers, and manual breaks under five seconds never reach it.
     */
    private var completedBreaksTotalMs: Long = 0L
    /**
     * Start of the current stretch of driving without a break of two minutes or more; the fatigue
     * reminder measures from here, and 0 or less disables it.
     */
    private var continuousDriveSegmentStartMs: Long = 0L
    private var isCarExitExtendedBreak = false
    private var isCarExitPendingAutoSave = false
    @Volatile
    private var isManualBreakMode = false
    @Volatile
    private var isOnBreak = false
    @Volatile
    internal var isTripActive = false
    /**
     * Highest whole hour already announced for the current driving stretch, so each hour from two
     * upward is spoken once.
     */
    private var lastFatigueHoursReminded = 0
    private var liveSpeedKmh = 0f
    private var manualBreakMovingCount = 0
    private var totalDistanceMeters = 0.0
    private var tripStartTimeMs: Long = 0L

    /**
     * Toasts and speech in this object are posted here, so they run on the main thread even when
     * the caller is a worker thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so reminder beeps play one after another instead of overlapping.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A cached pool, so several blocking place-name lookups can run at once without delaying each
     * other.
     */
    private val geocodeExecutor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Guards the trip fields below; worker threads take it before writing the place names they
     * resolved.
     */
    private val stateLock = Any()

    private var startLocationLabel = "Konum Alınıyor..."
    private var currentLat = Double.NaN
    private var currentLon = Double.NaN
    private var currentLocationLabel = "GPS Bekleniyor..."
    private var activeBreakLat = Double.NaN
    private var activeBreakLon = Double.NaN
    private var activeBreakLocationLabel = ""
    private var activeBreaks: MutableList<TripBreakRecord> = mutableListOf()
    private val activeWaypoints: MutableList<String> = mutableListOf()
    private val activeRoutePoints: MutableList<TripPoint> = mutableListOf()
    /**
     * Epoch second of the last notification update; -1 means none yet, so the first call is never
     * throttled.
     */
    private var lastNotificationSyncSec: Long = -1L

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
        if (activeRoutePoints.size <= 720) return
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
            val coerceAtLeast: Long
            if (isOnBreak && activeBreakStartMs > 0L) {
                coerceAtLeast = (currentTimeMillis - activeBreakStartMs).coerceAtLeast(0L)
            } else {
                coerceAtLeast = 0L
            }
            val breakTotal = completedBreaksTotalMs + coerceAtLeast
            val coerceAtLeast2: Long = (currentTimeMillis - tripStartTimeMs).coerceAtLeast(1000L)
            val coerceAtLeast3: Long = (coerceAtLeast2 - breakTotal).coerceAtLeast(0L)
            
            val d = totalDistanceMeters / 1000.0
            val s = formatKm(d)
            
            onBrk = isOnBreak
            showExtendBreakAction = isCarExitPendingAutoSave && !isCarExitExtendedBreak

            if (isCarExitPendingAutoSave && isCarExitExtendedBreak) {
                title = "🚗 Araçtan İnildi • Uzun Mola (${formatDurationShort(coerceAtLeast)})"
                sub = "Yürüyüş kilitli • Araca dönünce (AA bağlanınca) sürüş devam edecek ($s km)"
            } else if (isCarExitPendingAutoSave) {
                // Time left in the 30-minute window after disconnecting, rounded up to whole
                // minutes. For example, 10 min 30 s after disconnect leaves 1,170,000 ms, and
                // (1,170,000 + 59,999) / 60,000 gives 20 minutes.
                val remMs: Long = (30 * 60 * 1000L - (currentTimeMillis - carExitDisconnectTimeMs)).coerceAtLeast(0L)
                val remMin: Int = ((remMs + 59999L) / 60000L).toInt()
                title = "🚗 Araçtan İnildi • Molada ($remMin dk kaldı)"
                sub = "Dönülmezse ${formatTimeHm(carExitArrivalTimeMs)} varış sayılıp kaydedilecek ($s km)"
            } else if (isOnBreak) {
                val s1: String
                if (isManualBreakMode) {
                    s1 = "Manuel Mola"
                } else {
                    s1 = "Otomatik Mola"
                }
                title = "☕ $s1 • ${formatDurationShort(coerceAtLeast)}"
                sub = "Toplam Yol: $s km • Net Sürüş: ${formatDurationShort(coerceAtLeast3)}"
            } else {
                val roundToInt: Int = liveSpeedKmh.roundToInt()
                title = "🧭 Sürüşte • $s km • $roundToInt km/s"
                sub = "${currentLocationLabel} • Net: ${formatDurationShort(coerceAtLeast3)}"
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
            val roundToInt: Int
            if (pureDrivingMs >= 5_000L && totalDistanceMeters >= 15.0) {
                val hours: Double = pureDrivingMs.toDouble() / 3_600_000.0
                roundToInt = (km / hours).roundToInt()
            } else {
                roundToInt = 0
            }
            
            // Any comma in the distance is replaced by the spoken word, and the short duration
            // units are expanded to full words for text-to-speech.
            val s: String = formatKm(km).replace(",", " virgül ")
            val s1: String = formatDurationShort(pureDrivingMs)
                .replace(" sa", " saat")
                .replace(" dk", " dakika")
                .replace(" sn", " saniye")
            
            // The running break counts as a break even though it is not yet in the list.
            val totalBreaksCount: Int = activeBreaks.size + (if (isOnBreak) 1 else 0)
            val s2: String
            if (isOnBreak) {
                s2 = "Şu an moladasınız. "
            } else {
                s2 = ""
            }
            val s3: String
            if (totalBreaksCount > 0) {
                s3 = " Toplam $totalBreaksCount mola verdiniz."
            } else {
                s3 = ""
            }
            
            return s2 + "Şu ana kadar $s kilometre yol yaptınız. Net sürüş süreniz $s1, ortalama hızınız saatte $roundToInt kilometre.$s3"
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
}
