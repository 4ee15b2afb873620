/*
 * Keeps the places where the driver left the car, newest first (at most 20).
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

object WeatherTripManager {
    private const val PREFS_NAME = "senseys_weather_trip_prefs"
    private const val KEY_CAR_EXIT_HISTORY = "car_exit_location_history"
    private const val MAX_ENTRIES = 20

    fun saveCarExitLocationHistory(appCtx: Context, location: Location, eventType: String, timeMillis: Long) {
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val old = runCatching { JSONArray(prefs.getString(KEY_CAR_EXIT_HISTORY, "[]")) }.getOrDefault(JSONArray())
        val out = JSONArray().put(JSONObject().apply {
            put("lat", location.latitude)
            put("lon", location.longitude)
            put("event", eventType)
            put("t", timeMillis)
        })
        for (i in 0 until minOf(old.length(), MAX_ENTRIES - 1)) out.put(old.get(i))
        prefs.edit().putString(KEY_CAR_EXIT_HISTORY, out.toString()).apply()
    }

}
