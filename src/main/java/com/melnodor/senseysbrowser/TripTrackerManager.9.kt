/*
 * Keeps an in-memory, newest-first list of completed trip records, turns each record into JSON,
 * and provides Turkish-locale text for distances, durations, clock times and dates. Recovery reads
 * a leftover checkpoint file and works out the end time, the break and driving durations, and the
 * average speeds. It writes those values back into the checkpoint JSON and builds a record from
 * it. It then puts that record at the front of the list and starts persisting the history.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TripTrackerManager {

    /**
     * Copy-on-write, so the list can be read while entries are added; recovered trips go in at
     * index 0, which keeps the newest trip first.
     */
    private val savedTrips = CopyOnWriteArrayList<CompletedTripRecord>()

    private var startLat: Double = Double.NaN
    private var startLon: Double = Double.NaN

    private var totalDistanceMeters: Double = 0.0

    private var maxSpeedKmh: Float = 0f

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
        fun getTotalDistanceKm(): Double = totalDistanceMeters / 1000.0

        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            // Each key matches its property name except waypoints; break and point lists are
            // nested as arrays built from each element's own toJson.
            return JSONObject().apply {
                put("id", id)
                put("customNote", customNote)
                put("startTimeMs", startTimeMs)
                put("endTimeMs", endTimeMs)
                put("startLat", startLat)
                put("startLon", startLon)
                put("startLocation", startLocation)
                put("endLat", endLat)
                put("endLon", endLon)
                put("endLocation", endLocation)
                put("waypoints", JSONArray(routeWaypoints))
                put("totalDistanceMeters", totalDistanceMeters)
                put("totalElapsedMs", totalElapsedMs)
                put("netDrivingDurationMs", netDrivingDurationMs)
                put("totalBreakDurationMs", totalBreakDurationMs)
                put("breakCount", breakCount)
                
                val breaksArr = JSONArray()
                breaks.forEach { breaksArr.put(it.toJson()) }
                put("breaks", breaksArr)
                
                // Float speeds are widened to Double before they are stored in the JSON.
                put("maxSpeedKmh", maxSpeedKmh.toDouble())
                put("maxSpeedLocation", maxSpeedLocation)
                put("avgDrivingSpeedKmh", avgDrivingSpeedKmh.toDouble())
                put("avgOverallSpeedKmh", avgOverallSpeedKmh.toDouble())
                
                val pointsArr = JSONArray()
                routePoints.forEach { pointsArr.put(it.toJson()) }
                put("routePoints", pointsArr)

                put("energyType", energyType)
                put("usedEnergyAmount", usedEnergyAmount)
                put("estimatedCostTl", estimatedCostTl)
            }
        }
    }

    // Turns a leftover active-trip checkpoint (from a crash or an unsaved car exit) into a saved trip,
    // then always deletes the checkpoint file.
    private fun restoreCheckpointIfCrashedSync(appCtx: Context) {
        val cpFile = File(appCtx.filesDir, "senseys_active_trip_checkpoint_v1.json")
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
}
