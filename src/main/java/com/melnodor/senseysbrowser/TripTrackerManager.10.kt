/*
 * Holds a running trip's distance, top speed and start coordinates as process-wide mutable state,
 * and defines the record types for finished trips. CompletedTripRecord converts a trip to and from
 * org.json objects and hands each nested break and route point to that type's own toJson or
 * fromJson. ComputedEnergyInfo bundles energy use and cost with their display strings. The JSON
 * keys written by toJson are the ones fromJson reads, and every field has a default, so older or
 * partial records still load.
 */
package com.melnodor.senseysbrowser

import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object there is one instance per process, so the private fields below are shared by
 * every caller.
 */
object TripTrackerManager {

    /**
     * Accumulates in meters as a Double, while the speed below is a Float in km/h.
     */
    private var totalDistanceMeters = 0.0
    private var maxSpeedKmh = 0f
    /**
     * Starts as NaN rather than 0.0, so an unset start can be told apart from a real fix at 0,0
     * with an isNaN check.
     */
    private var startLat = Double.NaN
    private var startLon = Double.NaN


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
        val energyType: String,
        val usedEnergyAmount: Double,
        val estimatedCostTl: Double
    ) {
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
}
