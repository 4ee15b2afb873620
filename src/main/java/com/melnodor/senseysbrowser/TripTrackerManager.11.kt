/*
 * Tracks a driving trip as a state machine over TripState, reports changes through the
 * onStateChanged callback, and defines the JSON forms used to store trip breaks, settings and
 * route points. A VehicleDetectorManager is built when the instance is constructed, and it passes
 * each auto action and its source label to handleAutoAction. Trip times, distance, energy and the
 * last GPS fix are held in mutable fields of the instance. The SharedPreferences handle must be
 * assigned before it is first read. Each nested record writes compact JSON through toJson, and
 * TripBreakRecord and TripPoint rebuild themselves through fromJson, using defaults for missing
 * keys.
 */
package com.melnodor.senseysbrowser

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationListener
import android.location.LocationManager
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class TripTrackerManager(private val context: Context, private val notificationManager: NotificationManager, private val onStateChanged: (TripState) -> Unit) {

    companion object {
        const val TAG = "TripTracker"

        // Persistence keys
        const val KEY_TRIPS_RING = "trips_ring_v2"         // ring buffer, max RING_MAX
        const val KEY_TRIPS_INDEX = "trips_index_v2"       // lightweight list for history view
        const val RING_MAX = 50
    }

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
     * This is a property initializer, so detection is wired up as soon as the manager is
     * constructed, and the lambda captures this instance.
     */
    private val vehicleDetectorManager = VehicleDetectorManager(
        context = context,
        onAutoAction = { action, sourceLabel ->
            handleAutoAction(action, sourceLabel)
        }
    )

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
