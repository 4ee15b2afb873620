/*
 * Watches GPS speed while no trip runs. Fixes at 15 km/h or more are counted in
 * TripTrackerManager.passiveSpeedConsecutiveFastFixes; a slower fix resets the count, and three in
 * a row start a trip when the autoStartOnSpeed15 rule is on.
 */
package com.melnodor.senseysbrowser

import android.content.Context
import android.location.Location
import android.location.LocationListener

class PassiveSpeedWatchListener(private val appCtx: Context) : LocationListener {

    companion object {
        const val FAST_SPEED_KMH = 15f
        const val REQUIRED_FAST_FIXES = 3
    }

    override fun onLocationChanged(location: Location) {
        val speedKmh = if (location.hasSpeed()) location.speed * 3.6f else 0f
        if (speedKmh < FAST_SPEED_KMH) {
            TripTrackerManager.passiveSpeedConsecutiveFastFixes = 0
            return
        }
        TripTrackerManager.passiveSpeedConsecutiveFastFixes++
        if (TripTrackerManager.passiveSpeedConsecutiveFastFixes < REQUIRED_FAST_FIXES) return
        TripTrackerManager.passiveSpeedConsecutiveFastFixes = 0
        if (!TripTrackerManager.isActive() && TripTrackerManager.getConfig(appCtx).autoStartOnSpeed15) {
            TripTrackerManager.stopPassiveSpeedWatcher(appCtx)
            TripTrackerManager.startTrip(appCtx, isAutoStarted = true)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
